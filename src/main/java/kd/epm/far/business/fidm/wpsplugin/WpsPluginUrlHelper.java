/*
 * Builds the page address for the WPS client: the prefix, index.html, then formId and each
 * parameter as UTF-8 form-encoded query pairs, in the map's iteration order.
 */
package kd.epm.far.business.fidm.wpsplugin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.epm.far.business.fidm.base.DisclosureFileHelper;

/**
 * WPS 客户端打开的页面地址：表单与其参数
 */
public class WpsPluginUrlHelper {

    public static String buildUrl(String formId, Map<String, Object> params) {
        StringBuilder url = new StringBuilder(DisclosureFileHelper.getUrlPrefix()).append("index.html?formId=")
                .append(URLEncoder.encode(formId == null ? "" : formId, StandardCharsets.UTF_8));
        for (Map.Entry<String, Object> param : params.entrySet()) {
            // Null values become empty text and spaces encode as +, so formId "a b" with {x=1}
            // gives the prefix followed by index.html?formId=a+b&x=1.
            url.append('&').append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue().toString(), StandardCharsets.UTF_8));
        }
        return url.toString();
    }
}
