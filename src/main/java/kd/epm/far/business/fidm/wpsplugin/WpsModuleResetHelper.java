/*
 * Wraps a module recalculation result as a module refresh payload for the WPS client. Any url in
 * it is replaced by the same url with an access token added by DisclosureFileHelper.addToken.
 */
package kd.epm.far.business.fidm.wpsplugin;

import com.alibaba.fastjson.JSONObject;

import kd.epm.far.business.fidm.base.DisclosureConstants;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.base.DisclosureVueHelper;

/**
 * WPS 客户端方式的组件重算结果：另带重算后章节文件的地址（带访问令牌），客户端据此重新打开文件
 */
public class WpsModuleResetHelper {

    public static JSONObject moduleResetReturn(JSONObject result) {
        JSONObject data = new JSONObject(result);
        // Without a url, the fields go into the payload with no change.
        if (result.getString("url") != null) {
            data.put("url", DisclosureFileHelper.addToken(result.getString("url")));
        }
        return (JSONObject) DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_MODULE_REFRESH, data, "");
    }
}
