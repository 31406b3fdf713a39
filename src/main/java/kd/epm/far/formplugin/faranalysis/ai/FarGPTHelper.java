/*
 * Calls the platform AI prompt service for a prompt template looked up by its number and extracts
 * the model's text answer. invoke resolves the number to an id in gai_prompt. invokeSyncService
 * then dispatches the synchronous call to the ai app's GaiPromptService and normalises the reply
 * to a JSONObject. invoke reads status, data.llmValue and errMsg from that reply.
 */
package kd.epm.far.formplugin.faranalysis.ai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

public class FarGPTHelper {


    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(FarGPTHelper.class);


    /**
     * 传入promptNumber即可调用基础体已封装的提示词模版
     *
     * @param promptNumber 提示词模版编码
     * @param input        自由文本输入,可以为空
     * @param variableMap  模版变量,可以为空
     * @return 调用GPT的结果
     */
    public static String invoke(String promptNumber, String input, Map<String, Object> variableMap) {
        // Only id is used afterwards; a missing number is logged and raised as a business
        // exception before any service call.
        DynamicObject prompt = QueryServiceHelper.queryOne("gai_prompt", "id,number,name", new QFilter("number", "=", promptNumber).toArray());
        if (Objects.isNull(prompt)) {
            logger.error("Ai promptNumber not exists promptNumber:" + promptNumber);
            throw new KDBizException("PromptNumber:" + promptNumber + " not exists!");
        }
        Long promptId = prompt.getLong("id");
        JSONObject result = invokeSyncService(promptId, input, variableMap);
        // A null reply yields an empty string. A reply with false status raises its errMsg, and a
        // successful one without data.llmValue raises an empty-result error.
        if (Objects.nonNull(result)) {
            if (result.getBoolean("status")) {
                if (result.getJSONObject("data") == null || result.getJSONObject("data").getString("llmValue") == null) {
                    throw new KDBizException("Prompt Data Result is Empty!");
                }
                return result.getJSONObject("data").getString("llmValue");
            } else {
                throw new KDBizException(result.getString("errMsg"));
            }
        }
        return "";
    }


    /**
     * 同步调用ai开放的动态服务
     * @param promptId 提示词模版ID
     * @param input 自由文本输入
     * @param variableMap 模版变量,为空时使用空Map
     * @return 调用ai返回结果对象
     */
    public static JSONObject invokeSyncService(Long promptId, String input, Map<String, Object> variableMap) {
        if (Objects.isNull(variableMap)) {
            variableMap = new HashMap<>(2);
        }
        Object[] params = new Object[]{promptId, input, variableMap};
        Object result = DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPromptService", "syncCall", params);
        // Serialising and reparsing turns whatever object the dispatched service returns into a
        // JSONObject whose fields invoke can read by name.
        return JSON.parseObject(JSON.toJSONString(result));
    }

}
