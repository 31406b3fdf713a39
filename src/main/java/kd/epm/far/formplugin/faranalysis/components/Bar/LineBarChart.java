/*
 * Converts a disclosure line-bar component by running the bar conversion, then retyping the result
 * as a line-bar chart and filling in its line value column. If the bar conversion yields null, so
 * does this one.
 */
package kd.epm.far.formplugin.faranalysis.components.Bar;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.far.business.far.enums.ModuleEnum;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;

/**
 * 折线柱状图：柱状图之外，披露组件折线的数值列（specialMap.line）画为折线
 */
public class LineBarChart extends AbstractBarComponents {

    public LineBarChart(DynamicObject moduleDy, String moduletype) {
        super(moduleDy, moduletype);
    }

    @Override
    public String changeToAnalysisProporties(String fidmProporties, Long dmModelId, Long sourceModelId, Long chapterId) {
        String barProperties = super.changeToAnalysisProporties(fidmProporties, dmModelId, sourceModelId, chapterId);
        if (barProperties == null) {
            return null;
        }
        JSONObject farObject = JSONObject.parseObject(barProperties);
        farObject.put("type", ModuleEnum.Analysis_LINE_BAR_CHART.getNumber());
        // The source is parsed again because the bar conversion returns only a string. Without a
        // line entry the list stays empty; e.g. specialMap.line "amt" gives ["amt"].
        String line = DisclosureJsonHelper.getValue(JSONObject.parseObject(fidmProporties), "specialMap", "line", "");
        JSONArray lines = new JSONArray();
        if (!line.isEmpty()) {
            lines.add(line);
        }
        farObject.getJSONObject("dataset").getJSONObject("request").put("yAxisLineNumbers", lines);
        return JSONObject.toJSONString(farObject);
    }
}
