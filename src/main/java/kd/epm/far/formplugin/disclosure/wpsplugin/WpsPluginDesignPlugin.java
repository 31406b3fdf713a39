/*
 * Lets a user edit the format of a disclosure template chapter in the WPS plugin editor, which is
 * a custom control fed through SendToVue. dataInit loads the chapter's editor payload, shows any
 * server tips, pushes the payload to the control, and then records the chapter's document id in
 * the page cache. A chapter stored as WEBOFFICE or WPS is never overwritten in place. evSave asks
 * for confirmation, confirmCallBack then opens a copy window through saveTemplate, and
 * closedCallBack's "fidm_data_copy" branch stamps the copy as WPSPLUGIN and opens it. Previews run
 * as a dispatched task whose result comes back through closedCallBack as a document URL that is
 * sent to the control.
 */
package kd.epm.far.formplugin.disclosure.wpsplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.DisclosureCopyEnum;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.common.other.GeneralCopyHepler;
import kd.epm.far.business.common.other.dto.CopyFormParam;
import kd.epm.far.business.common.other.dto.CopyFormResult;
import kd.epm.far.business.fidm.base.DisclosureConstants;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.base.DisclosureVueHelper;
import kd.epm.far.business.fidm.chapter.DisclosureChapterHelper;
import kd.epm.far.business.fidm.design.DisclosureDesignHelper;
import kd.epm.far.business.fidm.design.DisclosurePageJumpHelper;
import kd.epm.far.business.fidm.design.dto.ChapterPreviewResult;
import kd.epm.far.business.fidm.design.dto.DesignFormInput;
import kd.epm.far.business.fidm.task.DisclosureTaskHepler;
import kd.epm.far.business.fidm.task.dto.PreviewTaskInput;
import kd.epm.far.business.fidm.task.dto.PreviewTaskResult;
import kd.epm.far.business.fidm.template.DisclosureTemplateHelper;
import kd.epm.far.business.fidm.wpsplugin.WpsPluginServiceHelper;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.disclosure.base.AbstractDesignPlugin;

/**
 * 编辑格式
 * 
 *
 */
public class WpsPluginDesignPlugin extends AbstractDesignPlugin {

    /**
     * Page cache key for a JSON map from chapter id (as a string) to document id. The map grows as
     * the user visits chapters in the same page.
     */
    protected static final String KEY_CHAPTERDOCMAP = "KEY_CHAPTERDOCMAP";

    /**
     * Callback id that links the save-as confirmation raised in evSave to its handling in
     * confirmCallBack.
     */
    protected static final String CALLBACKID_SAVETEPLATE_CLOSE = "callbackid_saveteplate_close";

    @Override
    protected OpenWordEnum getWordView() {
        return OpenWordEnum.WPSPLUGIN;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // The superclass handler runs first, so this switch only adds the WPS-specific outcomes
        // for each action id.
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        switch (actionId) {
            case "fidm_report_preview":
                if (returnData != null) {
                    // The preview window returns a serialized string that is turned back into a
                    // PreviewTaskInput before the preview task is dispatched; a null result stops
                    // handling quietly.
                    PreviewTaskInput previewTaskParam = (PreviewTaskInput) deSerializedBytes((String) returnData);
                    if (previewTaskParam == null) {
                        return;
                    }
                    DisclosureTaskHepler.previewDispatch(this, getView(), previewTaskParam);
                }
                break;
            case "task_preview_close_back":
                PreviewTaskResult taskResult = DisclosureTaskHepler.getPreviewCallBackData(returnData);

                if (taskResult == null) {
                    return;
                }
                // A failed task shows its message and leaves the switch. Later null checks return
                // silently without any notification.
                if (!taskResult.success) {
                    getView().showTipNotification(taskResult.message);
                    break;
                }
                ChapterPreviewResult previewResult = taskResult.getResult();
                if (previewResult == null) {
                    return;
                }
                String docUrl = previewResult.getPreviewUrl();
                if (StringUtils.isEmpty(docUrl)) {
                    return;
                }

                String url = "";
                // A temporary file only needs a token added to its URL. Otherwise the document is
                // uploaded as a temp file named after the selected chapter, and an empty title is
                // used when the chapter cannot be loaded.
                if (previewResult.getTempFile()) {
                    url = DisclosureFileHelper.addToken(docUrl);
                } else {
                    String title = "";
                    DynamicObject chapter = DisclosureChapterHelper.getChapter(getSelectChapterId(), false);
                    if (chapter != null) {
                        title = chapter.getString("name");
                    }
                    String fileName = DisclosureFileHelper.getRandFileName(title, null, true);
                    url = DisclosureFileHelper.uploadTempFile(docUrl, DisclosureFileHelper.getUrlPrefix(), fileName,
                            true);
                }

                // The final URL is wrapped as a DATA_OPENDOC payload, so the editor control opens
                // the previewed document.
                JSONObject data = new JSONObject();
                data.put("url", url);
                Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_OPENDOC,
                        data, "");
                SendToVue(result);
                break;
            case "fidm_data_copy":
                if (returnData != null) {
                    // The copy form returns a JSON CopyFormResult. The new template's save type is
                    // set to WPSPLUGIN before it is opened for web editing, so the next save of
                    // that copy skips the save-as prompt.
                    CopyFormResult copyFormResult = JSON.parseObject((String) returnData, CopyFormResult.class);
                    if (copyFormResult == null) {
                        return;
                    }
                    DisclosureTemplateHelper.updateTempateSaveWordType(copyFormResult.getNewId(),
                            OpenWordEnum.WPSPLUGIN);
                    getView().showSuccessNotification(
                            ResManager.loadKDString("保存成功。", "WpsDesignPlugin_2", "epm-far-formplugin", new Object[0]));
                    DisclosurePageJumpHelper.showTemplateEditByWeb(getView(), getDmModelId(), copyFormResult.getNewId());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        MessageBoxResult msResult = evt.getResult();
        // Only a Yes on the save-as prompt copies the template; No leaves the chapter unsaved.
        switch (key) {
            case CALLBACKID_SAVETEPLATE_CLOSE:
                if (msResult == MessageBoxResult.Yes) {
                    saveTemplate();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void dataInit(Long chapterId) {
        // result stays null when loading fails, so the error payload is sent and
        // cacheChapterDocMap below records nothing.
        JSONObject result = null;
        try {
            DesignFormInput input = getDesignFormInput();
            // 章节权限
            Map<Long, String> chapterPermMap = input == null ? new LinkedHashMap<>(10) : input.getChapterPermMap();
            List<String> strTips = new ArrayList<>(2);
            /**
             * 返回对应章节数据
             * */
            result = WpsPluginServiceHelper.dataInit(getDmModelId(), chapterId, false, strTips, chapterPermMap);
            // 显示服务端返回的提示信息
            strTips.forEach(m -> getView().showTipNotification(m));
            SendToVue(result);

        } catch (Exception ex) {
            SendToVue(DisclosureDesignHelper.dataError(ex));
        }

        cacheChapterDocMap(result);
    }

    /**
     * Merges into the cached map rather than replacing it, keyed by the currently selected
     * chapter. For example, a cached {"10":"a"} plus chapter 11 with docId "b" becomes
     * {"10":"a","11":"b"}. A result without pageConfig changes nothing.
     */
    private void cacheChapterDocMap(JSONObject result) {
        if (result != null && result.getJSONObject("pageConfig") != null) {
            Map<String, String> chapterDocMap = new HashMap<>(2);
            if (getPageCache().get(KEY_CHAPTERDOCMAP) != null) {
                chapterDocMap = SerializationUtils.fromJsonString(getPageCache().get(KEY_CHAPTERDOCMAP), Map.class);
            }

            chapterDocMap.put(getSelectChapterId().toString(), result.getJSONObject("pageConfig").getString("docId"));
            getPageCache().put(KEY_CHAPTERDOCMAP, SerializationUtils.toJsonString(chapterDocMap));
        }
    }

    @Override
    protected void evSave(String eventArgs) {

        // The chapter id comes from pageConfig.id in the editor's save event and defaults to 0
        // when absent. Any id failing isvalidLong stops the save with a tip.
        Long chaperId = DisclosureJsonHelper.getValue(DisclosureJsonHelper.convert(eventArgs), "pageConfig", "id", 0L);
        if (!LongUtil.isvalidLong(chaperId)) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择章节后再保存。", "AbstractDesignPlugin_25", "epm-far-formplugin", new Object[0]));
            return;
        }
        DynamicObject chapter = DisclosureChapterHelper.getChapter(chaperId);
        String savewordtype = chapter.getString("savewordtype");
        OpenWordEnum curOpenWordEnum = OpenWordEnum.getByType(savewordtype);
        // A chapter last saved with WEBOFFICE or WPS is not overwritten. The user is asked to save
        // a copy in this editor's format, and the answer arrives in confirmCallBack.
        if (OpenWordEnum.WEBOFFICE == curOpenWordEnum || OpenWordEnum.WPS == curOpenWordEnum) {
            String msg = String.format(ResManager.loadKDString("模板编辑方式原为[%1s],请确认是否用[%2s]进行另存？", "AbstractDesignPlugin_24",
                    "epm-far-formplugin", new Object[0]), curOpenWordEnum.getName(), OpenWordEnum.WPSPLUGIN.getName());
            getView().showConfirm(msg, MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(CALLBACKID_SAVETEPLATE_CLOSE, this));
        } else if (WpsPluginServiceHelper.saveTemplateChapter(getDmModelId(), chaperId, eventArgs)) {
            getView().showSuccessNotification(
                    ResManager.loadKDString("保存成功。", "WpsDesignPlugin_2", "epm-far-formplugin", new Object[0]));
        }
    }

    @Override
    protected void isDocChanged() {
        // Asks the editor control whether the selected chapter's document has changed. The answer
        // comes back as an event handled by evDocumentChanged.
        JSONObject data = new JSONObject(2);
        data.fluentPut("id", getSelectChapterId());
        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_DOCUMENT_CHANGED,
                data, "");
        SendToVue(result);
    }

    @Override
    protected void evDocumentChanged(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        // The editor's reply carries the changed flag in its "data" field, which is handed to the
        // base class via isDocChangedResult.
        boolean isChanged = jsonObject.getBoolean("data");
        isDocChangedResult(isChanged);
    }

    @Override
    protected void previewOper() {
        previewOper(true);
    }

    private void saveTemplate() {
        // An invalid template id ends the call without a message.
        Long templateId = getTemplateId();
        if (!LongUtil.isvalidLong(templateId)) {
            return;
        }
        DynamicObject template = DisclosureTemplateHelper.getTemplate(templateId);
        String title = ResManager.loadKDString("报告模板复制", "DiscTemplateListPlugin_32", "epm-far-formplugin",
                new Object[0]);
        CopyFormParam formParam = new CopyFormParam();
        formParam.setDmModelId(getDmModelId());
        formParam.setType(DisclosureCopyEnum.Template.getType());
        formParam.setSoucreId(templateId);
        // The copy's default number and name get a "web" suffix, so template "T01" is offered as
        // "T01web". The copy's outcome returns through closedCallBack as "fidm_data_copy".
        formParam.setInitNumber(template.getString("number").concat("web"));
        formParam.setInitName(template.getString("name").concat("web"));
        GeneralCopyHepler.openWindow(getView(), this, title, formParam);
    }

}
