/*
 * Entry point for AI requests sent from the page as a JSON string with content, type and
 * primaryKey. After validation, FAR_CHAT sends content as free text to a fixed prompt template,
 * INTERPRET_ITEM hands the whole request to ModuleAiService, and any other type is rejected. Each
 * answer is wrapped in a reply object that echoes back the caller's primaryKey.
 */
package kd.epm.far.formplugin.faranalysis.ai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.TimeServiceHelper;

public class FarGPTService {


    public static JSONObject invokeGpt(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        String content = jsonObject.getString("content");
        String type = jsonObject.getString("type");
        String primaryKey = jsonObject.getString("primaryKey");

        checkRequestValida(content, type);

        Object data = null;
        if (StringUtils.equals(AiConstant.FAR_CHAT, type)) {
            data = invokeGptText(content,null);
        } else if (StringUtils.equals(AiConstant.INTERPRET_ITEM, type)) {
            data = ModuleAiService.interpretItem(eventArgs);
        } else {
            throw new KDBizException(ResManager.loadKDString("输入GPT类型不支持，请检查前后端版本是否一致。","FarGPTService_3","epm-far-formplugin",new Object[0]));
        }
        return buildAiResult(data, primaryKey);
    }

    /**
     * 使用固定的提示词模版调用GPT
     *
     * @param content 自由文本输入,可无
     * @param variableMap 模版变量,可无
     */
    public static String invokeGptText(String content, Map<String, Object> variableMap) {
        // FAR_CHAT and chart interpretation both go through this one template; only the content
        // and variables differ.
        String promptNumber = "prompt-231205AD04585E";
        return FarGPTHelper.invoke(promptNumber, content, variableMap);
    }


    /**
     * 包装输出
     */
    public static JSONObject buildAiResult(Object data, String primaryKey) {
        JSONObject dataObj = new JSONObject();
        // dataType is INTERPRET_ITEM and success is true for every wrapped reply, whichever
        // request type produced it; a null or empty primaryKey becomes an empty string.
        dataObj.put("dataType", AiConstant.INTERPRET_ITEM);
        dataObj.put("type", "Ai_Resp");
        dataObj.put("data", data);
        dataObj.put("success", true);
        dataObj.put("time", TimeServiceHelper.now());
        dataObj.put("primaryKey", StringUtils.isEmpty(primaryKey) ? "" : primaryKey);
        return dataObj;
    }


    /**
     * 校验输入参数
     */
    public static void checkRequestValida(String content, String type) {
        if (StringUtils.isEmpty(type)) {
            throw new KDBizException(ResManager.loadKDString("操作类型为空，请检查。","FarGPTService_0","epm-far-formplugin",new Object[0]));
        }
        // Empty content is only rejected for FAR_CHAT; INTERPRET_ITEM reads its input from
        // itemList instead.
        if (StringUtils.isEmpty(content) && StringUtils.equals(AiConstant.FAR_CHAT, type)) {
            throw new KDBizException(ResManager.loadKDString("输入内容为空，请检查。","FarGPTService_1","epm-far-formplugin",new Object[0]));
        }
    }


}
