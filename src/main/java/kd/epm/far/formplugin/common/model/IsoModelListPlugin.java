/*
 * Fills a read-only grid with the systems that share a data source with the current origin source
 * model. Rows from bcm_model, limited to ids the user may access, come first, followed by all
 * matching epm_model rows; each row is tagged with its kind. The grid is rebuilt on new data, on
 * the refresh button and on every property change. When the dmmodel value changes, the chosen
 * model is also checked, and any failure is shown as an error notification.
 */
package kd.epm.far.formplugin.common.model;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.perm.FarFunPermissionHelper;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.QFBuilder;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.common.util.ModelUtil;

public class IsoModelListPlugin  extends AbstractBaseDMFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册事件监听
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Rows are built before dmmodel is set. The model check runs only when the model id is a
        // valid long.
        initEntryRows(this.getOriginSourceModel());
        setValue("dmmodel", this.getDMModelId());
        if (LongUtil.isvalidLong(this.getDMModelId())){
            ResultInfo resultInfo = new ModelStrategyEx(this.getDMModelId()).getModel().checkModel();
            if (!resultInfo.isSuccess()){
                this.getView().showErrorNotification(resultInfo.getMessage());
            }
        }
    }

    private void initEntryRows(DynamicObject dmModel){
        // Nothing is built when there is no origin model or when it is itself a fidm_model record.
        // Existing grid rows are then left as they are.
        if(dmModel == null || dmModel.getDynamicObjectType().getName().equalsIgnoreCase("fidm_model")){
            return;
        }
        // For modeltype "3" a tip says there are no related systems, and the grid is left
        // untouched.
        if ("3".equals(dmModel.getString("modeltype"))){
            this.getView().showTipNotification(ResManager.loadKDString("当前体系无同源体系。","IsoModelListPlugin_2", "epm-far-formplugin",new Object[0]));
            return;
        }
        // Ids of models the user may see: those granted through roles plus the limited model list.
        // The set merges duplicates.
        Set<Long> modelIds = new HashSet<>(10);
        modelIds.addAll(FarFunPermissionHelper.getRoleModel(RequestContext.get().getCurrUserId(),
                "bcm_model", ModelUtil.queryApp(this.getView()),
                "bcm_dimensionmanager", "47150e89000000ac"));
        modelIds.addAll(MemberPermHelper.getLimitedModelListByUser());

        QFBuilder qb = new QFBuilder("datasource", "=", dmModel.getLong("datasource.id"));
        // The epm_model query runs before the id filter is added to qb, so only the bcm_model rows
        // are limited to modelIds. Moving this line below the add would change that.
        Map<Object, DynamicObject> rptModelList = BusinessDataServiceHelper.loadFromCache("epm_model", qb.toArray());

        qb.add(new QFilter("id", "in", modelIds));
        Map<Object, DynamicObject> bcmModelList = BusinessDataServiceHelper.loadFromCache("bcm_model", qb.toArray());
        TableValueSetter ts = new TableValueSetter();
        // index runs across both loops, so epm rows follow bcm rows. With 2 bcm models and 1 epm
        // model, rows 0 and 1 are bcm and row 2 is epm.
        int index = 0;
        if (bcmModelList.size() > 0){
            for (DynamicObject model : bcmModelList.values()) {
                ts.set("number", model.getString("number"), index);
                ts.set("shownumber", model.getString("shownumber"), index);
                ts.set("name", model.getString("name"), index);
                ts.set("startfy", model.getString("startfy"), index);
                ts.set("presetyear", model.getInt("presetyear"), index);
                ts.set("beginyearofmonth", model.getString("beginyearofmonth"), index);
                ts.set("datasource", model.getString("datasource.name"), index);
                ts.set("description", model.getString("description"), index);
                ts.set("modifier", model.getString("modifier.name"), index);
                ts.set("modifytime", model.getDate("modifytime"), index);
                ts.set("creator", model.getString("creator.name"), index);
                ts.set("createtime", model.getDate("createtime"), index);
                ts.set("apptype", ResManager.loadKDString("合并体系","IsoModelListPlugin_0", "epm-far-formplugin",new Object[0]), index);
                index++;
            }
        }
        if (rptModelList.size() > 0){
            for (DynamicObject model : rptModelList.values()) {
                ts.set("number", model.getString("number"), index);
                ts.set("shownumber", model.getString("shownumber"), index);
                ts.set("name", model.getString("name"), index);
                ts.set("startfy", model.getString("startfy"), index);
                ts.set("presetyear", model.getInt("presetyear"), index);
                ts.set("beginyearofmonth", model.getString("beginyearofmonth"), index);
                ts.set("datasource", model.getString("datasource.name"), index);
                ts.set("description", model.getString("description"), index);
                ts.set("modifier", model.getString("modifier.name"), index);
                ts.set("modifytime", model.getDate("modifytime"), index);
                ts.set("creator", model.getString("creator.name"), index);
                ts.set("createtime", model.getDate("createtime"), index);
                ts.set("apptype", ResManager.loadKDString("预算体系","IsoModelListPlugin_1", "epm-far-formplugin",new Object[0]), index);
                index++;
            }
        }
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // Old rows are deleted first, so a refresh replaces the grid instead of appending to it.
        // setDataChanged(false) keeps the rebuilt rows from counting as user edits.
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", ts);
        model.setDataChanged(false);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // Shows the first page and clears the grid's state, then disables the grid so its rows
        // cannot be edited.
        entryGrid.setPageIndex(1);
        entryGrid.clearEntryState();
        this.getView().setEnable(false,"entryentity");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_refresh":
                initEntryRows(this.getOriginSourceModel());
                break;
            case "btn_close":
                this.getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only a change of the field named by getModelSign triggers the model check, but the grid
        // is rebuilt after any property change.
        if (Objects.equals(this.getModelSign(), key)){
            ResultInfo resultInfo = new ModelStrategyEx(this.getDMModelId()).getModel().checkModel();
            if (!resultInfo.isSuccess()){
                this.getView().showErrorNotification(resultInfo.getMessage());
            }
        }
        initEntryRows(this.getOriginSourceModel());
    }

    @Override
    public String getModelSign() {
        // Matches the dmmodel field set in afterCreateNewData; propertyChanged compares each
        // changed property's name against it.
        return "dmmodel";
    }

}
