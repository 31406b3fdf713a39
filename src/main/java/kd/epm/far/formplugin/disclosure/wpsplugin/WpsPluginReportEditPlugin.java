/*
 * Edits a disclosure report chapter in the WPS plugin editor, with every request to the editor
 * sent as a props payload to its control. dataInit loads either a chosen chapter or the report's
 * default view. saveDoc checks the chapter and its permissions before asking the editor to save,
 * and evSave persists what the editor sends back. Module data refresh is a three-step round trip.
 * resetDataOper asks the editor for the chapter's content, and evModuleDataReset dispatches a
 * reset task built from that content. resetDataResultSuccess then pushes the task's result back
 * into the editor.
 */
package kd.epm.far.formplugin.disclosure.wpsplugin;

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
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.fidm.base.DisclosureConstants;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.base.DisclosureVueHelper;
import kd.epm.far.business.fidm.chapter.DisclosureChapterHelper;
import kd.epm.far.business.fidm.design.DisclosureDesignHelper;
import kd.epm.far.business.fidm.report.DisclosureReportHelper;
import kd.epm.far.business.fidm.report.ReportModuleResetService;
import kd.epm.far.business.fidm.report.dto.ModuleResetInput;
import kd.epm.far.business.fidm.report.dto.ReportEditFormInput;
import kd.epm.far.business.fidm.task.DisclosureTaskHepler;
import kd.epm.far.business.fidm.task.dto.ModuleResetTaskInput;
import kd.epm.far.business.fidm.task.dto.ModuleResetTaskResult;
import kd.epm.far.business.fidm.wpsplugin.WpsModuleResetHelper;
import kd.epm.far.business.fidm.wpsplugin.WpsPluginServiceHelper;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.dynamic.MainPage;
import kd.epm.far.formplugin.disclosure.base.AbstractReportEidtPlugin;

/**
 * 报告编辑插件
 * 
 *
 */
public class WpsPluginReportEditPlugin extends AbstractReportEidtPlugin
        implements UploadListener, BeforeF7SelectListener, MainPage {
    /**
     * Toolbar whose item clicks are registered alongside the superclass listeners.
     */
    protected static final String CTL_TOOLBAR_AP = "toolbarap";

    /**
     * 定制不同的编辑控件
     * 
     * @return
     */
    @Override
    protected OpenWordEnum getWordView() {
        return OpenWordEnum.WPSPLUGIN;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(CTL_TOOLBAR_AP);
    }

    @Override
    protected void evSave(String eventArgs) {
        /**报告的保存任务**/
        if (WpsPluginServiceHelper.saveReportChapter(getReportId(), getSelectChapterId(), eventArgs)) {
            getView().showSuccessNotification(
                    ResManager.loadKDString("保存成功。", "AbstractReportPlugin_21", "epm-far-formplugin", new Object[0]));
        }
    }

    @Override
    protected void evDocumentChanged(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        boolean isChanged = jsonObject.getBoolean("data");
        isDocChangedResult(isChanged);

    }

    /**
     * 将初始化数据传入编辑控件
     */
    @Override
    protected void dataInit(Long newChapterId) {
        JSONObject result = null;
        try {
            ReportEditFormInput input = getEditFormInput();
            // With no form input, an empty permission map is passed. Tips collected by the service
            // are shown after the call returns.
            Map<Long, String> chapterPermMap = input == null ? new LinkedHashMap<>(10) : input.getChapterPermMap();
            List<String> strTips = new ArrayList<>(2);
            // A valid new chapter id uses the chapter-specific load; otherwise the report-level
            // load picks the content.
            if (LongUtil.isvalidLong(newChapterId)) {
                // 指定了章节时按该章节获取数据
                result = WpsPluginServiceHelper.dataReportEdit(getDmModelId(), getReportId(), newChapterId, strTips,
                        chapterPermMap, true);
            } else {
                result = WpsPluginServiceHelper.dataReportEdit(getDmModelId(), getReportId(), strTips, chapterPermMap);
            }
            strTips.forEach(m -> getView().showTipNotification(m));
            SendToVue(result);

        } catch (Exception ex) {
            SendToVue(DisclosureDesignHelper.dataError(ex));
        }
    }

    @Override
    protected void isDocChanged() {
        JSONObject data = new JSONObject(2);
        data.fluentPut("id", getSelectChapterId());
        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_DOCUMENT_CHANGED,
                data, "");
        SendToVue(result);
    }

    @Override
    protected void resetDataOper() {
        // Asks the editor for the selected chapter's content for a module reset. The reply comes
        // back through evModuleDataReset.
        JSONObject data = new JSONObject(2);
        data.fluentPut("id", getSelectChapterId());
        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_MODULEDATARESET,
                data, "");
        SendToVue(result);
    }

    /*
     * 执行模块数据刷新：收集有效模块后派发模块刷新任务
     */
    @Override
    protected void evModuleDataReset(String eventArgs) {
        // Empty event data, or a selected chapter that cannot be loaded, ends the refresh without
        // dispatching anything.
        if (StringUtils.isEmpty(eventArgs)) {
            return;
        }
        Long selectChapterId = getSelectChapterId();
        DynamicObject chapter = DisclosureChapterHelper.getChapter(selectChapterId, false);
        if (chapter == null) {
            return;
        }
        DynamicObject report = DisclosureReportHelper.getReport(getReportId());
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        // The output file name is randomized from report and chapter names, for example
        // "Annual_Notes" from report "Annual" and chapter "Notes".
        String fileName = DisclosureFileHelper.getRandFileName(report.getString("name") + "_" + chapter.getString("name"),
                "", false);

        /**报告的模块刷新就是在这里处理的**/
        String saveUploadUrl = DisclosureJsonHelper.getValue(jsonObject, "pageConfig", "saveUploadUrl", "");
        // Without a saveUploadUrl in pageConfig, no task is dispatched.
        if (!StringUtils.isEmpty(saveUploadUrl)) {
            // isResetDataALL decides whether every module or only part of them is taken from the
            // editor's content.
            List<JSONObject> itemList = ReportModuleResetService.getValidItems(jsonObject, isResetDataALL());
            List<DimensionInfo> dimDefaultMembers = DisclosureReportHelper.getDimList(getDmModelId(), getReportId());

            ModuleResetInput input = new ModuleResetInput();
            input.setDmModelId(getDmModelId());
            input.setReportId(getReportId());
            input.setChapterId(selectChapterId);
            input.setDimensionInfos(dimDefaultMembers);
            input.setModuleList(itemList);
            // The report creator's name is recorded as the modifier. The current document at
            // saveUploadUrl is the source of the rewritten word file.
            input.setModifyName(report.getString("creator.name"));
            input.setResetWord(true);
            input.setFileName(fileName);
            input.setSourceUrl(saveUploadUrl);
            input.setUrlPrefix(DisclosureFileHelper.getUrlPrefix());
            ModuleResetTaskInput taskInput = new ModuleResetTaskInput();
            taskInput.setInput(input);
            DisclosureTaskHepler.moduleResetDispatch(this, getView(), taskInput);
        }

    }

    @Override
    protected void resetDataResultSuccess(ModuleResetTaskResult taskResult) {
        try {
            // The finished task's result is converted into an editor payload; conversion errors
            // are sent as an error payload.
            JSONObject result = WpsModuleResetHelper.moduleResetReturn(taskResult.getResult());
            SendToVue(result);

        } catch (Exception ex) {
            SendToVue(DisclosureDesignHelper.dataError(ex));
        }

    }

    @Override
    public boolean saveDoc() {
        // Returns false at the first failed check. True only means the save request was sent to
        // the editor, not that the document was stored.
        if(!checkSelectReportChapter()) {
            return false;
        }

        Long chapterId = getSelectChapterId();
        // The chapter is reloaded from fidm_chapter so that a blank name blocks saving.
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");

        if (StringUtils.isBlank(chapter.getString("name"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("文件名不能为空。", "AbstractReportPlugin_23", "epm-far-formplugin", new Object[0]));
            return false;
        }

        String msg = this.checkAnalysisTemplatePerm();
        if (!StringUtils.isEmpty(msg)) {
            getView().showTipNotification(msg);
	        return false;
        }
        
        // 通知编辑控件保存文档
        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_SAVE);
        SendToVue(result);
        
        return true;
    }

}
