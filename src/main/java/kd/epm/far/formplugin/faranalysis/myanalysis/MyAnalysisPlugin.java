/*
 * Saves the current analysis view, passed in as the "viewdata" custom parameter, as a new
 * far_myanalysis record under a chosen catalog. registerListener wires the catalog and
 * data-permission pickers and the save button. afterCreateNewData fills in the model and builds
 * one default-value control per dimension in viewdata's queryConfig.dimList. beforeF7Select
 * narrows each picker's choices. On save, click runs validateNumber, then builds and saves the
 * record, its publish log and its permission class in one transaction, writes an operation log,
 * and on success returns the new id to the parent form and closes.
 */
package kd.epm.far.formplugin.faranalysis.myanalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.control.Element;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.far.model.ParamData;
import kd.epm.far.common.common.enums.DimTypesEnum;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.GlobalIdUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.common.dynamic.DynamicPage;
import kd.epm.far.formplugin.faranalysis.uitls.AnalysisCommonOperateHelper;
import kd.epm.far.formplugin.faranalysis.uitls.AnalysisPublishLogServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Classname MyAnalysisPlugin
 * @Description 我的分析暂存时
 */
public class MyAnalysisPlugin extends AbstractBaseDMFormPlugin implements DynamicPage, BeforeF7SelectListener {

    private static final String ID = "id";

    /**
     * Key in the permission map from PermClassEntityHelper.getFARPermissionMap whose list holds
     * the ids the current user may not see.
     */
    private static final String FAR_NO_PERM = "1";
    /**
     * 模型
     */
    private static final String MODEL = "model";
    private static final String CATALOG = "catalog";
    /**
     * 数据权限
     */
    private static final String PERMCLASS = "permclass";
    /**
     * 数据权限 基础资料id
     */
    private static final String FIDMMODEL = "fidmmodel";
    /**
     * Button that runs validation and the transactional save in click.
     */
    private static final String BTN_SAVE = "btn_save";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit datasetBasedata = getControl(CATALOG);
        datasetBasedata.addBeforeF7SelectListener(this);
        // Limits the data-permission picker to permission classes of the current model, linked
        // through the fidmmodel field.
        PermClassEntityHelper.setPermClassFilter(getControl(PERMCLASS), getDMModelId(), FIDMMODEL, getBizAppId());
        addClickListeners(BTN_SAVE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long dmModelId = getDmModelId();
        this.getModel().setValue(MODEL, dmModelId);

        // viewdata is a JSON string and must contain a queryConfig object; only its dimList array
        // decides whether default-parameter controls are built.
        String eventArgs = (String) this.getView().getFormShowParameter().getCustomParam("viewdata");
        JSONArray transferDimList = JSON.parseObject(eventArgs).getJSONObject("queryConfig").getJSONArray("dimList");

        // With no dimensions, the default-parameter panel stays hidden, so no empty area is shown.
        if (Objects.nonNull(transferDimList) && transferDimList.size() > 0) {
            List<ParamData> dimList = AnalysisCommonOperateHelper.getDimList(eventArgs);
            // 创建默认值控件并赋值
            AnalysisCommonOperateHelper.createDynamicControl(dimList, this.getView(), this, this.getPageCache());
            // Controls are created before defaults are set, because setDefaultValue writes into
            // fields those controls supply.
            AnalysisCommonOperateHelper.setDefaultValue(dimList, this.getView(), this.getModel(), "");
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] { "defaultparamflex" });
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // 设计器控件
        if (getPage(getView()) != null) {
            // Only keys that match an element sign in the designer page are handled here; any
            // other key is left to the framework.
            Element c = getPage(getView()).findElementBySign(e.getKey());
            if (Objects.nonNull(c)) {
                Long dmModelId = getDmModelId();
                // 动态添加默认参数页面数据（维度成员、PERIOD版本）
                AnalysisCommonOperateHelper.getControl(e, c, dmModelId, this.getView(), this.getModel(), this.getPageCache(), this, this, null);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        // The catalog picker gets model and permission filters; every other picker is treated as a
        // dimension picker.
        if (key.equals(CATALOG)) {
            setCatalogQfilter(beforeF7SelectEvent);
        } else {
            Control scenarioControl = getView().getControl(DimTypesEnum.SCENARIO.getNumber().toLowerCase());
            String dimKey = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
            // A period member can only be picked once a scenario is chosen, but only if the form
            // has a scenario control. For example, opening the period picker with the scenario
            // empty throws "please select a scenario first" and the picker does not open.
            if (DimTypesEnum.PERIOD.getNumber().equalsIgnoreCase(dimKey) && Objects.nonNull(scenarioControl)
                    && this.getModel().getValue(DimTypesEnum.SCENARIO.getNumber().toLowerCase(Locale.ENGLISH)) == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择情景。", "AnalysisSingleF7ServiceHelper_0", "epm-far-formplugin", new Object[0]));
            }
            Long dmModelId = getDmModelId();
            AnalysisCommonOperateHelper.addF7Filter(beforeF7SelectEvent, this.getModel(), this.getPageCache(), this.getView(), dimKey, dmModelId);
        }

    }

    /**
     * Restricts the catalog list to the current model and drops catalogs in the user's
     * no-permission list. The same filter object goes to both the list filter and the tree filter,
     * so the list and the tree agree.
     */
    private void setCatalogQfilter(BeforeF7SelectEvent evt) {
        ListShowParameter fsp = (ListShowParameter) evt.getFormShowParameter();
        QFilter qFilter = new QFilter(MODEL, "=", this.getDmModelId());

        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(1);
        // 排除没有权限的我的分析目录
        Map<String, List<Long>> analysisCatalogMpa = PermClassEntityHelper.getFARPermissionMap("far_myanalysiscatalog", getDmModelId(), getUserId());
        List<Long> list = analysisCatalogMpa.get(FAR_NO_PERM);
        if (CollectionUtils.isNotEmpty(list)) {
            // The not-in clause is chained onto qFilter, which is already held by both filter
            // parameters below.
            qFilter.and(new QFilter(ID, "not in", list));
        }
        qFilters.add(qFilter);

        fsp.getListFilterParameter().getQFilters().add(qFilter);
        fsp.getTreeFilterParameter().setQFilters(qFilters);
    }

    /**
     * The model id custom parameter can arrive as an Integer or a Long; an Integer such as 5
     * becomes 5L. Any other value is cast to Long, so a missing parameter gives null.
     */
    public Long getDmModelId() {
        Long modelId = null;
        Object temp = getFormCustomParam("dmmodelid");
        if (temp instanceof Integer) {
            modelId = Long.valueOf(((Integer) temp).intValue());
        } else {
            modelId = (Long) temp;
        }
        return modelId;
    }


    /**
     * Checks the number field, showing a tip and returning false at the first failure: empty, bad
     * format, or already used in the same model.
     */
    private boolean validateNumber() {
        String number = (String) getModel().getValue("number");
        if (StringUtils.isEmpty(number)) {
            String showMsg = ResManager.loadKDString("“编码” 不能为空。","MyAnalysisPlugin_2", "epm-far-formplugin");
            getView().showTipNotification(showMsg);
            return false;
        }
        // The lookahead only rejects a leading underscore. A leading dot or hyphen and a double
        // dot pass the regex and are caught by the next check, so "a-b.c" passes, while "a..b",
        // ".ab" and "-ab" fail.
        String regEx = "^(?!_)[-a-zA-Z0-9_.]+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(number);
        String showMsg = String.format(ResManager.loadKDString("%s：“编码”不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。","MyAnalysisPlugin_0", "epm-far-formplugin"),number);
        if (!matcher.matches()) {
            getView().showTipNotification(showMsg);
            return false;
        } else if (number.contains("..") || number.startsWith(".") || number.startsWith("-")) {
            getView().showTipNotification(showMsg);
            return false;
        } else {
            Long pkId = null;
            // When the form opens as a bill, its own primary key is left out of the duplicate
            // count, so re-saving the same record does not clash with itself.
            if (this.getView().getFormShowParameter() instanceof BillShowParameter) {
                pkId = (Long) ((BillShowParameter) this.getView().getFormShowParameter()).getPkId();
            }
            Long modelId = ((DynamicObject)getModel().getValue(MODEL)).getLong("id");
            // A null model id is replaced by 0, so the duplicate query still runs.
            QFilter filter = new QFilter("model", "=", Objects.nonNull(modelId) ? modelId : 0);
            filter.and("number", "=", number);
            if (Objects.nonNull(pkId)) {
                filter.and("id", "!=", pkId);
            }

            int count = QueryServiceHelper.queryOne("far_myanalysis", "count(id) num", new QFilter[]{filter}).getInt("num");
            if (count > 0) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：“编码”已存在。","MyAnalysisPlugin_3", "epm-far-formplugin"),number));
                return false;
            } else {
                return true;
            }
        }
    }


    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTN_SAVE.equals(key)) {
            if (!validateNumber()) {
                return;
            }
            boolean isSuccess = false;
            long id = 0;
            // The record, the publish log and the permission class are written in one transaction;
            // any exception marks it for rollback, so none of the three is kept.
            try (TXHandle tx = TX.required()) {
                try {
                    DynamicObject newMyAnalysis = BusinessDataServiceHelper.newDynamicObject("far_myanalysis");

                    newMyAnalysis.set("number", getModel().getValue("number"));
                    newMyAnalysis.set("name", getModel().getValue("name"));
                    newMyAnalysis.set("description", getModel().getValue("description"));
                    newMyAnalysis.set("catalog", getModel().getValue("catalog"));
                    newMyAnalysis.set("viewdata", this.getView().getFormShowParameter().getCustomParam("viewdata"));
                    newMyAnalysis.set("model", getModel().getValue("model"));
                    newMyAnalysis.set("status", getModel().getValue("status"));
                    newMyAnalysis.set("enable", getModel().getValue("enable"));
                    // Each new record gets a freshly generated global id as its masterid.
                    newMyAnalysis.set("masterid", GlobalIdUtil.genGlobalLongId());
                    newMyAnalysis.set("createtime", TimeServiceHelper.now());
                    newMyAnalysis.set("creator", RequestContext.get().getCurrUserId());
                    newMyAnalysis.set("modifier", RequestContext.get().getCurrUserId());
                    newMyAnalysis.set("modifytime", TimeServiceHelper.now());
                    newMyAnalysis.set("permclass", getModel().getValue("permclass"));

                    /* 设置操作记录*/
                    List<DynamicObject> logs = Lists.newArrayListWithExpectedSize(1);
                    Long templateID = (Long) this.getView().getFormShowParameter().getCustomParam("templateID");
                    DynamicObject dy = (DynamicObject) getModel().getValue("catalog");
                    // The log path is the catalog's localized name, or an empty string when no
                    // catalog is chosen.
                    String path =  Objects.nonNull(dy) ? dy.getLocaleString("name").getLocaleValue():"";
                    DynamicObject dylog = AnalysisPublishLogServiceHelper.newAnalysisPublishLog(templateID,
                            getModel().getValue("name").toString(), path, "1");
                    logs.add(dylog);

                    // 执行数据保存
                    SaveServiceHelper.save(new DynamicObject[] {newMyAnalysis});
                    AnalysisPublishLogServiceHelper.batchInsertAnalysisPublishLog(logs);
                    
                    PermClassEntityHelper.saveDiscPermClass(newMyAnalysis, FIDMMODEL, getBizAppId());
                    // The id is read after save, since the save assigns it.
                    id = newMyAnalysis.getLong("id");
                    isSuccess = true;
                    writeOpLog(OperationResult.SUCCESS);
                } catch (Exception e) {
                    isSuccess = false;
                    getView().showErrorNotification(e.getMessage());
                    writeOpLog(OperationResult.FAILURE);
                    tx.markRollback();
                }
            }
            // On failure the form stays open with the error shown, so the user can correct it and
            // save again.
            if (isSuccess) {
                this.returnDataToParent(id);
                this.getView().close();
            }
        }
    }
    
    
    /**
     * Records the publish operation with the source template number and the entered number. Each
     * is an empty string when the template is not found or the number is null.
     */
    private void writeOpLog(OperationResult result) {
        Long templateID = (Long) this.getView().getFormShowParameter().getCustomParam("templateID");
        DynamicObject template = QueryServiceHelper.queryOne("fidm_template", "id,number,name", new QFilter[] {new QFilter("id", "=", templateID)});
        String templateNumber = template != null ? template.getString("number") : "";
        String publishNumber = this.getValue("number") != null ? (String)this.getValue("number") : "";
        Object[] params = new Object[] {templateNumber,publishNumber};
        super.writeOpLog(OperationCategory.ANALYSIS_DESIGN, OperationName.PUBLISH_MYANALYSIS, result, "far_analysisdesign", params);
    }

}
