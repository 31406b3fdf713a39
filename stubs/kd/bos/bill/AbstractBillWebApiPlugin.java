// Stand-in of the host platform: base of web API plug-ins: a custom service call with parameters.
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public abstract class AbstractBillWebApiPlugin {
    public ApiResult doCustomService(Map<String, Object> params) {
        return null;
    }
}
