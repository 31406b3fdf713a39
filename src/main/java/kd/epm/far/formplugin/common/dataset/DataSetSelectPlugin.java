/*
 * Lets the user pick a dataset type, then routes according to where the dialog was opened from.
 * From the dataset list ("sourcefrom" = "datasetlist") the chosen type is returned to the parent
 * and the dialog closes. Otherwise a non-zero chapter id is required. When "isFar" is true and the
 * type is not multi-valued, a popup dataset form is opened; in every other case the add-new form
 * for the type is opened. Both child forms call back into closedCallBack, which closes this dialog
 * once the child closes.
 */
package kd.epm.far.formplugin.common.dataset;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

/**
 * 选择数据集添加方式
 *
 */
public class DataSetSelectPlugin extends AbstractBaseDMFormPlugin {

    private static final String btn_ok = "btnok";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(btn_ok);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Each child form is opened with a callback to this plugin, so closing the child also
        // closes this chooser.
        getView().close();
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (btn_ok.equals(key)) {
            openPageAddChapterDataSet();
        }
    }
    public void openPageAddChapterDataSet() {
        // The model id arrives as a String custom parameter, and a missing or empty value aborts
        // with a business error.
        String modelId = (String) this.getFormCustomParam("DISC_MODEL_ID");//体系id

        if(StringUtils.isEmpty(modelId)){
            throw new KDBizException(ResManager.loadKDString("“体系”不能为空。", "DatasetSingleNewPlugin_14", "epm-far-formplugin", new Object[0]));
        }

        String type = getStringValue("type");//数据集类型

        if(StringUtils.isEmpty(type)){
            throw new KDBizException(ResManager.loadKDString("请选择“数据集类型”。", "DataSetSelectPlugin_0", "epm-far-formplugin", new Object[0]));
        }
        String sourceFrom = (String) this.getFormCustomParam("sourcefrom");
        if("datasetlist".equals(sourceFrom)){
            this.getView().returnDataToParent(type);
            this.getView().close();
        } else {
            Object chapterObj = this.getFormCustomParam("chapterid");
            // A missing chapter id or the value "0" is rejected before the cast below. That cast
            // requires the parameter to be a Long.
            if(chapterObj == null
                    || "0".equalsIgnoreCase(chapterObj.toString())){
                throw new KDBizException(ResManager.loadKDString("“数据集ID”不能为空。", "DataSetSelectPlugin_1", "epm-far-formplugin", new Object[0]));
            }
            Long chapterId = (Long) this.getFormCustomParam("chapterid");

            // "isFar" must be present, because it is unboxed to a primitive boolean.
            boolean isFar =(boolean)this.getFormCustomParam("isFar") ;

           if(isFar && !Objects.equals(DataSetTypeEnum.MULTIPLE_VALUED.getType(), type)) {
                showPopDataSetShowForm(modelId,type,chapterId);
            } else {
               showGuideDataSetShowForm(type,modelId,chapterId);
            }
        }

    }


    private void showPopDataSetShowForm(String modelId,String type,Long chapterId) {
        // Builds the dto for the popup. The data source type is derived from the model's type, and
        // the model id serves as both data source id and model id.
        ModelStrategyEx strategyEx = new ModelStrategyEx(LongUtil.toLong(modelId));
        DatasetDto dto = new DatasetDto();
        dto.setType(type);
        dto.setChapterId(chapterId);
        String modelType=strategyEx.getModel().getModelInfo().getModelType();
        dto.setDataSrcType(DataSrcTypeEnum.getEnumByDisType(modelType).getType());
        dto.setDataSrcId(LongUtil.toLong(modelId));
        dto.setDiscmodelId(LongUtil.toLong(modelId));
        FormShowParameter popFormShow = DatasetUtil.getPopFormShow(dto,Boolean.TRUE);
        popFormShow.setCloseCallBack(new CloseCallBack(this, ""));
        this.getView().showForm(popFormShow);
    }


    private void showGuideDataSetShowForm(String type,String modelId,Long chapterId){
        FormShowParameter fsp = new FormShowParameter();
        fsp.setParentPageId(this.getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, ""));
        fsp.setStatus(OperationStatus.ADDNEW);
        fsp.setCaption(ResManager.loadKDString("新增数据集", "DatasetListPlugin_3", "epm-far-formplugin", new Object[0]));
        // Types "1" and "2" share the single-value edit form and "3" opens the multi-value form.
        // Any other type leaves the form id unset.
        if ("1".equals(type)) {
            fsp.setFormId("fidm_dataset_single_edit");
        } else if ("2".equals(type)) {
            fsp.setFormId("fidm_dataset_single_edit");
        } else if ( "3".equals(type)) {
            fsp.setFormId("fidm_dataset_multivalue_n");
        }

        // The model id is passed under both "KEY_MODEL_ID" and "dmmodelid". Scope "2" marks a
        // dataset added from a chapter, while the info plugin sets "1".
        fsp.setCustomParam("KEY_MODEL_ID", "" +modelId);
        fsp.setCustomParam("type",  type);
        fsp.setCustomParam("scope", "2");
        fsp.setCustomParam("chapterid", chapterId);

        fsp.setCustomParam("dmmodelid", modelId);
        this.getView().showForm(fsp);

    }

    /**
     * A null value reads as "", and other values are trimmed, so a whitespace-only type fails the
     * emptiness check above.
     */
    private String getStringValue(String key){
        Object value = getModel().getValue(key);
        if(value == null){
            return "";
        }

        return value.toString().trim();
    }
}
