/*
 * Backs a middle page that hosts a WPS plugin document. Each time new data is created, it resets
 * the page's app id and assembles the document URL from the form's custom parameters. It then
 * sends the service's response to the custom control. A known documentFormType builds the URL from
 * a form id plus forwarded parameters; any other type uses a ready-made "url" parameter under the
 * Default type.
 */
package kd.epm.far.formplugin.disclosure.wpsplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.DocumentFormType;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.design.DisclosureDesignHelper;
import kd.epm.far.business.fidm.wpsplugin.WpsPluginServiceHelper;
import kd.epm.far.business.fidm.wpsplugin.WpsPluginUrlHelper;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.common.dynamic.MainPage;

public class WpsPluginMiddlePlugin extends AbstractBaseDMFormPlugin implements MainPage {

    /**
     * Key of the custom control that receives every payload this page sends.
     */
    protected static final String CTL_CUSTOMCONTROLAP = "customcontrolap";

    @Override
    public void registerListener(EventObject e) {
        // 重置页面的应用ID
        DisclosureFormHelper.resetAppId(this.getView());

        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 重置页面的应用ID
        DisclosureFormHelper.resetAppId(this.getView());

        super.afterCreateNewData(e);

        dataInit();

    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        super.customEvent(evt);
    }

    protected void SendToVue(Object data) {
        CustomControl custom = getView().getControl(CTL_CUSTOMCONTROLAP);
        custom.setData(data);
    }

    /**
     * Any exception while gathering parameters or calling the service is sent to the control as an
     * error payload instead of being thrown.
     */
    private void dataInit() {
        JSONObject result = null;
        Map<String, Object> customParams = new HashMap<>(8);
        try {

            String documentFormType = (String) getFormCustomParam("documentFormType");
            String documentFormId = (String) getFormCustomParam("documentFormId");
            // middlePagefields is a comma list naming other custom parameters to forward. Empty
            // entries are skipped, so "a,,b" forwards only a and b, each under its own name.
            String middlePagefields = (String) getFormCustomParam("middlePagefields");
            if (StringUtils.isNotEmpty(middlePagefields)) {
                String[] fields = middlePagefields.split(",");
                for (String f : fields) {
                    if (StringUtils.isNotEmpty(f)) {
                        customParams.put(f, getFormCustomParam(f));
                    }
                }
            }

            // An unrecognised or missing documentFormType falls back to the caller-supplied "url"
            // parameter, sent as the Default type.
            if (DocumentFormType.getByType(documentFormType) != null) {
                String url = WpsPluginUrlHelper.buildUrl(documentFormId, customParams);
                result = WpsPluginServiceHelper.dataMiddle(documentFormType, url);
            } else {
                String url = (String) getFormCustomParam("url");
                result = WpsPluginServiceHelper.dataMiddle(DocumentFormType.Default.getType(), url);
            }
            SendToVue(result);
        } catch (Exception ex) {
            SendToVue(DisclosureDesignHelper.dataError(ex));
        }
    }

}
