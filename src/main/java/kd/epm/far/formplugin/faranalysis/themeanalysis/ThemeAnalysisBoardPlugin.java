/*
 * Runs the modal dialog that publishes an analysis view as a theme-analysis board record. When the
 * form is created, it stores the model id and the caller's "viewdata" JSON in the model. It then
 * builds dimension controls from the JSON's queryConfig.dimList, and onGetControl and
 * beforeF7Select serve and filter those controls. Clicking btn_save validates the number and takes
 * the next sequence for the model and theme analysis. It then saves the board and a publish log in
 * one transaction, writes an operation log, and returns the new id to the parent before closing.
 */
package kd.epm.far.formplugin.faranalysis.themeanalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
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
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.enums.DimTypesEnum;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.GlobalIdUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.common.dynamic.DynamicPage;
import kd.epm.far.formplugin.faranalysis.uitls.AnalysisCommonOperateHelper;
import kd.epm.far.formplugin.faranalysis.uitls.AnalysisPublishLogServiceHelper;

public class ThemeAnalysisBoardPlugin extends AbstractBaseDMFormPlugin implements DynamicPage, BeforeF7SelectListener {
    private static final String MODEL = "model";
    private static final String THEMEANALYSIS = "themeanalysis";
    private static final String VIEWDATA = "viewdata";
    private static final String BTN_SAVE = "btn_save";


    /**
     * Collects the ids listed under key "1" of the permission map for far_themeanalysis in this
     * model and user, and returns an "id not in" filter over them, so those theme analyses drop
     * out of the F7 list.
     */
    private static QFilter addNoPermAnalysisPackage(Long modelId, Long userId){
        Set<Long> noPermsDataSet = new HashSet<>(16);
        noPermsDataSet.addAll(PermClassEntityHelper.getDiscPermissionMap("far_themeanalysis",modelId, userId, ApplicationTypeEnum.FAR.getAppnum()).get("1"));
        QFilter qFilter = new QFilter("id","not in",noPermsDataSet);
        return qFilter;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The theme analysis lookup needs this listener so that beforeF7Select can route it to
        // setCatalogQfilter.
        BasedataEdit datasetBasedata = (BasedataEdit) this.getControl(THEMEANALYSIS);
        datasetBasedata.addBeforeF7SelectListener(this);

        addClickListeners(BTN_SAVE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long dmModelId = getDmModelId();
        this.getModel().setValue(MODEL, dmModelId);
        // The raw JSON string is also kept in the model field, and it must parse as an object with
        // a queryConfig member.
        String eventArgs = (String) this.getView().getFormShowParameter().getCustomParam(VIEWDATA);
        this.getModel().setValue(VIEWDATA,eventArgs);
        JSONArray transferDimList = JSON.parseObject(eventArgs).getJSONObject("queryConfig").getJSONArray("dimList");
        // With a missing or empty dimList, no dimension controls are drawn and the default
        // parameter panel is hidden instead.
        if (Objects.nonNull(transferDimList) && transferDimList.size() > 0 ) {
            // 获取维度
            List<ParamData> dimList = AnalysisCommonOperateHelper.getDimList(eventArgs);
            // 绘制维度
            AnalysisCommonOperateHelper.createDynamicControl(dimList, this.getView(), this, this.getPageCache());
            // 设置默认值
            AnalysisCommonOperateHelper.setDefaultValue(dimList, getView(), getModel(), "");
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"defaultparamflex"});
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Controls drawn at runtime have no static definition, so a key that matches an element of
        // the dynamic page is built by the helper, and other keys keep their default handling.
        if (getPage(getView()) != null) {
            Element c = getPage(getView()).findElementBySign(e.getKey());
            if (Objects.nonNull(c)) {
                Long dmModelId = getDmModelId();
                AnalysisCommonOperateHelper.getControl(e, c, dmModelId, this.getView(), this.getModel(), this.getPageCache(), this, this, null);
            }
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        // Only the theme analysis field gets the catalog filter, and every other F7 on this form
        // goes through the dimension branch.
        if(key.equals(THEMEANALYSIS)){
            this.setCatalogQfilter(evt);
        }else {
            Control scenarioControl = getView().getControl(DimTypesEnum.SCENARIO.getNumber().toLowerCase());
            String dimKey = ((BasedataEdit) evt.getSource()).getKey();
            // Opening the period F7 is blocked with a KDBizException while the form has a scenario
            // control that is still empty. If the form has no scenario control, this check is
            // skipped.
            if (DimTypesEnum.PERIOD.getNumber().equalsIgnoreCase(dimKey) && Objects.nonNull(scenarioControl)) {
                if (this.getModel().getValue(DimTypesEnum.SCENARIO.getNumber().toLowerCase(Locale.ENGLISH)) == null) {
                    throw new KDBizException(ResManager.loadKDString("请先选择情景。", "AnalysisSingleF7ServiceHelper_0", "epm-far-formplugin"));
                }
            }
            Long dmModelId = getDmModelId();
            AnalysisCommonOperateHelper.addF7Filter(evt, this.getModel(), this.getPageCache(), this.getView(), dimKey, dmModelId);
        }
    }


    /**
     * 设置主题分析过滤条件
     */
    private void setCatalogQfilter(BeforeF7SelectEvent evt) {
        // The model filter and the permission filter are combined into one filter, which is
        // applied to both the list pane and the tree pane of the picker.
        ListShowParameter fsp = (ListShowParameter)evt.getFormShowParameter();
        fsp.setCaption(ResManager.loadKDString("主题分析列表", "ThemeAnalysisListPlugin_12", "epm-far-formplugin"));
        QFilter qFilter = new QFilter(MODEL,"=",getDmModelId());
        List<QFilter> qFilters = new ArrayList<>();
        qFilter.and(addNoPermAnalysisPackage(getDmModelId(), Long.valueOf(getUserId())));
        qFilters.add(qFilter);

        fsp.getListFilterParameter().getQFilters().add(qFilter);
        fsp.getTreeFilterParameter().setQFilters(qFilters);
    }


    /**
     * The parameter can arrive as an Integer, for example after JSON round-tripping, so it is
     * widened to Long. Any other value is cast directly, and an absent parameter yields null.
     */
    public Long getDmModelId() {
        //dmModelId 可能为 Integer 类型，需转换为 Long
        Long modelId = null;
        Object temp = getFormCustomParam("dmmodelid");
        if (temp instanceof Integer){
            modelId = ((Integer)temp).longValue();
        }else{
            modelId = (Long)temp;
        }
        return modelId;
    }

    /**
     * Checks the rules in order and shows a tip, returning false, at the first rule that fails:
     * empty number, the allowed character set, the leading-dot, leading-dash and double-dot rules,
     * and a duplicate within the same model.
     */
    private boolean validateNumber() {
        String number = (String) this.getModel().getValue("number");
        if (StringUtils.isEmpty(number)) {
            String showMsg = ResManager.loadKDString("“编码” 不能为空。", "ThemeAnalysisBoardPlugin_2",
                    "epm-far-formplugin");
            this.getView().showTipNotification(showMsg);
            return false;
        }
        //编码仅支持半角数字、字母、小数点、下划线、-
        String regEx = "^(?!_)[-a-zA-Z0-9_.]+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(number);
        // The message is built once because the regex check and the extra prefix check below both
        // show it.
        String showMsg = String.format(ResManager.loadKDString(
                "%s：“编码”不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
                "ThemeAnalysisBoardPlugin_0", "epm-far-formplugin"),
                number);
        if (!matcher.matches()) {
            this.getView().showTipNotification(showMsg);
            return false;
        }
        //  “编码”不能有“..”、"."、“-”开头
        if (number.contains("..") || number.startsWith(".") || number.startsWith("-")) {
            this.getView().showTipNotification(showMsg);
            return false;
        }

        Long pkId = null;
        // When the form is opened as a bill for an existing record, its own pk is left out of the
        // duplicate search. ThemeAnalysisHelper opens it with a plain FormShowParameter, so pkId
        // stays null there.
        if (this.getView().getFormShowParameter() instanceof BillShowParameter) {
            BillShowParameter billShowParameter = ((BillShowParameter) this.getView().getFormShowParameter());
            pkId = (Long) billShowParameter.getPkId();
        }

        Long modelId = ((DynamicObject) this.getModel().getValue(MODEL)).getLong("id");
        QFilter filter = new QFilter(MODEL, "=", Objects.nonNull(modelId) ? modelId : 0L);
        filter.and("number", "=", number);
        if (Objects.nonNull(pkId)) {
            filter.and("id", "!=", pkId);
        }
        // Counts boards in the same model that already use this number, other than the current
        // record.
        int count = QueryServiceHelper.queryOne("far_themeanalysisboard",
                "count(id) num", new QFilter[] {filter}).getInt("num");
        if (count > 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：“编码”已存在。",
                    "ThemeAnalysisBoardPlugin_1", "epm-far-formplugin"), number));
            return false;
        }

        return true;
    }


    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if(BTN_SAVE.equals(key)){

            // A failed validation has already shown its tip, so the click simply stops and the
            // dialog stays open.
            if (!validateNumber()) {
                return;
            }

            Long modelId = ((DynamicObject) this.getModel().getValue(MODEL)).getLong("id");
            QFilter filter = new QFilter(MODEL, "=", Objects.nonNull(modelId) ? modelId : 0L);
            DynamicObject themeAnalysis = (DynamicObject) this.getModel().getValue(THEMEANALYSIS);
            filter.and(THEMEANALYSIS,"=",Objects.nonNull(themeAnalysis) ? themeAnalysis.getLong("id") : 0L);
            // Sequence numbering is scoped to the pair of model and theme analysis. For example,
            // if the largest existing sequence is 3, the new board gets 4.
            int sequence = QueryServiceHelper.queryOne("far_themeanalysisboard",
                    "max(sequence) num", new QFilter[] {filter}).getInt("num");

            /*
             *保存我的仪表板
             */
            boolean isSuccess = false;
            long id = 0L;
            // TX.required joins or opens a transaction, and markRollback in the catch undoes both
            // the board save and the log insert together.
            try (TXHandle tx = TX.required()) {
                try {
                    DynamicObject newMyAnalysis = BusinessDataServiceHelper.newDynamicObject("far_themeanalysisboard");
                    newMyAnalysis.set("number", this.getModel().getValue("number"));
                    newMyAnalysis.set("name", this.getModel().getValue("name"));
                    newMyAnalysis.set("description", this.getModel().getValue("description"));
                    newMyAnalysis.set("themeanalysis", this.getModel().getValue("themeanalysis"));
                    // Stores the same viewdata string that afterCreateNewData copied into the
                    // model.
                    newMyAnalysis.set("viewdata",this.getView().getFormShowParameter().getCustomParam("viewdata"));
                    newMyAnalysis.set("model", this.getModel().getValue("model"));
                    newMyAnalysis.set("status", this.getModel().getValue("status"));
                    newMyAnalysis.set("enable", this.getModel().getValue("enable"));
                    // Each published board gets a fresh global id as its masterid.
                    newMyAnalysis.set("masterid", GlobalIdUtil.genGlobalLongId());
                    newMyAnalysis.set("createtime", TimeServiceHelper.now());
                    newMyAnalysis.set("creator", RequestContext.get().getCurrUserId());
                    newMyAnalysis.set("modifier", RequestContext.get().getCurrUserId());
                    newMyAnalysis.set("modifytime", TimeServiceHelper.now());
                    newMyAnalysis.set("sequence", sequence + 1);
                    List<DynamicObject> logs = new ArrayList<DynamicObject>();

                    Long templateID = (Long) this.getView().getFormShowParameter().getCustomParam("templateID");
                    DynamicObject dy = ((DynamicObject) this.getModel().getValue(THEMEANALYSIS));
                    // The theme analysis's localized name becomes the log path, or an empty string
                    // when none is selected.
                    String path = Objects.nonNull(dy) ? dy.getLocaleString("name").getLocaleValue() : "";
                    DynamicObject dylog = AnalysisPublishLogServiceHelper.newAnalysisPublishLog(templateID, this.getModel().getValue("name").toString(), path, "2");
                    logs.add(dylog);

                    // The board is saved before the log batch insert, and its id is read back
                    // afterwards.
                    SaveServiceHelper.save(new DynamicObject[] { newMyAnalysis });
                    AnalysisPublishLogServiceHelper.batchInsertAnalysisPublishLog(logs);

                    id = newMyAnalysis.getLong("id");
                    isSuccess = true;
                    // The success operation log is written inside the try, so if it throws, the
                    // catch records a failure log and rolls back.
                    writeOpLog(OperationResult.SUCCESS);
                } catch (Exception e) {
                    isSuccess = false;
                    writeOpLog(OperationResult.FAILURE);
                    // The error is only shown, and isSuccess stays false, so the dialog remains
                    // open for another attempt.
                    this.getView().showErrorNotification(e.getMessage());
                    tx.markRollback();
                }
            }
            // The parent receives the new board id through its close callback, and only then is
            // this dialog closed.
            if(isSuccess){
                this.returnDataToParent(id);
                this.getView().close();
            }

        }
    }


    /**
     * Logs the template number, looked up by templateID in fidm_tmplcatalog and empty if not
     * found, together with the board number, which is empty if unset.
     */
    private void writeOpLog(OperationResult result){
        Long templateID = (Long) this.getView().getFormShowParameter().getCustomParam("templateID");
        DynamicObject template = QueryServiceHelper.queryOne("fidm_tmplcatalog", "id,number,name", new QFilter[] { new QFilter("id", "=", templateID)});
        String templateNumber = template != null ? template.getString("number") : "";
        String publishNumber = getValue("number") == null? "" : (String)getValue("number");
        Object[] params = {templateNumber, publishNumber};
        super.writeOpLog(OperationCategory.ANALYSIS_DESIGN, OperationName.PUBLISH_THEMEANALYSIS, result,
                "far_analysisdesign", params);
    }

}
