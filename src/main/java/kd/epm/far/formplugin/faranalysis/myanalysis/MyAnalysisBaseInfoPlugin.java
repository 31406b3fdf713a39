/*
 * Edits the basic info of one saved analysis: its name, catalog and permission class. The analysis
 * is a far_myanalysis record whose id comes from the custom parameter analysis_id. On new data,
 * initPage copies the record's number, name and catalog into the form, plus any permission class
 * link found in bcm_permclass_entity. Clicking OK runs the read-only check and the required-field
 * checks. saveAnalysisInfor then writes the record and the permission class link, returns the id
 * to the parent, closes and logs the outcome. The data model id from the custom parameter
 * "modelId" scopes both the catalog choices and the permission classes.
 */
package kd.epm.far.formplugin.faranalysis.myanalysis;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.QFBuilder;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;

public class MyAnalysisBaseInfoPlugin extends AbstractBaseFormPlugin {

	/**
	 * click compares the literal "btnok" rather than this constant, so changing the constant alone
	 * does not change which button saves.
	 */
	private static final String btn_save = "btnok";
	private static final String analysis_id = "analysis_id";
    private static final String PERMCLASS = "permclass";
    private static final String FIDMMODEL = "fidmmodel"; // 模型
    private static final String ANALYSISPERM = "analysisperm";
    private static final String CATALOG = "catalog";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(btn_save);

        // 根据appid和数据模型限定可见的权限分类
        BasedataEdit permclass = this.getControl(PERMCLASS);
        // Permission class choices are narrowed by data model and app id at registration, before
        // the user can open the selector.
        PermClassEntityHelper.setPermClassFilter(permclass, this.getDMModelId(), FIDMMODEL, this.getView().getFormShowParameter().getAppId());
        BasedataEdit datasetBasedata = this.getControl(CATALOG);
        // Routing the catalog selector through beforeF7Select lets its list be filtered by model
        // each time it opens.
        datasetBasedata.addBeforeF7SelectListener(this);
        
	}
    
    @Override
    public void afterCreateNewData(EventObject e) {
    	super.afterCreateNewData(e);
    	this.initPage();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // The && runs checkReportPerm only for the OK button, and it shows its own tip when the
        // form is read-only; an empty result means saving may go on.
        if ("btnok".equals(key) && StringUtils.isEmpty(checkReportPerm())) {
            Object name = this.getModel().getValue("name");
            // The cast needs name to be a String; both null and "" stop the save here with a tip.
            if (StringUtils.isEmpty((String) name)) {
                this.getView().showTipNotification(ResManager.loadKDString("\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a\u3002", "MyAnalysisBaseInfoPlugin_2", "epm-far-formplugin"));
                return;
            }
            Object catalog = this.getModel().getValue("catalog");
            if (catalog == null) {
                this.getView().showTipNotification(ResManager.loadKDString("\u5206\u7c7b\u4e0d\u80fd\u4e3a\u7a7a\u3002", "MyAnalysisBaseInfoPlugin_1", "epm-far-formplugin"));
                return;
            }
            this.saveAnalysisInfor();

        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        if(key.equals(CATALOG)) {
            this.setCatalogQfilter(evt);
        }
    }

    /**
     * 设置分类过滤条件
     */
    private void setCatalogQfilter(BeforeF7SelectEvent evt){   	
        ListShowParameter fsp = (ListShowParameter)evt.getFormShowParameter();
        QFilter qFilter = new QFilter("model","=",getDMModelId());
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(qFilter);
        //set treeView filter
        ((ListShowParameter)fsp).getListFilterParameter().getQFilters().add(qFilter);
        fsp.getTreeFilterParameter().setQFilters(qFilters);
    }



	private void saveAnalysisInfor() {
        // click has already rejected a null or empty name before this method is reached.
        String name = this.getModel().getValue("name").toString();
        if (StringUtils.isNotEmpty(name)) {
			Long analysisId = this.getAnalysisId();
			try {
				// Only the three fields that change are loaded; each one is then overwritten from
				// the form model.
				DynamicObject analysis = BusinessDataServiceHelper.loadSingle(analysisId, "far_myanalysis",
						"name,catalog,permclass");
				analysis.set("name", name);
				Object catalog = this.getModel().getValue("catalog");
				analysis.set("catalog", catalog);
                analysis.set(PERMCLASS,this.getModel().getValue(PERMCLASS));

				// If the record save or the permission class save throws, the parent gets no id,
				// the form stays open with the error message and a failure is logged.
				SaveServiceHelper.save(analysis.getDynamicObjectType(), new Object[] { analysis });
                this.savePermClass();
				// 保存后将分析ID传回父窗口
				this.returnDataToParent(analysisId);
				this.getView().close();
                this.writeOpLog(OperationResult.SUCCESS);
			} catch (Exception e) {
				this.writeOpLog(OperationResult.FAILURE);
                log.error(e);
                this.getView().showErrorNotification(e.getMessage());
			}

		}

	}

	private void initPage() {
		Long analysisId = this.getAnalysisId();
		DynamicObject analysis = BusinessDataServiceHelper.loadSingle(analysisId, "far_myanalysis",
				"name,catalog,number");
		// The catalog is read as its id and set on the form by that id.
		long catalogId = analysis.getLong("catalog.id");
		String name = analysis.getString("name");
        String number = analysis.getString("number");
        this.getModel().setValue("number", number);
		this.getModel().setValue("name", name);
		this.getModel().setValue("catalog", catalogId);
        // A permission class is set only when a link row is found; otherwise the field keeps its
        // current value.
        this.setPermClass();
	}

    private void setPermClass(){
        QFBuilder permClassEntityFilter = new QFBuilder();
        permClassEntityFilter.add(new QFilter("fidmmodel", "=", getDMModelId()));
        permClassEntityFilter.add(new QFilter("entityid","=",this.getAnalysisId()));
        permClassEntityFilter.add(new QFilter("entityname","=","far_myanalysis"));
        permClassEntityFilter.add(new QFilter("authclass.app", "=", getBizAppId()));
        String selectField = "permclass";
        // Looks up the link row that matches this data model, this analysis id, the far_myanalysis
        // entity and the current business app.
        DynamicObject permClassEntity = QueryServiceHelper.queryOne("bcm_permclass_entity", selectField, permClassEntityFilter.toArray());
        if(permClassEntity != null){
            Long permClassId = permClassEntity.getLong("permclass");
            this.getModel().setValue("permclass", permClassId);
        }
    }

    private void savePermClass() {
        // 保存权限分类信息
        PermClassEntityHelper.saveDiscPermClass(getModel(), "far_myanalysis", this.getAnalysisId(), this.getDMModelId(),
            OperationStatus.EDIT,  "fidmmodel", getBizAppId());
    }

	public Long getAnalysisId() {
		Long analysisId = (Long)this.getFormCustomParam(analysis_id);
		return analysisId;
	}

	@Override
	public Long getDMModelId() {
        // The cast needs the custom parameter "modelId" to be a Long.
        return (Long) getView().getFormShowParameter().getCustomParam("modelId");
    }
    
    protected String checkReportPerm() {
        String perm = (String) this.getView().getFormShowParameter().getCustomParam(ANALYSISPERM);//查看权限
        String msg = "";
        // Only the value "2" counts as read-only. For example, perm "2" gives msg "readonly", the
        // tip is shown and click stops; any other or missing value returns "" and saving goes on.
        if ("2".equals(perm)) {
            msg = "readonly";
        }
        if (!StringUtils.isEmpty(msg)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u201c\u6211\u7684\u5206\u6790\u201d\u4e3a\u53ea\u8bfb\u6743\u9650\uff0c\u65e0\u6cd5\u4fdd\u5b58\u3002",
                "MyAnalysisBaseInfoPlugin_0",
                "epm-far-formplugin"));
        }
        return msg;
    }

    private void writeOpLog(OperationResult result) {
        // The log's format parameters are the model number and the form's number field, with ""
        // when the number is unset.
        ModelInfo model = new ModelStrategyEx(getDMModelId()).getModel().getModelInfo();
        Object number = this.getModel().getValue("number");
        String catalogNumber = number != null ? number.toString() : "";

        AnalysisOpLogParam logParam = new AnalysisOpLogParam().buildOpCategory(OperationCategory.MYANALYSIS)
            .buildOpName(OperationName.EDIT_BASEINFO)
            .buildFormNumber("far_myanalysis")
            .buildAppId(this.getView())
            .buildFormatParams(new Object[]{model.getNumber(), catalogNumber})
            .buildOpResult(result);

        AnalysisOpLogHelper.writeOperationLog(logParam);
    }
}
