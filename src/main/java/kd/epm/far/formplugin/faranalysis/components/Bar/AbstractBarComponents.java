/*
 * Converts the JSON properties of a disclosure component into the JSON of an analysis dashboard
 * bar chart. The converter parses the source and builds an empty template with newProperties. It
 * fills the dataset reference through the inherited setDataSet, then copies the axis, axis-rename
 * and legend settings from specialMap into dataset.request. Subclasses reuse both the conversion
 * and the template for related chart types.
 */
package kd.epm.far.formplugin.faranalysis.components.Bar;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.far.business.far.enums.ModuleEnum;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.formplugin.faranalysis.components.AbstractCompoments;

/**
 * 柱状图：披露组件的横轴（specialMap.x）为分类轴，纵轴（specialMap.y）为数值轴
 */
public class AbstractBarComponents extends AbstractCompoments {

    public AbstractBarComponents(DynamicObject moduleDy, String moduletype) {
        super(moduleDy, moduletype);
    }

    @Override
    public String changeToAnalysisProporties(String fidmProporties, Long dmModelId, Long sourceModelId, Long chapterId) {
        JSONObject fidmObject = JSONObject.parseObject(fidmProporties);
        // A null source or one without a dataset object yields null instead of a chart, and
        // callers such as LineBarChart check for that.
        if (fidmObject == null || fidmObject.getJSONObject("dataset") == null) {
            return null;
        }
        // A dataset without an id falls back to 0.
        Long dataSetId = DisclosureJsonHelper.getValue(fidmObject, "dataset", "id", 0L);
        JSONObject farObject = newProperties(ModuleEnum.Analysis_BAR_CHART.getNumber());
        setDataSet(farObject, dmModelId, sourceModelId, 0L, dataSetId);
        // request is fetched after setDataSet so the values below land in whatever dataset object
        // farObject holds at this point.
        JSONObject request = farObject.getJSONObject("dataset").getJSONObject("request");
        // Map.replace writes only keys that already exist, and the template created all five; a
        // missing specialMap entry becomes an empty string.
        request.replace("xAxisNumber", DisclosureJsonHelper.getValue(fidmObject, "specialMap", "x", ""));
        request.replace("xAxisReName", DisclosureJsonHelper.getValue(fidmObject, "specialMap", "x_name", ""));
        request.replace("yAxisNumber", DisclosureJsonHelper.getValue(fidmObject, "specialMap", "y", ""));
        request.replace("yAxisReName", DisclosureJsonHelper.getValue(fidmObject, "specialMap", "y_name", ""));
        request.replace("legendNumber", DisclosureJsonHelper.getValue(fidmObject, "specialMap", "legend", ""));
        return JSONObject.toJSONString(farObject);
    }

    /**
     * 分析看板柱状类图表的属性：位置、大小、标题和数据集取数设置
     */
    protected JSONObject newProperties(String type) {
        // Every request key starts empty and yAxisLineNumbers starts as an empty array, so a plain
        // bar chart has no line series.
        JSONObject request = new JSONObject();
        request.put("xAxisNumber", "");
        request.put("xAxisReName", "");
        request.put("yAxisNumber", "");
        request.put("yAxisReName", "");
        request.put("legendNumber", "");
        request.put("yAxisLineNumbers", new JSONArray());
        JSONObject dataset = new JSONObject();
        dataset.put("id", "");
        dataset.put("number", "");
        dataset.put("name", "");
        dataset.put("type", "");
        dataset.put("dimParams", new JSONArray());
        dataset.put("varParams", new JSONArray());
        dataset.put("datesetFilterItems", new JSONArray());
        dataset.put("detail", new JSONArray());
        dataset.put("request", request);
        JSONObject config = new JSONObject();
        config.put("dataDrillingDown", new JSONObject());
        config.put("compLinkage", new JSONObject());
        JSONObject c = new JSONObject();
        c.put("config", config);
        JSONObject properties = new JSONObject();
        properties.put("id", "");
        properties.put("pid", "0");
        properties.put("type", type);
        properties.put("name", "");
        properties.put("title", "");
        // A new chart sits at the top-left corner with a size of 500 by 320.
        properties.put("x", 0);
        properties.put("y", 0);
        properties.put("w", 500);
        properties.put("h", 320);
        properties.put("c", c);
        properties.put("dataset", dataset);
        return properties;
    }
}
