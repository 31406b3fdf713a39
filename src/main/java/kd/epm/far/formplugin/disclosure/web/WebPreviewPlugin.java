/*
 * Shows a read-only web preview and lets the user download the previewed document. All input comes
 * from the previewResult form parameter, a JSON ChapterPreviewResult that getReportPreviewResult
 * parses afresh on each use. After new data is created, that result is turned into a Vue payload
 * and any tips are shown. The download button hands the client either the preview URL as it is or,
 * for a stored document, its full attachment URL.
 */
package kd.epm.far.formplugin.disclosure.web;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.design.DisclosureDesignHelper;
import kd.epm.far.business.fidm.design.dto.ChapterPreviewResult;
import kd.epm.far.business.fidm.web.WebServiceHelper;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.common.dynamic.MainPage;

public class WebPreviewPlugin  extends AbstractBaseDMFormPlugin implements MainPage {

    // region 字段

    protected final static String CTL_CUSTOMCONTROLAP = "customcontrolap";

    // endregion


    // region 初始化方法

    @Override
    public void registerListener(EventObject e) {

        // The app id is reset before the base class registers its listeners, and
        // afterCreateNewData resets it again before loading data.
        DisclosureFormHelper.resetAppId(this.getView());
        super.registerListener(e);

        this.addClickListeners("btndownload");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();
        switch (key)
        {
            case "btndownload":
                ChapterPreviewResult previewResult= getReportPreviewResult();
                // A temporary file's preview URL goes straight to the client download action,
                // while a stored document's path is first expanded to a full attachment URL by
                // UrlService.
                if(previewResult.getTempFile())
                {
                    IClientViewProxy clientView = this.getView().getService(IClientViewProxy.class);
                    clientView.addAction("download", previewResult.getPreviewUrl());
                }
                else
                {
                    String docUrl = UrlService.getAttachmentFullUrl(previewResult.getPreviewUrl());
                    IClientViewProxy clientView = this.getView().getService(IClientViewProxy.class);
                    clientView.addAction("download", docUrl);
                }
                break;
        }
    }
    @Override
    public void afterCreateNewData(EventObject e) {

        DisclosureFormHelper.resetAppId(this.getView());
        super.afterCreateNewData(e);
        // The preview loads only after base initialisation has created the form data.
        dataInit();
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        super.customEvent(evt);
    }
    // endregion

    // region Vue控件

    protected void SendToVue(Object data) {

        // Payloads go to the custom control keyed customcontrolap, which this form is expected to
        // contain.
        CustomControl custom = (CustomControl) this.getView().getControl(CTL_CUSTOMCONTROLAP);
        custom.setData(data);
    }

    // endregion

    // region 私有方法

    private void dataInit() {

        // This call sits outside the try block, so a missing previewResult raises its
        // KDBizException to the framework rather than being shown in the Vue control.
        ChapterPreviewResult previewResult= getReportPreviewResult();
        try {

             JSONObject result = WebServiceHelper.dataPreview(previewResult);
            this.SendToVue(result);
            // Tips are shown after the payload is sent, and only when the list is non-null and
            // non-empty.
            if(previewResult.getTips()!=null && previewResult.getTips().size()>0) {
                previewResult.getTips().forEach(m -> {
                    this.getView().showTipNotification(m);
                });
            }

        } catch (Exception ex) {
            this.SendToVue(DisclosureDesignHelper.dataError(ex));
        }
    }

    private ChapterPreviewResult getReportPreviewResult() {
        // An empty string and JSON that parses to null both raise the same error asking the user
        // to redo the action, so callers never receive null.
        String jsonStr = (String) this.getFormCustomParam("previewResult");
        if (StringUtils.isEmpty(jsonStr)) {
            throw new KDBizException(ResManager.loadKDString("预览参数为空，请重新操作!", "AbstractDesignPlugin_20", "epm-far-formplugin"));
        }
        ChapterPreviewResult previewResult = JSONObject.parseObject(jsonStr,ChapterPreviewResult.class);
        if (previewResult == null) {
            throw new KDBizException(ResManager.loadKDString("预览参数为空，请重新操作!", "AbstractDesignPlugin_20", "epm-far-formplugin"));
        }
        return previewResult;
    }

    // endregion

    public Long getDmModelId() {
        // The model id is taken from the KEY_MODEL_ID form parameter.
        Long modelId=(Long) this.getFormCustomParam("KEY_MODEL_ID");
        return modelId;
    }
}
