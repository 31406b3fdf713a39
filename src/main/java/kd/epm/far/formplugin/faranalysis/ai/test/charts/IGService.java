/*
 * Two static helpers for the AI iframe: buildUrl makes the address that opens a form inside it,
 * and sendFormActionByWS pushes a view's pending actions to the browser through the push service.
 */
package kd.epm.far.formplugin.faranalysis.ai.test.charts;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.bos.url.UrlService;

public class IGService {

    /**
     * 构建app的URL
     *
     * @param height
     * @param formId
     * @param customParams
     * @return
     */
    public static String buildUrl(int height, String formId, Map<String, String> customParams) {
        // 处理aiframe的width
        int width = 324;

        // E.g. buildUrl(350, "far_aichart", {PAGE_ID: p}) yields
        // formId=far_aichart&customParams={"PAGE_ID":"p"}&gaiIframeSize={"width":324,"height":350,"padding":0}&kdcus_cdn=...,
        // and the whole string after "?" is encoded as one unit, so & and = reach the receiver as
        // %26 and %3D.
        Map<String, Object> mapSize = new HashMap<>(3);
        mapSize.put("width", width);
        mapSize.put("height", height);
        mapSize.put("padding", 0);
        try {
            String url = UrlService.getDomainContextUrl() + "?"
                    + URLEncoder.encode("formId=" + formId + "&customParams=" + SerializationUtils.toJsonString(customParams) + "&gaiIframeSize=" + SerializationUtils.toJsonString(mapSize) + "&kdcus_cdn=" + "https://localhost:3001"
                            , "UTF-8");
            return url;
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this branch is not expected to
            // run.
            throw new RuntimeException(e);
        }
    }

    /**
     * 回传参数给表单
     *
     * @param instructFormView
     */
    public static void sendFormActionByWS(IFormView instructFormView) {
        String pageId = instructFormView.getPageId();
        List<Object> acts = instructFormView.getActionResult();

        Map<String, Object> arg = new HashMap<>(4);
        arg.put("pageId", pageId);
        arg.put("actions", acts);

        Map<String, Object> commandMain = new HashMap<>(4);
        commandMain.put("a", "sendDynamicFormAction");
        commandMain.put("p", Collections.singletonList(arg));
        // The command goes to the main view's root page, so the view must have a main view; the
        // payload is a one-element collection of that command.
        PushMessage message = new PushMessage(PushMessageRange.RootPage, instructFormView.getMainView().getPageId(), SerializationUtils.toJsonString(Collections.singleton(commandMain)));
        PushServiceHelper.push(message);
    }
}
