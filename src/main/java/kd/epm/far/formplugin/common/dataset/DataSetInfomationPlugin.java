/*
 * Backs the dataset basic-info dialog, which works in three modes: new, edit and copy. The mode is
 * chosen from the id in the "data" custom parameter and from the "isCopy" parameter. When the form
 * opens, that JSON is parsed into a DatasetDto and used to fill type, number, name, category and
 * permission class. The category lookup is limited to the current model and to categories the user
 * may read or write. On OK the dto is rebuilt from the form and validated. The existing dataset is
 * then edited, or a new one is created after a number check; in either case the parent page is
 * notified and the dialog closes.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.perm.PermissionHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.common.common.util.LongUtil;

public class DataSetInfomationPlugin extends CommonDatasetEdit {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("btnok");
		BasedataEdit permclass = (BasedataEdit) this.getView().getControl("permclass");
		// Limits the permission-class lookup to classes of the current model within the calling
		// app.
		PermClassEntityHelper.setPermClassFilter(permclass, this.getDMModelId(), "fidmmodel", this.getView().getFormShowParameter().getAppId());

		//控制数据集分类显示权限
		BasedataEdit  datasetBasedata = (BasedataEdit) this.getControl("category");
		// Registers this plugin so the beforeF7Select override below runs when the category lookup
		// opens.
		datasetBasedata.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String key = evt.getProperty().getName();
		if("category".equals(key)) {
		// The permission filter is keyed by getModelId, while the model filter below uses
		// getDMModelId.
		Long modelId = LongUtil.toLong(getModelId());
			List<QFilter> filterList = new ArrayList<>(2);
			filterList.add(new QFilter("model", "=", this.getDMModelId()));
			//有查看或新增权限的分类
			QFilter permqFilter =  PermissionHelper.getReadAndWritePermFilter(modelId,"far_datasetcategory");
			filterList.add(permqFilter);
			evt.setCustomQFilters(filterList);
			// The same two filters go to both the list and the tree of the lookup form, so neither
			// can show a category the other hides; the cast expects the lookup to open with a
			// ListShowParameter.
			List<QFilter> filterList2 = new ArrayList<>(2);
			filterList2.add(new QFilter("model", "=", this.getDMModelId()));
			filterList2.add(permqFilter);
			ListShowParameter fsp =(ListShowParameter) evt.getFormShowParameter();
			fsp.getTreeFilterParameter().setQFilters(filterList2);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		DatasetDto dto=this.getDto();
		this.buildBase(dto);
	}

	private DatasetDto getDto() {
		DatasetDto dto=JSON.parseObject(this.getFormCustomParam( "data").toString(), new TypeReference<DatasetDto>() {
        });
		return dto;
	}

	private void buildBase(DatasetDto dto) {
		this.setValue( "datasettype", dto.getType());
		Boolean isCopy = (Boolean)this.getFormCustomParam("isCopy");
		// "isCopy" must be supplied, because it is unboxed here. A dto with no id that is not a
		// copy is a new dataset, so only the category passed in by the caller is preset.
		if(!Objects.nonNull(dto.getId())&&!isCopy) {
			Long categoryId = (Long) this.getView().getFormShowParameter().getCustomParam("categoryid");
			this.getModel().setValue("category", categoryId);
		}else {
			this.setValue( "number", dto.getNumber());
			DynamicObject dataSet;
			// Edit loads the dataset by the dto id and locks its number. Copy loads the source
			// named by "dataset_id" and suffixes its name, so "Sales" becomes "Sales_copy".
			if(!isCopy) {
				dataSet =DatasetDataReader.getDataSet(dto.getId());
				this.getView().setEnable( false, new String[]{"number"});
				this.setValue( "name", dataSet.get("name"));
			}else {
				dataSet =DatasetDataReader.getDataSet(LongUtil.toLong(this.getFormCustomParam("dataset_id")));
				this.setValue( "name", dataSet.get("name") + "_copy");
			}
			// If the loaded dataset has no valid category, the caller's "categoryid" is used
			// instead.
			Long categoryId = dataSet.getLong("category.id");
			if (LongUtil.isValidLong(categoryId)) {
				this.getModel().setValue("category", categoryId);
			} else {
				categoryId = (Long) this.getView().getFormShowParameter().getCustomParam("categoryid");
				this.getModel().setValue("category", categoryId);
			}
		}
		// The type is fixed by the caller in every mode.
		this.getView().setEnable(Boolean.FALSE, new String[]{"datasettype"});

		// Any dto that carries an id gets its existing permission class shown.
		if(Objects.nonNull(dto.getId())) {
			DynamicObject permClassEntity = PermClassEntityHelper.getDiscPermissionClassEntity("fidm_dataset", dto.getId(), this.getDMModelId(),
							"fidmmodel", this.getBizAppId());
			if (permClassEntity != null) {
				Long permClassId = permClassEntity.getLong("permclass.id");
				this.setValue("permclass", permClassId);
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Stores the form status name, such as ADDNEW or EDIT, in the page cache under
		// "operation_log_name".
		String operateName = this.getView().getFormShowParameter().getStatus().name();
		this.getPageCache().put("operation_log_name",operateName);
		DatasetDto dto = this.buildDto();
		dto.setScope("1");
		DatasetUtil.checkCondition(dto);
		this.validDtoBaseInfo(dto);
		// The edit path needs a non-null id and isCopy false. A copy carrying an id still goes to
		// the create path.
		if (!Objects.isNull( dto.getId()) && !(boolean)this.getFormCustomParam("isCopy")) {
			this.editDataset( dto);
		} else {
			String datasetId = (String)this.getFormCustomParam("dataset_id");
			// The literal string "null" becomes 0, so the number-uniqueness check excludes no
			// existing dataset.
			DatasetServiceHelper.checkDatasetNumber(dto.getNumber(), this.getDMModelId(), Objects.equals("null",datasetId)?0:LongUtil.toLong(datasetId));
 			if((boolean)this.getFormCustomParam("isCopy")){
 				// Only a copy carries over the management settings of the source dataset before
 				// creation.
 				DatasetUtil.buildManageVo(dto,LongUtil.toLong(datasetId));//数据集管理
			}
			this.initDataset(dto);
		}
		// The parent view is fetched without plugins and given the success message. sendFormAction
		// pushes that change to the client before this dialog closes.
		IFormView view = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
		view.showSuccessNotification(ResManager.loadKDString("保存成功。", "DatasetSingleNewPlugin_2", "epm-far-formplugin", new Object[0]));
		this.getView().sendFormAction(view);
		this.getView().close();
	}

	private DatasetDto buildDto() {
		// Starts from the caller's "data" JSON, so fields not on this form, such as id and type,
		// are kept. Only number, name and category are overwritten from the model.
		DatasetDto dto=this.getDto();
		dto.setNumber((String)this.getModel().getValue("number"));
		dto.setName(this.getModel().getValue("name"));
        //数据集分类
		dto.setCategoryId((Long) getModel().getValue("category_id"));
		return dto;
	}
}
