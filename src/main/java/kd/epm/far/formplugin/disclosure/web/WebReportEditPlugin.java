/*
 * Edits a generated report's chapters in the web editor. dataInit loads either one chapter or the
 * whole report into the Vue control, and the front end replies through evSave, evDocumentChanged
 * and evModuleDataReset. For a module data reset, resetDataOper sends a reset request for the
 * selected chapter. evModuleDataReset then reads the returned page HTML, picks the modules to
 * refresh and dispatches a background task, and resetDataResultSuccess sends the rebuilt modules
 * back. saveDoc validates the chapter and permissions before sending a save request to the front
 * end.
 */
package kd.epm.far.formplugin.disclosure.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.fidm.base.DisclosureConstants;
import kd.epm.far.business.fidm.base.DisclosureLogHelper;
import kd.epm.far.business.fidm.base.DisclosureVueHelper;
import kd.epm.far.business.fidm.chapter.DisclosureChapterHelper;
import kd.epm.far.business.fidm.design.DisclosureDesignHelper;
import kd.epm.far.business.fidm.html.dto.HtmlNode;
import kd.epm.far.business.fidm.report.DisclosureReportHelper;
import kd.epm.far.business.fidm.report.dto.ModuleResetInput;
import kd.epm.far.business.fidm.report.dto.ReportEditFormInput;
import kd.epm.far.business.fidm.task.DisclosureTaskHepler;
import kd.epm.far.business.fidm.task.dto.ModuleResetTaskInput;
import kd.epm.far.business.fidm.task.dto.ModuleResetTaskResult;
import kd.epm.far.business.fidm.web.WebModuleResetHelper;
import kd.epm.far.business.fidm.web.WebServiceHelper;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.dynamic.MainPage;
import kd.epm.far.formplugin.disclosure.base.AbstractReportEidtPlugin;

public class WebReportEditPlugin extends AbstractReportEidtPlugin implements UploadListener, BeforeF7SelectListener, MainPage {

    protected final static String CTL_TOOLBAR_AP = "toolbarap";



    @Override
    protected OpenWordEnum getWordView() {
        return OpenWordEnum.WEB;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Adds item-click listening on the toolbarap toolbar on top of the base registrations.
        this.addItemClickListeners(CTL_TOOLBAR_AP);

    }

    @Override
    protected void evSave(String eventArgs) {

        // Saves the raw payload into the selected report chapter with no edit-mode check, unlike
        // the template designer; a false return shows nothing.
        if (WebServiceHelper.saveReportChapter(getReportId(), this.getSelectChapterId(), eventArgs)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractReportPlugin_21", "epm-far-formplugin"));
        }
    }
    @Override
    protected void evDocumentChanged(String eventArgs) {

        JSONObject jsonObject = JSON.parseObject(eventArgs);
        boolean isChanged = jsonObject.getBoolean("data");
        this.isDocChangedResult(isChanged);
    }

    @Override
    protected void dataInit(Long newChapterId) {

        JSONObject result = null;
        try {

            ReportEditFormInput input = this.getEditFormInput();
            // An absent edit form input falls back to an empty permission map.
            Map<Long, String> chapterPermMap = input == null ? new LinkedHashMap<>(10) : input.getChapterPermMap();

            List<String> strTips = new ArrayList<>(2);
            // With a valid chapter id, only that chapter is loaded and its warnings are collected.
            // Otherwise the whole report is loaded, strTips stays empty, and no tips are shown.
            if(LongUtil.isvalidLong(newChapterId)) {
                result = WebServiceHelper.dataReportEdit(getDmModelId(),
                        getReportId(), newChapterId, strTips, chapterPermMap, true);
            } else {
                result = WebServiceHelper.dataReportEdit(getDmModelId(),
                        getReportId(),chapterPermMap);

            }

            strTips.forEach(m->{
                this.getView().showTipNotification(m);
            });

            this.SendToVue(result);
        } catch (Exception ex) {
            // Any failure is sent to the front end as an error payload instead of propagating.
            this.SendToVue(DisclosureDesignHelper.dataError(ex));
        }
    }

    @Override
    protected void isDocChanged() {

        JSONObject data = new JSONObject(2);
        data.fluentPut("id", this.getSelectChapterId());
        Object result= DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_DOCUMENT_CHANGED,data,"");
        this.SendToVue(result);
    }

    @Override
    protected void resetDataOper() {
        JSONObject data = new JSONObject(2);
        data.fluentPut("id", this.getSelectChapterId());

        // evModuleDataReset expects the front end's reply to carry a pageConfig holding html,
        // headHtml and footHtml.
        Object result= DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_MODULEDATARESET,data,"");
        this.SendToVue(result);
    }

    @Override
    protected void evModuleDataReset(String eventArgs) {

        // An empty reply, or a selected chapter that cannot be loaded, ends the reset without a
        // message.
        if (StringUtils.isEmpty(eventArgs)) {
            return;
        }

        Long selectChapterId = this.getSelectChapterId();
        DynamicObject chapter = DisclosureChapterHelper.getChapter(selectChapterId, false);
        if (chapter == null) {
            return;
        }

        DynamicObject report = DisclosureReportHelper.getReport(this.getReportId());
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(getDmModelId());
        ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();

        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject pageConfig = jsonObject.getJSONObject("pageConfig");
        // Body, header and footer HTML are kept together in one node, which is used for the check
        // and passed on to the task.
        HtmlNode htmlNode = new HtmlNode(pageConfig.getString("html"),
                pageConfig.getString("headHtml"),
                pageConfig.getString("footHtml"));

        // check receives the isResetDataALL flag and returns the modules to refresh; an empty list
        // means no task is dispatched and no log entry is written.
        List<JSONObject> itemList = WebModuleResetHelper.check(getDmModelId(), getReportId(), selectChapterId, htmlNode, jsonObject, isResetDataALL());

        if (itemList.size() > 0) {
            List<DimensionInfo> dimDefaultMembers = DisclosureReportHelper.getDimList(getDmModelId(), getReportId());
            ModuleResetInput input = new ModuleResetInput();
            input.setDmModelId(getDmModelId());
            input.setReportId(getReportId());
            input.setChapterId(selectChapterId);
            input.setDimensionInfos(dimDefaultMembers);
            input.setModuleList(itemList);
            // The report creator's name is recorded as the modifier.
            input.setModifyName(report.getString("creator.name"));
            input.setResetWord(false);
            input.setHtmlNode(htmlNode);

            ModuleResetTaskInput taskInput = new ModuleResetTaskInput();
            taskInput.setInput(input);

            // The task result type matches resetDataResultSuccess, which turns a successful result
            // into a Vue payload.
            DisclosureTaskHepler.moduleResetDispatch(this, this.getView(), taskInput);

            // The log entry is written right after dispatch with a SUCCESS result; its operation
            // name is DATA_UPDATA when isResetDataALL is true and DATA_FAILUPDATA otherwise.
            DisclosureLogHelper.writeReportChapter(OperationResult.SUCCESS, isResetDataALL() ? OperationName.DATA_UPDATA : OperationName.DATA_FAILUPDATA, modelInfo, report, chapter);
        }
    }

    @Override
    protected void resetDataResultSuccess(ModuleResetTaskResult taskResult) {

        try {
            // If converting the task result fails, the error is sent to the front end as an error
            // payload.
            JSONObject result = WebModuleResetHelper.moduleResetReturn(taskResult.getResult());
            this.SendToVue(result);
        } catch (Exception ex) {
            this.SendToVue(DisclosureDesignHelper.dataError(ex));
        }

    }

    @Override
    public boolean saveDoc() {
        // Checks run in order and the first failure returns false with a message: a report chapter
        // must be selected, its name must be non-blank, and checkAnalysisTemplatePerm must return
        // no message.
        if (!this.checkSelectReportChapter()) {
            return false;
        }
        Long chapterId=this.getSelectChapterId();
        DynamicObject chapter= BusinessDataServiceHelper.loadSingle(chapterId,"fidm_chapter");
        if (StringUtils.isBlank(chapter.getString("name"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("文件名不能为空。", "AbstractReportPlugin_23", "epm-far-formplugin"));
            return false;
        }

        String msg = this.checkAnalysisTemplatePerm();
        if (!StringUtils.isEmpty(msg)) {
            this.getView().showTipNotification(msg);
            return false;
        }

        // Returns true once the DATA_SAVE request is sent; this method writes no chapter content
        // itself.
        this.SendToVue(DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_SAVE));
        return true;
    }
}
