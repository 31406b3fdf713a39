/*
 * Handles an AI command sent from the designer as a JSON event string. It reads the event's
 * content and passes it with a fixed prompt number to FarGPTHelper. The reply is wrapped as an
 * AI-user-command props-data result addressed to the primaryKey taken from the same event.
 */
package kd.epm.far.business.fidm.gpt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.far.business.fidm.base.DisclosureConstants;
import kd.epm.far.business.fidm.base.DisclosureVueHelper;
import kd.epm.far.formplugin.faranalysis.ai.FarGPTHelper;

/**
 * 设计器中的 AI 指令：把用户的指令交给 AI 服务，回复交回控件
 */
public class DiscloseGPTService {

    private static final String PROMPT_NUMBER = "prompt-231205AD04585E";

    public static Object invokeGpt(String eventArgs) {
        JSONObject input = JSON.parseObject(eventArgs);
        String content = input.getString("content");
        // A missing or empty content fails with a business exception before any AI call is made.
        if (StringUtils.isEmpty(content)) {
            throw new KDBizException(ResManager.loadKDString("输入内容为空，请检查。", "DiscloseGPTService_0", "epm-far-business"));
        }
        String reply = FarGPTHelper.invoke(PROMPT_NUMBER, content, null);
        JSONObject data = new JSONObject();
        data.put("content", reply);
        return DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_AI_USER_COMMAND, data,
                input.getString("primaryKey"));
    }
}
