/*
 * Lets the user pick one module-library entry or one "my analysis" entry for the current data
 * model and bind it to the home-page card whose id arrives as the "card" custom parameter.
 * Clicking a tile stores the chosen content type in the page cache under "contenttype", switches
 * to the content tab, filters and shows the matching list, and hides the other one. That cached
 * value is what setFilter, propertyChanged and chooseSelectModule read, so a tile must be clicked
 * before confirm or a model change has any list to act on. Confirm writes a far_moduleandcard row
 * only when the same card/content pair is absent, then returns the ids to the parent view and
 * closes.
 */
package kd.epm.far.formplugin.faranalysis.apphome;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.module.ModuleServiceHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.far.enums.CardType;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMListPlugin;
import kd.epm.far.formplugin.common.util.ModelUtil;

import org.apache.commons.collections.CollectionUtils;

public class FarPublishContentPlugin extends AbstractBaseDMListPlugin {
    private static final String BILLLISTAP = "billlistap";//我的模块
    private static final String MYANALYSISBILLLIST = "myanalysisbilllist";//我的分析
    private static final String BEFORESTEP = "beforestep";
    private static final String CONFIRM = "confirm";
    private static final String MYANALYSIS = "myanalysis";
    private static final String MYANALYSISIMG = "myanalysisimg";
    private static final String MODULEANALYSIS = "moduleanalysis";
    private static final String MODULEANALYSISIMG = "moduleanalysisimg";
    private static final String THEMEANALYSIS = "themeanalysis";
    private static final String THEMEANALYSISIMG = "themeanalysisimg";
    private static final String CARD = "card";
    private static final String CARDTYPE = "cardtype";
    private static final String MODULEREPOSITORY = "modulerepository";
    private static final String HOMETYPE = "hometype";
    private static final String PUBLISHCONTENT = "publishcontent";
    private static final String TABAP = "tabap";
    private static final String APPLYTYPE = "applytype";
    /**
     * Lower bound for the applytype condition in setModuleListFilter; it is used together with the
     * explicit exclusion of "2" to "9" there.
     */
    private static final String ANALYSISTYPE = "16"; //分析类应用的应用类型下限
    private static final String CONTENTTYPE = "contenttype";
    private static final String FARAPPID = "2K++OWYYMS5J";//报表应用号
    private static final String CONFIRMITEMID = "0=KX5+QVF5+R";//发布首页卡片界面的保存权限项标识
    private static final String THEMATICANALYSIS = "thematicanalysis";
    /**
     * Content types that chooseSelectModule accepts; a null cache value, meaning no tile was
     * clicked yet, fails the contains check.
     */
    private static final List<String> CONFIRMLIST = Lists.newArrayList(MYANALYSIS, MODULEANALYSIS);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        // The form opens only when the current user holds this permission item on
        // far_publishcardcontent; otherwise the open is cancelled with a message.
        boolean hasViewPermission = PermissionServiceHelper.checkPermission(Long.valueOf(getUserId()), FARAPPID, "far_publishcardcontent", "47150e89000000ac");
        if (!hasViewPermission) {
            e.setCancelMessage(ResManager.loadKDString("您无权查看当前卡片。", "FarCardApphomePlugin_2", "epm-far-formplugin"));
            e.setCancel(true);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // The model F7 listener is attached only when the form has a control under getModelSign(),
        // so beforeF7Select never fires without one.
        BasedataEdit basedataEdit = (BasedataEdit) getControl(getModelSign());
        if (Objects.nonNull(basedataEdit)) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
        BillList billList = this.getView().getControl(BILLLISTAP);
        // Rewrites applytype on the module list's page data before rendering; see setCatalogText.
        billList.addBeforePackageDataListener(this::setCatalogText);

        // Text and image variants of each tile are both registered, and click maps each pair to
        // the same case.
        addClickListeners(BEFORESTEP, CONFIRM, MYANALYSISIMG, THEMEANALYSISIMG, MODULEANALYSISIMG, MYANALYSIS, THEMEANALYSIS, MODULEANALYSIS);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(getModelSign())
                //当前列表单据上有模型字段
                && StringUtils.isNotEmpty(getModelSign()) && Objects.nonNull(getControl(getModelSign()))) {

            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // When the control has no filters, a new list is used, so the model filters below
            // still apply.
            List<QFilter> qFilterList = ((BasedataEdit) getControl(getModelSign())).getQFilters();
            if (Objects.isNull(qFilterList)) {
                qFilterList = Lists.newArrayListWithExpectedSize(16);
            }
            // Appends the model filters from ModelUtil to any filters already on the control, and
            // the combined list becomes the F7 list filter.
            qFilterList.addAll(ModelUtil.getFarPubModelFilter(this.getView()));

            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Pre-fills the model field and hides both lists, so nothing shows until a tile sets the
        // content type.
        Long dmModelId  = getDMModelId();
        this.getModel().setValue("dmmodel",dmModelId);
        this.getView().setVisible(Boolean.FALSE,MYANALYSISBILLLIST,BILLLISTAP);
    }

    @Override
    public String getModelSign() {
        // Field key of the model control, used by registerListener and beforeF7Select to find the
        // base-data edit.
        return "dmmodel";
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey().toLowerCase();
        DynamicObject dmModel = (DynamicObject) getModel().getValue("dmmodel");
        // An empty model field leaves the id at 0; the list filter methods treat 0 as "no model"
        // and leave the list unchanged.
        Long dmModelId = 0L;
        if (Objects.nonNull(dmModel)) {
            dmModelId = dmModel.getLong("id");
        }
        ModelInfo dmmodel = new ModelStrategyEx(dmModelId).getModel().getModelInfo();
        switch (key) {
            case CONFIRM:{
                // Saving needs its own permission item, checked separately from the view right in
                // preOpenForm; without it only a tip is shown.
                boolean hasViewPermission = PermissionServiceHelper.checkPermission(Long.valueOf(getUserId()), FARAPPID, "far_publishcardcontent", CONFIRMITEMID);
                if (hasViewPermission) {
                    chooseSelectModule();
                } else {
                    getView().showTipNotification(ResManager.loadKDString("请配置“发布首页卡片”的保存权限。", "FarPublishContentPlugin_4", "epm-far-formplugin"));
                }
                break;
            }
            case MODULEANALYSIS:case MODULEANALYSISIMG:{
                // When no model info resolves, the tile click does nothing: no permission check
                // and no tab switch.
                if (Objects.nonNull(dmmodel)) {
                    Long modeId = dmmodel.getModelId();
                    // The permission check runs before the switch, against the module repository
                    // list for the resolved model.
                    doCheckPermission("fidm_modulerepositorylist", "47150e89000000ac", modeId, "2K++OWYYMS5J");
                    goToModuleAnalysis(key, dmModelId);}
                break;
            }
            case MYANALYSISIMG:case MYANALYSIS:{
                if (Objects.nonNull(dmmodel)) {
                    Long modeId = dmmodel.getModelId();
                    // The analysis tiles check against far_themeanalysis rather than the module
                    // repository.
                    doCheckPermission("far_themeanalysis", "47150e89000000ac", modeId, "2K++OWYYMS5J");
                    goToThematicAnalysis(key, dmModelId);}
                break;
            }
            case BEFORESTEP:{
                goToBeforeStep(key);
                break;
            }
            default:
        }
    }

    private void goToBeforeStep(String key) {
        // Returns to the home-type tab; the cached content type and list visibility are left as
        // they were.
        Tab tab = this.getView().getControl(TABAP);
        if (BEFORESTEP.equals(key)) {
            tab.activeTab(HOMETYPE);
        }
    }

    /**
     * 跳转到主题分析【我的分析】
     *
     */
    private void goToThematicAnalysis(String key, Long dmModelId) {
        // Order matters: the list filter is set while the tab is activated, the cache entry lets
        // confirm and model changes find this list, and the visibility swap ensures only one list
        // is visible.
        Tab tab = this.getView().getControl(TABAP);
        if (MYANALYSISIMG.equals(key) || MYANALYSIS.equals(key)) {
            tab.activeTab(PUBLISHCONTENT);
            setThematicAnalysisListFilter(dmModelId);
            this.getPageCache().put(CONTENTTYPE, MYANALYSIS);
            this.getView().setVisible(Boolean.FALSE, BILLLISTAP);
            this.getView().setVisible(Boolean.TRUE, MYANALYSISBILLLIST);
        }
    }

    /**
     *
     * 跳转到模块库
     *
     */
    private void goToModuleAnalysis(String key, Long dmModelId) {
        // Mirrors goToThematicAnalysis for the module library: it uses setModuleListFilter, caches
        // MODULEANALYSIS and shows BILLLISTAP.
        Tab tab = this.getView().getControl(TABAP);
        if (MODULEANALYSISIMG.equals(key) || MODULEANALYSIS.equals(key)) {
            tab.activeTab(PUBLISHCONTENT);
            setModuleListFilter(dmModelId);
            this.getPageCache().put(CONTENTTYPE, MODULEANALYSIS);
            this.getView().setVisible(Boolean.TRUE, BILLLISTAP);
            this.getView().setVisible(Boolean.FALSE, MYANALYSISBILLLIST);
        }
    }


    /**
     *
     * 设置我的分析列表过滤器
     * 
     */

    @Override
    public void setFilter(SetFilterEvent e) {
        // Only the my-analysis list gets a custom filter here, limiting rows to the selected
        // model; the module list relies on the filter parameter set in setModuleListFilter. When
        // the model is empty or another type is cached, no custom filter is added.
        super.setFilter(e);
        String contentType = this.getPageCache().get(CONTENTTYPE);
        if (MYANALYSIS.equals(contentType)) {
            DynamicObject dmModel = (DynamicObject) getModel().getValue("dmmodel");
            if (Objects.nonNull(dmModel)) {
                Long dmModelId = dmModel.getLong("id");
                QFilter filter = new QFilter("model","=",dmModelId);
                e.setCustomQFilters(Collections.singletonList(filter));
            }
        }

    }

    /**
     * Called on model change for the my-analysis list; it builds the same filter as
     * setThematicAnalysisListFilter. dmModelId must not be null because the comparison unboxes it,
     * and 0 leaves the list untouched.
     */
    private void setMyAnalysisListFilter(Long dmModelId) {
        if(dmModelId != 0){
            FilterParameter filterParameter = new FilterParameter();
            QFilter filter = new QFilter("model","=",dmModelId);
            // 权限过滤
            Map<String, List<Long>> farPermissionMap = PermClassEntityHelper.getFARPermissionMap("far_themeanalysis", dmModelId,
                    RequestContext.get().getCurrUserId());
            // Ids under key "1" of the permission map are excluded; for example, a map {"1": [5,
            // 9]} yields model = dmModelId and id not in (5, 9). A missing or empty entry leaves
            // only the model condition.
            List<Long> list= farPermissionMap.get("1");
            if (CollectionUtils.isNotEmpty(list)) {
                filter.and(new QFilter("id", "not in", list));
            }
            filterParameter.setFilter(filter);
            BillList billList = this.getView().getControl(MYANALYSISBILLLIST);
            billList.setFilterParameter(filterParameter);
            // Selection is cleared before refresh so a row picked under the previous filter cannot
            // be confirmed after the filter changes.
            billList.clearSelection();
            billList.refresh();
        }
    }
    private void setThematicAnalysisListFilter(Long dmModelId) {
        if(dmModelId != 0){
            FilterParameter filterParameter = new FilterParameter();
            QFilter filter = new QFilter("model","=",dmModelId);
            // 权限过滤
            Map<String, List<Long>> farPermissionMap = PermClassEntityHelper.getFARPermissionMap("far_themeanalysis", dmModelId,
                    RequestContext.get().getCurrUserId());
            List<Long> list= farPermissionMap.get("1");
            if (CollectionUtils.isNotEmpty(list)) {
                filter.and(new QFilter("id", "not in", list));
            }
            filterParameter.setFilter(filter);
            BillList billList = this.getView().getControl(MYANALYSISBILLLIST);
            billList.setFilterParameter(filterParameter);
            billList.clearSelection();
            billList.refresh();
        }
    }



    /**
     * 设置模块库列表过滤器
     *
     * 1.只过滤当前模型；
     * 2.无权限不显示；
     * 3.仅显示分析类应用的模板
     */
    private void setModuleListFilter(Long dmModelId) {
        // Applies the three rules from the method doc as one filter: same model, not in the
        // no-permission id set, and applytype at or above ANALYSISTYPE but not any of "2" to "9".
        if(dmModelId != 0){
            FilterParameter filterParameter = new FilterParameter();
            QFilter filter = new QFilter("model","=",dmModelId);

            // 权限过滤
            Set<Long> noPermIds  = Sets.newHashSetWithExpectedSize(16);
            addNoPermIds(dmModelId, noPermIds);
            if (CollectionUtils.isNotEmpty(noPermIds)) {
                filter.and(new QFilter("id", "not in", noPermIds));
            }

            //只显示分析应用
            QFilter applyTypeFilter = new QFilter(APPLYTYPE, ">=", ANALYSISTYPE)
                    .and(new QFilter(APPLYTYPE, "not in", Lists.newArrayList("2", "3", "4", "5", "6", "7", "8", "9")));
            // The applytype conditions are joined to the model and permission filter, and the
            // result is pushed to BILLLISTAP.
            filterParameter.setFilter(filter.and(applyTypeFilter));
            BillList billList = this.getView().getControl(BILLLISTAP);
            billList.setFilterParameter(filterParameter);
            billList.clearSelection();
            billList.refresh();
        }
    }

    private void addNoPermIds(Long dmModelId, Set<Long> noPermIds) {
        // Reads the permission map for fidm_modulerepository, where the analysis list reads
        // far_themeanalysis, and adds the ids under key "1" to the caller's set.
        Map<String, List<Long>> farPermissionMap = PermClassEntityHelper.getFARPermissionMap("fidm_modulerepository", dmModelId,
                RequestContext.get().getCurrUserId());
        List<Long> far= farPermissionMap.get("1");
        if (CollectionUtils.isNotEmpty(far)) {
            noPermIds.addAll(far);
        }
    }


    /**
     * 点击【保存】按钮，根据当前页签选中的某一行数据，
     * 保存数据到卡片模块绑定表【far_moduleandcard】内
     *
     */
    private void chooseSelectModule() {
        // The cache is set only by the tile handlers, so confirming before choosing a tile shows
        // the completion prompt and saves nothing.
        String contentType = this.getPageCache().get(CONTENTTYPE);
        if (!CONFIRMLIST.contains(contentType)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先完善“发布到首页配置”。", "FarPublishContentPlugin_1", "epm-far-formplugin"));
            return;
        }
        // The model id is read again at confirm time, so it reflects any change made after the
        // tile click; it is 0 when the field is empty.
        DynamicObject dmModel = (DynamicObject) getModel().getValue("dmmodel");
        Long dmModelId = 0L;
        if (Objects.nonNull(dmModel)) {
            dmModelId = dmModel.getLong("id");
        }
        if (MYANALYSIS.equals(contentType)) {
            //我的分析
            returnThematicAnalysisInfo(dmModelId);
        } else if (MODULEANALYSIS.equals(contentType)) {
            //模块库
            returnModuleListInfo(dmModelId);
        }
    }

    /**
     * 监听属性改变事件
     *
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Only changes to the model field re-filter a list.
        String propertyName = e.getProperty().getName();
        if("dmmodel".equals(propertyName)){

            // Only the first change-set entry is read; the new and old values are the model
            // base-data objects.
            DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
            DynamicObject oldValue = (DynamicObject)e.getChangeSet()[0].getOldValue();
            // Reselecting the same model, by primary key, skips the refresh; clearing the field
            // returns early and leaves the current list filter in place.
            if(newValue!=null && oldValue!=null && newValue.getPkValue().equals(oldValue.getPkValue())){
                return;
            }
            if(Objects.isNull(newValue)){
                return;
            }
            String contentType = this.getPageCache().get(CONTENTTYPE);
            if (Objects.isNull(contentType)) {
                return;
            }
            // The primary key is cast to Long, which is the type the filter helpers take.
            Long newDmModelId = (Long) newValue.getPkValue();
            if (MYANALYSIS.equals(contentType)) {
                //我的分析
                setMyAnalysisListFilter(newDmModelId);
            } else if (MODULEANALYSIS.equals(contentType)) {
                //模块库
                setModuleListFilter(newDmModelId);
            }
        }
    }


    /**
     * 保存选择的模块
     * @param dmModeId 模型ID
     */
    private void returnModuleListInfo(Long dmModeId) {
        // Only the first selected row is bound, even when several are selected.
        BillList billList = this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows != null && selectedRows.size() != 0) {
            ListSelectedRow listSelectedRow = selectedRows.get(0);
            Long moduleId= (Long) listSelectedRow.getPrimaryKeyValue();
            // The card id comes from the form's custom parameter; it is used both in the existence
            // query and on the new row.
            Long cardId = (Long) this.getView().getFormShowParameter().getCustomParam(CARD);
            //保存到模块与卡片的绑定实体里
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("far_moduleandcard");
            QFilter cardQFilter = new QFilter(CARD,"=",cardId);
            QFilter moduleFilter = new QFilter(MODULEREPOSITORY,"=",moduleId);
            QFilter[] filters = {cardQFilter,moduleFilter};
            // The existence check on card plus module keeps one binding row per pair; a repeat
            // confirm skips the save but still returns and closes.
            boolean exists = QueryServiceHelper.exists("far_moduleandcard", filters);
            if (!exists) {
                dynamicObject.set(MODULEREPOSITORY,moduleId);
                dynamicObject.set(CARD,cardId);
                dynamicObject.set("creator", RequestContext.get().getCurrUserId());
                dynamicObject.set("createdate", TimeServiceHelper.now());
                // Card type marks the row as a module binding, which tells it apart from analysis
                // bindings in the same entity.
                dynamicObject.set(CARDTYPE,CardType.MODULE.getType());
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            }
            // The parent receives three entries: the module id keyed by the card-type string, the
            // model id under "dmmodel", and the card id under "cardid".
            Map<String,Long> returnMap = Maps.newHashMapWithExpectedSize(1);
            returnMap.put(CardType.MODULE.getType(),moduleId);
            returnMap.put("dmmodel",dmModeId);
            returnMap.put("cardid",cardId);
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        } else {
            getView().showTipNotification(ResManager.loadKDString("请选择需要绑定的组件数据。", "FarPublishContentPlugin_2", "epm-far-formplugin"));
        }
    }


    /**
     * 保存选择的我的分析
     * @param dmModeId 模型ID
     */
    private void returnThematicAnalysisInfo(Long dmModeId) {
        // Same flow as returnModuleListInfo for the my-analysis list; the binding goes in the
        // thematicanalysis field instead of modulerepository.
        BillList billList = this.getView().getControl(MYANALYSISBILLLIST);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows != null && selectedRows.size() != 0) {
            ListSelectedRow listSelectedRow = selectedRows.get(0);
            Long thematicaAnalysisId = (Long) listSelectedRow.getPrimaryKeyValue();
            Long cardId = (Long) this.getView().getFormShowParameter().getCustomParam(CARD);
            //保存到模块与卡片的绑定实体里
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("far_moduleandcard");
            QFilter cardQFilter = new QFilter(CARD, "=", cardId);
            // The existence query matches on the thematicanalysis field, so an analysis and a
            // module with equal ids never collide.
            QFilter moduleFilter = new QFilter(THEMATICANALYSIS, "=", thematicaAnalysisId);
            QFilter[] filters = {cardQFilter, moduleFilter};
            boolean exists = QueryServiceHelper.exists("far_moduleandcard", filters);
            if (!exists) {
                dynamicObject.set(THEMATICANALYSIS, thematicaAnalysisId);
                dynamicObject.set(CARD, cardId);
                dynamicObject.set("creator", RequestContext.get().getCurrUserId());
                dynamicObject.set("createdate", TimeServiceHelper.now());
                dynamicObject.set(CARDTYPE, CardType.THEMATICANALYSIS.getType());
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            }
            Map<String, Long> returnMap = Maps.newHashMapWithExpectedSize(1);
            // The card-type key differs from the module branch, so the parent can tell which kind
            // was chosen from the map key.
            returnMap.put(CardType.THEMATICANALYSIS.getType(), thematicaAnalysisId);
            returnMap.put("dmmodel", dmModeId);
            returnMap.put("cardid",cardId);
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        } else {
            getView().showTipNotification(ResManager.loadKDString("请选择需要绑定的分析数据。", "FarPublishContentPlugin_3", "epm-far-formplugin"));
        }
    }

    /**
     * 应用分类显示内容
     * @param e
     */
    private void setCatalogText(BeforePackageDataEvent e){
        // Runs for each page of BILLLISTAP only, replacing each stored applytype code with its
        // display text before the list renders.
        for(DynamicObject object:e.getPageData()){
            object.set("applytype", ModuleServiceHelper.getDisplayApplyType(object.getString("applytype")));
        }
    }

    /**
     * 操作日志打印
     * @param result
     * @param opName
     * @param selectedRow
     */
    private void writeOpLogComponent(OperationResult result, OperationName opName,ListSelectedRow selectedRow){
        // A null row writes empty strings for number and name, so the log call always receives
        // non-null values.
        String templateNumber = selectedRow != null ? selectedRow.getNumber(): "";
        String templateName = selectedRow != null ? selectedRow.getName() : "";
        super.writeOpLog(OperationCategory.HOME, opName, result, "far_publishcardcontent", templateNumber, templateName);
    }

    private void writeOpLogMyAnalysis(OperationResult result, OperationName opName,ListSelectedRow selectedRow){
        // Same body as writeOpLogComponent, writing under the HOME category for
        // far_publishcardcontent.
        String templateNumber = selectedRow != null ? selectedRow.getNumber(): "";
        String templateName = selectedRow != null ? selectedRow.getName() : "";
        super.writeOpLog(OperationCategory.HOME, opName, result, "far_publishcardcontent", templateNumber, templateName);
    }

    private void writeOpLog(OperationResult result, OperationName opName,ListSelectedRow selectedRow){
        // Same null handling as the two helpers above.
        String templateNumber = selectedRow != null ? selectedRow.getNumber(): "";
        String templateName = selectedRow != null ? selectedRow.getName() : "";
        super.writeOpLog(OperationCategory.HOME, opName, result, "far_publishcardcontent", templateNumber, templateName);
    }

}
