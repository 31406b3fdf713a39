/*
 * Builds chart-interpretation requests: interpretItem takes the data of itemList from the request
 * JSON, puts it under the ChartData template variable, and calls the shared prompt template with
 * the INTERPRET_ITEM marker as free text.
 */
package kd.epm.far.formplugin.faranalysis.ai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

public class ModuleAiService {

    /**
     * 图表解读
     */
    public static Object interpretItem(String eventArg) {
        JSONObject jsonObject = JSON.parseObject(eventArg);
        String dataStr = jsonObject.getJSONObject("itemList").get("data").toString();
        return FarGPTService.invokeGptText(AiConstant.INTERPRET_ITEM, buildModuleParams(dataStr));
    }


    public static Map<String, Object> buildModuleParams(String dataStr) {
        HashMap<String, Object> params = Maps.newHashMapWithExpectedSize(2);
        params.put("ChartData", dataStr);
        return params;
    }
}
