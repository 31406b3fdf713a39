/*
 * Handles a web API call by running checks on the request map and then calling, by reflection, the
 * public WordService method named by the "method" entry, passing the "param" entry as its only
 * argument when one is present. doCustomService runs checkApp, checkLicense, checkModel, invoke
 * and compress in that order. The first exception stops the chain, and its message becomes the
 * back data with success set to false. When "isGzip" is true, the result is serialized to JSON and
 * gzip-compressed before it is wrapped in an ApiResponseModel inside the ApiResult.
 */
package kd.epm.far.formplugin.epmclient;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.epmclient.EpmModelServiceHelper;
import kd.epm.far.business.epmclient.dto.EpmApiOutput;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.ObjectSerialUtil;
import kd.epm.far.common.common.util.ThrowableHelper;
import kd.epm.far.formplugin.epmclient.dto.ApiResponseModel;

public class WordPlugin extends AbstractBillWebApiPlugin {

    /**
     * Request map keys: "method" selects the WordService method, and "param" is passed to it as
     * its sole argument.
     */
    private static final String PARAM_METHOD = "method";
    private static final String PARAM_PARAM = "param";
    private static final String PARAM_IS_GZIP = "isGzip";

    private static final String PARAM_APPID = "AppId";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        ApiResult result = new ApiResult();
        ApiResponseModel response = new ApiResponseModel();
        Object backData;
        try {
            // The app check comes first, so a request for another application is rejected before
            // any license or model lookup runs.
            this.checkApp(params);
            this.checkLicense(params);
            this.checkModel(params);
            backData = this.invoke(params);
            backData = this.compress(params, backData);
        } catch (KDBizException e) {
            response.setSuccess(false);
            backData = e.getMessage();
        } catch (Exception e) {
            response.setSuccess(false);
            backData = "errorMessage:" + ThrowableHelper.toString(e);
        }
        response.setBackData(backData);
        result.setData(response);
        return result;
    }

    private void checkApp(Map<String, Object> params) {
        String appId = StringUtils.getStringValue(params.get(PARAM_APPID));
        // Any request whose AppId string differs from the FIDM index is rejected.
        if(!ApplicationTypeEnum.FIDM.getOIndex().equals(appId)){
            throw new KDBizException(ResManager.loadKDString("非披露管理应用不支持调用接口。","WordPlugin_1","epm-far-formplugin", new Object[0]));
        }
    }

    /**
     * 校验是否购买产品
     */
    private void checkLicense(Map<String, Object> params) {
        // The checkLicense method itself is exempt (matched case-insensitively), so a caller can
        // query license state without first holding a license.
        if ("checkLicense".equalsIgnoreCase(StringUtils.getStringValue(params.get(PARAM_METHOD)))) {
            return;
        }

        String appId = StringUtils.getStringValue(params.get(PARAM_APPID));
        WordService service = new WordService();
        LicenseCheckResult checkResult = service.checkLicense(appId);
        Boolean result = checkResult.getHasLicense();
        // Only an explicit false rejects the call; a null hasLicense lets it through.
        if (Boolean.FALSE.equals(result)) {
            throw new KDBizException(checkResult.getMsg());
        }
    }

    private void checkModel(Map<String, Object> params) {
        Object param = params.get(PARAM_PARAM);
        // With no param there is no model id to read, so no check runs.
        if (null == param) {
            return;
        }
        String methodName = StringUtils.getStringValue(params.get(PARAM_METHOD));
        //无modelId，不校验
        if (Arrays.asList("getModels", "getCharts", "getGlobalLongId", "checkLicense").contains(methodName)) {
            return;
        }
        long modelId = 0L;
        // For these two methods the param is the model id itself. For every other method it is
        // cast to a Map, and a non-Map param throws ClassCastException, which is reported as an
        // errorMessage.
        if ("getScenePeriodMap".equals(methodName) || "getUserInfo".equals(methodName)) {
            modelId = LongUtil.toLong(param);
        } else {
            Map<String, Object> map = (Map<String, Object>) param;
            if (map.containsKey("ModelId")) {
                modelId = LongUtil.toLong(map.get("ModelId"));
            }
        }

        // A modelId of 0 or less, including when ModelId is absent, skips both the model validity
        // check and the permission check.
        if (modelId > 0) {
            ModelStrategyEx strategyEx = new ModelStrategyEx(modelId);
            ResultInfo resultInfo = strategyEx.getModel().checkModel();
            if (Boolean.FALSE.equals(resultInfo.isSuccess())) {
                throw new KDBizException(resultInfo.getMessage());
            }
            if (!EpmModelServiceHelper.hasPerm(modelId)) {
                throw new KDBizException(ResManager.loadKDString("无该体系权限。","WordPlugin_2","epm-far-formplugin", new Object[0]));
            }
        }


    }

    private Object compress(Map<String, Object> params, Object backData) {
        // Compression applies only when the isGzip key exists and there is data; a non-Boolean
        // value under that key throws ClassCastException.
        if (params.containsKey(PARAM_IS_GZIP) && null != backData) {
            Boolean isGzip = (Boolean) params.get(PARAM_IS_GZIP);
            if (Boolean.TRUE.equals(isGzip)) {
                // Dates are formatted as yyyy-MM-dd HH:mm:ss before the JSON string is gzipped.
                String jsonData = JSON.toJSONStringWithDateFormat(backData, "yyyy-MM-dd HH:mm:ss", new SerializerFeature[0]);
                backData = ObjectSerialUtil.compress4GZip(jsonData);
            }
        }
        return backData;
    }

    private Object invoke(Map<String, Object> params)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException {
        Class<?> className = Class.forName("kd.epm.far.formplugin.epmclient.WordService");
        // A new WordService instance is created for each request.
        Object instanceObj = className.newInstance();
        // Methods inherited from Object are skipped, and the first method whose name and arity
        // match wins. Because getMethods returns methods in no particular order, overloads with
        // the same name and parameter count are ambiguous.
        for (Method m : className.getMethods()) {
            if (m.getDeclaringClass() == Object.class) {
                continue;
            }
            EpmApiOutput output = this.invokeService(params, instanceObj, m);
            if (output.isSuccess()) {
                return output.getData();
            }
        }
        // Null means no method matched; the caller returns it as back data without flagging an
        // error.
        return null;
    }

    private EpmApiOutput invokeService(Map<String, Object> params,
                                       Object instanceObj,
                                       Method method)
            throws IllegalAccessException, InvocationTargetException {
        EpmApiOutput output = new EpmApiOutput();
        try {
            String methodName = StringUtils.getStringValue(params.get(PARAM_METHOD));
            // The name must match exactly, unlike the case-insensitive checkLicense test.
            if (!method.getName().equals(methodName)) {
                return output;
            }
            Object param = params.get(PARAM_PARAM);
            int count = method.getParameterCount();
            // A one-parameter method matches only when param is non-null, and a zero-parameter
            // method only when it is null, so methods with two or more parameters are never
            // called.
            int paramCount = param != null ? 1 : 0;
            if (count != paramCount) {
                return output;
            }
            if (count == 0) {
                output.setData(method.invoke(instanceObj));
            } else {
                output.setData(method.invoke(instanceObj, param));
            }
            output.setSuccess(true);
            return output;
        } catch (InvocationTargetException e) {
            // A service KDBizException is rethrown with the same message so doCustomService
            // returns only that message. The test uses the toString text, so any exception whose
            // text contains that name also qualifies.
            if (e.getTargetException().toString().contains("KDBizException")) {
                throw new KDBizException(e.getTargetException().getMessage());
            } else {
                throw e;
            }
        }

    }

}
