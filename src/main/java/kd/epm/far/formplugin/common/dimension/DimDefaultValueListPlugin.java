/*
 * Lists every dimension of the selected model in the entry grid with its default member,
 * default-cursor expression, modifier and modify time, and opens a modal edit form for the
 * selected rows. The "model" field drives everything: getCurModelId reads it or throws, and
 * refreshBillList branches on the model type. For EB models it first fills the dataset combo from
 * the EB service and then hands off to refreshEbBillList, which reads the dimensions of the chosen
 * dataset; other models read their own dimension list. Each refresh clears the entry,
 * batch-creates one row per dimension and fills fields by row index. Changing the model or
 * dataset, clicking refresh, or closing the edit form with return data triggers a refresh.
 */
package kd.epm.far.formplugin.common.dimension;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.strategy.ModelStrategy;
import kd.epm.far.business.eb.EBDimensionHelper;
import kd.epm.far.business.eb.EbServiceHelper;
import kd.epm.far.business.eb.dto.EbDataset;
import kd.epm.far.business.far.DimDefaultValueHelper;
import kd.epm.far.business.far.model.DimDefaultValueVo;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMListPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class DimDefaultValueListPlugin extends AbstractBaseDMListPlugin {
    /**
     * Key of the dataset combo field. Its value is the dataset identifier passed to the EB
     * dimension lookups and to the edit form as "dataset".
     */
    private String EXTENDSMODELID="extendsmodelid";
    private static final String MUL_MS = "MUL_MS";


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Checked here so a missing model shows a notification and stops, instead of reaching
        // getCurModelId, which would throw.
        Object model = getModel().getValue("model");
        if (Objects.isNull(model)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择体系。",
                    "AbstractBaseListPlugin_3", "epm-far-formplugin",
                    new Object[0]));
            return;
        }
        Long curModelId = getCurModelId();
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(curModelId);
        ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();
        // Only EB models use datasets, so only they show the combo, preset to "default".
        if(DisModelTypeEnum.EB.getType().equals(modelInfo.getModelType())){
            getView().setVisible(true,EXTENDSMODELID);
            getModel().setValue(EXTENDSMODELID,"default");
        }else {
            getView().setVisible(false,EXTENDSMODELID);
        }

        // Also loads the dataset combo items for EB models before filling the rows.
        refreshBillList();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        //切换体系时，下拉框结构随着变化
        if (name.equals("model")) {
            Long curModelId = getCurModelId();
            ModelStrategyEx modelStrategyEx = new ModelStrategyEx(curModelId);
            ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();
            // Both model types refresh the list here. For EB models the dataset is first reset to
            // "default", which may not fire a change event when the value is already "default".
            if(DisModelTypeEnum.EB.getType().equals(modelInfo.getModelType())){
                getModel().setValue(EXTENDSMODELID,"default");
                getView().setVisible(true,EXTENDSMODELID);
                refreshBillList();
            }else {
                // Clearing the dataset makes getCurDateSet return an empty string for non-EB
                // models.
                getModel().setValue(EXTENDSMODELID,null);
                getView().setVisible(false,EXTENDSMODELID);
                refreshBillList();
            }
        }else if (name.equals(EXTENDSMODELID)){
            //切换数据集体系，更新维度默认值信息
            Object value = getModel().getValue(EXTENDSMODELID);
            // Null or blank values, such as the null set when switching to a non-EB model, are
            // skipped so no EB refresh runs for them.
            if(Objects.nonNull(value)  && StringUtils.isNotBlank(value.toString())){
                refreshEbBillList();
            }
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // There is no return after the refresh, but the edit check below then returns because the
        // key differs.
        if (Objects.equals(key, "btn_refresh")) {
            refreshBillList();
        }

        if(!Objects.equals(key, "btn_edit")){
            return;
        }

        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();

        // Edit needs at least one selected row; with none, a tip is shown and no form opens.
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条数据。", "DimDefaultValueListPlugin_1",
                    "epm-far-formplugin", new Object[0]));
            return;
        }
        List<DimDefaultValueVo> lists=Lists.newArrayListWithCapacity(selectRows.length);
        for (int row:selectRows) {
            // The selected indexes count across all pages, so the row is read from the full entry.
            DynamicObject dataEntity = this.getModel().getEntryEntity("entryentity").get(row);
            // Holds the JSON list of DimMemberInfo written by the refresh methods, so the edit
            // form gets the same members that are shown in "defaultcurs".
            String defaultcurs = dataEntity.getString("dfcursjson");
            lists.add(DimDefaultValueHelper.buildVo(dataEntity,defaultcurs,true));
        }
        openNewPage(lists);
    }

    /**
     * Opens "far_default_dim_edit" as a modal form, passing the model id, model type, the selected
     * rows as a JSON string and the current dataset. Its close result comes back to closedCallBack
     * under the action id "close".
     */
    void openNewPage(List<DimDefaultValueVo> list) {
        FormShowParameter showParameter=new FormShowParameter();
        showParameter.setFormId("far_default_dim_edit");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model",getCurModelId());
        showParameter.setCustomParam("modeltype",getDisModelType().getType());
        showParameter.setCustomParam("dimVos", JSONObject.toJSONString(list));
        showParameter.setCustomParam("dataset",getCurDateSet());//数据集表名
        showParameter.setCloseCallBack(new CloseCallBack(this, "close"));
        getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // The list refreshes only when the edit form returns data, so closing it without data
        // leaves the grid unchanged.
        if (Objects.nonNull(evt.getReturnData())) {
            refreshBillList();
        }
    }

    /**
     * 刷新eb维度默认值信息
     */
    private void refreshEbBillList() {
        // Throws KDBizException if no model is selected.
        Long modelId = getCurModelId();
        EntryGrid entryentity = (EntryGrid) this.getControl("entryentity");
        entryentity.clearEntryState();
        this.getModel().deleteEntryData("entryentity");
        String dateSet = getCurDateSet();
        // Dimensions of the current dataset are sorted by ascending "dseq" so the row order is
        // stable between refreshes.
        List<DynamicObject> allDims = EBDimensionHelper.getBudgetDyoByModelId(modelId, dateSet, "").values().stream()
                .sorted(Comparator.comparingInt(org -> org.getInt("dseq"))).collect(Collectors.toList());
        // With no dimensions, the entry stays empty after the delete above.
        if(allDims.size()==0){
            return;
        }
        // All rows are created first, and index i then addresses them in the sorted order.
        getModel().batchCreateNewEntryRow("entryentity", allDims.size());
        int i = 0;
        // The formatter is created per call and used only inside this loop.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (DynamicObject dy : allDims) {
            DimDefaultValueVo vo = DimDefaultValueHelper.getEbDefaultValue(dy,modelId,DisModelTypeEnum.EB,dateSet);
            getModel().setValue("dimid", dy.getLong("id"), i);
            getModel().setValue("number", dy.getString("shortNumber"), i);
            // The display name carries the short number, e.g. name "Entity" with short number
            // "ENT" becomes "Entity(ENT)".
            getModel().setValue("name", dy.getString("name") +"("+dy.getString("shortNumber")+")" , i);
            getModel().setValue("defaultvalue", vo.getDefaultValue(), i);
            List<DimMemberInfo> defaultCurs = vo.getDefaultCurs();
            List<DimMemberInfo> jsons = new ArrayList<>(12);
            // buildCursEntity fills jsons with the same members its returned expression is built
            // from, so "defaultcurs" and "dfcursjson" stay in step.
            String nima = buildCursEntity(vo, defaultCurs, jsons);
            getModel().setValue("defaultcurs", nima, i);
            getModel().setValue("dfcursjson", JSON.toJSONString(jsons), i);
            getModel().setValue("modifior", vo.getModifiorName(), i);

            getModel().setValue("membermodel", dy.getString("membermodel"), i);
            getModel().setValue("memberid", vo.getMemberId(), i);
            // Rows with no modify time keep the field blank.
            if (Objects.nonNull(vo.getModifyTime())) {
                getModel().setValue("modifytime", dateFormat.format(vo.getModifyTime()), i);
            }
            i++;
        }
        // Pushes the rebuilt rows to the grid control.
        this.getView().updateView("entryentity");
    }


    private void refreshBillList() {
        Long modelId = getCurModelId();
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId);
        ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();
        // Without model info the method returns before clearing, so the grid keeps its previous
        // rows.
        if(Objects.isNull(modelInfo)){
            return;
        }
        DisModelTypeEnum type = DisModelTypeEnum.getEnumByType(modelInfo.getModelType());

        // Combo items are reset first, so the EB refresh below reads a dataset that belongs to the
        // current model's item list.
        setExtendsModelIdComboEdit(type,modelId);

        if (DisModelTypeEnum.EB.getType().equals(modelInfo.getModelType())){
            refreshEbBillList();
            return;
        }
        EntryGrid entryentity = (EntryGrid) this.getControl("entryentity");
        entryentity.clearEntryState();
        this.getModel().deleteEntryData("entryentity");
        // Non-EB dimensions keep the order returned by getDimList. No sort is applied.
        List<DimensionInfo> allDims = modelStrategyEx.getDim().getDimList();
        if(allDims.size()==0){
            return;
        }
        getModel().batchCreateNewEntryRow("entryentity", allDims.size());
        int i = 0;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (DimensionInfo dimensionInfo : allDims) {
            // The default value is looked up by dimension short number and model type, with no
            // dataset.
            DimDefaultValueVo vo = DimDefaultValueHelper.getDefaultValue(dimensionInfo.getShortNumber(), modelId, type);
            getModel().setValue("dimid", dimensionInfo.getId(), i);
            getModel().setValue("number", dimensionInfo.getShortNumber(), i);
            getModel().setValue("name", dimensionInfo.getName() +"("+dimensionInfo.getShortNumber()+")" , i);
            getModel().setValue("defaultvalue", vo.getDefaultValue(), i);

            List<DimMemberInfo> defaultCurs = vo.getDefaultCurs();
            List<DimMemberInfo> jsons = new ArrayList<>(12);
            String nima = buildCursEntity(vo, defaultCurs, jsons);

            getModel().setValue("defaultcurs", nima, i);
            getModel().setValue("dfcursjson", JSON.toJSONString(jsons), i);
            getModel().setValue("modifior", vo.getModifiorName(), i);

            // Member model comes from the dimension's entity name, whereas the EB path reads the
            // "membermodel" property.
            getModel().setValue("membermodel", dimensionInfo.getEntityName(), i);
            getModel().setValue("memberid", vo.getMemberId(), i);
            if (Objects.nonNull(vo.getModifyTime())) {
                getModel().setValue("modifytime", dateFormat.format(vo.getModifyTime()), i);
            }
            i++;
        }
    }

    /**
     * Returns the expression for "defaultcurs" and appends the members it used to jsons. When the
     * stored cursor list is null or empty, it falls back to a one-member list built from the
     * default member id and number, with range 10. As a result, a dimension with a default member
     * always gets a non-empty JSON list.
     */
    private String buildCursEntity(DimDefaultValueVo vo, List<DimMemberInfo> defaultCurs, List<DimMemberInfo> jsons) {
        String nima=null;
        if (defaultCurs != null && !defaultCurs.isEmpty()) {
            nima = DimDefaultValueHelper.buildDfCursExpression(defaultCurs);
            jsons.addAll(defaultCurs);
        } else {
            List<DimMemberInfo> dfCurs = new ArrayList<>();
            DimMemberInfo dimMemberInfo = new DimMemberInfo();
            dimMemberInfo.setId(vo.getMemberId());
            dimMemberInfo.setNumber(vo.getDefaultValue());
            dimMemberInfo.setRange(10);
            dfCurs.add(dimMemberInfo);
            nima = DimDefaultValueHelper.buildDfCursExpression(dfCurs);
            jsons.addAll(dfCurs);
        }
        return nima;
    }

    /**
     * 获取当前体系ID
     */
    private Long getCurModelId() {
        // Throwing here aborts whichever refresh or edit path called it. Callers that must not
        // fail, like afterCreateNewData, check the field first.
        Object model = getModel().getValue("model");
        if (Objects.isNull(model)) {
            throw new KDBizException(ResManager.loadKDString("请选择体系。",
                    "AbstractBaseListPlugin_3", "epm-far-formplugin",
                    new Object[0]));
        }
        // The F7 value is the model DynamicObject, and its "id" is the model id.
        return ((DynamicObject) model).getLong("id");
    }

    private String getCurDateSet() {
        Object curExtendsmodelid = getModel().getValue(EXTENDSMODELID);
        // A missing dataset becomes an empty string, which is the form sent to the EB helpers and
        // the edit form.
        if(Objects.isNull(curExtendsmodelid)){
            curExtendsmodelid="";
        }
        return curExtendsmodelid.toString();
    }

    private void setExtendsModelIdComboEdit(DisModelTypeEnum type, Long modelId){
        ComboEdit extendsModelIdComboEdit = (ComboEdit)this.getControl(EXTENDSMODELID);
        // For non-EB models the combo items are left untouched.
        if(DisModelTypeEnum.EB== type) {
            //切换体系刷新系统存在的数据集
            DynamicObject model = ModelStrategy.getStrategy(DisModelTypeEnum.EB).getModel(modelId);
            // Datasets are fetched by the EB model's "shownumber". An empty result still sets an
            // empty item list, so datasets of the previous model are not left in the combo.
            List<EbDataset> datasets = EbServiceHelper.getDataset(model.getString("shownumber"));
            List<ComboItem> items=new ArrayList<>(16);
            if(CollectionUtils.isEmpty(datasets)){
                extendsModelIdComboEdit.setComboItems(items);
                return;
            }
            for (EbDataset data:datasets) {
                // Each item shows the dataset name and stores its number, which becomes the
                // EXTENDSMODELID value.
                items.add(new ComboItem(new LocaleString(data.getName()),data.getNumber()));
            }
            extendsModelIdComboEdit.setComboItems(items);
        }
    }

}
