/*
 * Drives the web-mode template design page. It loads a chapter into the Vue control, saves edits
 * back, and routes callbacks from the preview and copy child forms. Data and change queries go to
 * the front end through SendToVue, and the front end answers through evSave and evDocumentChanged.
 * A chapter whose stored edit mode is WEBOFFICE or WPS is never overwritten in place. Instead, a
 * Yes on a confirmation calls saveTemplate, which opens a copy form, and a copy result received
 * under fidm_data_copy is marked as saved in WEB mode and opened in the web template editor.
 */
package kd.epm.far.formplugin.disclosure.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.epm.far.business.common.enums.DisclosureCopyEnum;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.common.other.GeneralCopyHepler;
import kd.epm.far.business.common.other.dto.CopyFormParam;
import kd.epm.far.business.common.other.dto.CopyFormResult;
import kd.epm.far.business.fidm.base.DisclosureConstants;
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
import kd.epm.far.business.fidm.web.WebServiceHelper;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.disclosure.base.AbstractDesignPlugin;

public class WebDesignPlugin extends AbstractDesignPlugin {


    /**
     * Callback id shared by the confirmation box raised in evSave and the branch in
     * confirmCallBack that starts the copy on Yes.
     */
    protected final static String CALLBACKID_SAVETEPLATE_CLOSE = "callbackid_saveteplate_close";

    @Override
    protected OpenWordEnum getWordView() {
        // Reports WEB as this page's edit mode; evSave compares a chapter's stored mode with
        // WEBOFFICE and WPS and offers a WEB copy for those.
        return OpenWordEnum.WEB;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // The base class handles the event first; this switch only adds the web-specific action
        // ids, and any other id is ignored here.
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        switch (actionId) {
            case "fidm_report_preview":
                if (returnData != null) {
                    // The preview form returns its task input as a serialized string; if it
                    // decodes to null, no preview task is dispatched.
                    PreviewTaskInput previewTaskParam = (PreviewTaskInput) deSerializedBytes((String) returnData);
                    if (previewTaskParam == null) {
                        return;
                    }
                    DisclosureTaskHepler.previewDispatch(this, this.getView(), previewTaskParam);
                }
                break;
            case "task_preview_close_back":
                // A null outcome or a missing result ends quietly, a failed task only shows its
                // message, and a successful one opens the preview by URL for the current app and
                // model.
                PreviewTaskResult taskResult = DisclosureTaskHepler.getPreviewCallBackData(returnData);
                if (taskResult == null) {
                    return;
                }
                if (!taskResult.success) {
                    this.getView().showTipNotification(taskResult.message);
                    break;
                }
                ChapterPreviewResult previewResult = taskResult.getResult();
                if (previewResult == null) {
                    return;
                }
                WebServiceHelper.previewByUrl(this.getView(), getBizAppId(), getDmModelId(), previewResult);
                break;
            case "fidm_data_copy":
                if (returnData != null) {
                    // The copy form returns JSON. The new template's save type is set to WEB
                    // before the success tip is shown and the web template editor is opened on the
                    // new id.
                    CopyFormResult copyFormResult = JSON.parseObject((String) returnData, CopyFormResult.class);
                    if (copyFormResult == null) {
                        return;
                    }
                    DisclosureTemplateHelper.updateTempateSaveWordType(copyFormResult.getNewId(), OpenWordEnum.WEB);
                    this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "DiscTemplateListPlugin_13", "epm-far-formplugin"));
                    DisclosurePageJumpHelper.showTemplateEditByWeb(this.getView(), getDmModelId(), copyFormResult.getNewId());
                }
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        MessageBoxResult msResult = evt.getResult();
        // Only a Yes on the save-template confirmation acts; a No, or any other callback id, does
        // nothing beyond the base handling.
        switch (key)
        {
            case CALLBACKID_SAVETEPLATE_CLOSE: {
                if (msResult == MessageBoxResult.Yes) {
                    saveTemplate();
                }
            }
            default: {
            }
        }
    }

    @Override
    protected void dataInit(Long chapterId) {
        JSONObject result = null;
        try {
            DesignFormInput input = this.getDesignFormInput();
            // Without a design form input, an empty permission map is passed, so loading still
            // runs with no chapter permissions supplied.
            Map<Long, String> chapterPermMap = input == null ? new LinkedHashMap<>(10) : input.getChapterPermMap();

            List<String> strTips = new ArrayList<>(2);
            // The helper collects warnings into strTips while it builds the payload; each warning
            // is shown as a tip before the payload is sent.
            result = WebServiceHelper.dataInit(getDmModelId(), chapterId, false,strTips,chapterPermMap);
            strTips.forEach(m->{
                this.getView().showTipNotification(m);
            });

            this.SendToVue(result);
        } catch (Exception ex) {
            // Any failure, including one from getDesignFormInput, is sent to the Vue control as an
            // error payload instead of propagating.
            this.SendToVue(DisclosureDesignHelper.dataError(ex));
        }
    }

    @Override
    protected void evSave(String eventArgs) {

        JSONObject vueData = DisclosureJsonHelper.convert(eventArgs);
        // The chapter id comes from pageConfig.id in the front-end payload and defaults to 0 when
        // absent; an id that fails isvalidLong stops the save with a tip.
        Long chaperId = DisclosureJsonHelper.getValue(vueData, "pageConfig", "id", 0L);
        if(!LongUtil.isvalidLong(chaperId))
        {
            this.getView().showTipNotification(ResManager.loadKDString("请选择章节后再保存。", "AbstractDesignPlugin_25", "epm-far-formplugin"));
            return;
        }
        DynamicObject chapter = DisclosureChapterHelper.getChapter(chaperId);
        String savewordtype = chapter.getString("savewordtype");
        OpenWordEnum curOpenWordEnum= OpenWordEnum.getByType(savewordtype);

        // Chapters edited with another word mode are only saved as a copy after confirmation
        if(OpenWordEnum.WEBOFFICE==curOpenWordEnum || OpenWordEnum.WPS==curOpenWordEnum)
        {
            String msg=String.format(ResManager.loadKDString("模板编辑方式原为[%1s],请确认是否用[%2s]进行另存？", "AbstractDesignPlugin_24", "epm-far-formplugin"), curOpenWordEnum.getName(), OpenWordEnum.WEB.getName());
            // The Yes/No answer is handled in confirmCallBack under CALLBACKID_SAVETEPLATE_CLOSE;
            // nothing is saved to the chapter on this path.
            this.getView().showConfirm(msg, MessageBoxOptions.YesNo,new ConfirmCallBackListener(CALLBACKID_SAVETEPLATE_CLOSE, this));
        }
        else {
            // Chapters in any other stored mode are saved in place with the raw event payload; a
            // success tip appears only when the helper returns true.
            if (WebServiceHelper.saveTemplateChapter(getDmModelId(), chaperId, eventArgs)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractDesignPlugin_2", "epm-far-formplugin"));
            }

        }
    }

    @Override
    protected void isDocChanged() {
        // Sends a document-changed query for the selected chapter id; evDocumentChanged reads the
        // boolean data field of a reply and passes it to isDocChangedResult.
        JSONObject data = new JSONObject(2);
        data.fluentPut("id", this.getSelectChapterId());

        Object result= DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_DOCUMENT_CHANGED,data,"");
        this.SendToVue(result);
    }

    @Override
    protected void evDocumentChanged(String eventArgs) {

        JSONObject jsonObject = JSON.parseObject(eventArgs);
        boolean isChanged = jsonObject.getBoolean("data");
        this.isDocChangedResult(isChanged);
    }


    /**
     * Copies the current template rather than overwriting a chapter saved in another mode; without
     * a valid template id it returns silently.
     */
    private void saveTemplate() {

        Long templateId = this.getTemplateId();
        if(!LongUtil.isvalidLong(templateId))
        {
            return;
        }

        DynamicObject template = DisclosureTemplateHelper.getTemplate(templateId);

        String title = ResManager.loadKDString("报告模板复制", "DiscTemplateListPlugin_32", "epm-far-formplugin");
        CopyFormParam formParam = new CopyFormParam();
        formParam.setDmModelId(this.getDmModelId());
        formParam.setType(DisclosureCopyEnum.Template.getType());
        formParam.setSoucreId(templateId);
        // The proposed number and name are the source's with web appended, e.g. number T01 becomes
        // T01web.
        formParam.setInitNumber(template.getString("number").concat("web"));
        formParam.setInitName(template.getString("name").concat("web"));
        // This method only opens the copy form; the copy is made, or dropped, in that form.
        GeneralCopyHepler.openWindow(this.getView(), this, title, formParam);
    }


}
