/*
 * Checks how disclosure components in the library become board components. Two modules on dataset
 * 400 are seeded, a type 2 bar and a type 3 pie, and each has a specialMap that names which field
 * fills which role. converted calls getMoudleDataInit for model 10 and takes the first item of its
 * itemList as JSON. The preview test passes the whole init result, as a JSON string, to the module
 * preview form.
 */
package kd.epm.far.formplugin.faranalysis;

import static kd.bos.standin.Forms.open;
import static kd.bos.standin.Forms.printed;
import static kd.bos.standin.Forms.reseed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** A library component previewed in [far_module_preview]; disclosure charts are converted to board components. */
class AnalysisModulePreviewJobsTest {

    /**
     * The properties value is JSON inside a JSON string, so its quotes are escaped twice; the
     * bar's x and legend and the pie's detail are the keys the tests expect to be renamed.
     */
    private static final String MODULES = "{\"fidm_modulerepository\": ["
            + "{\"id\": 600, \"model\": 10, \"number\": \"FB01\", \"name\": \"Disclosure bar\", \"type\": \"2\", \"status\": \"1\","
            + " \"properties\": \"{\\\"dataset\\\": {\\\"id\\\": 400}, \\\"specialMap\\\": {\\\"x\\\": \\\"Entity\\\","
            + " \\\"y\\\": \\\"fmoney\\\", \\\"legend\\\": \\\"Account\\\"}}\"},"
            + "{\"id\": 601, \"model\": 10, \"number\": \"FP01\", \"name\": \"Disclosure pie\", \"type\": \"3\", \"status\": \"1\","
            + " \"properties\": \"{\\\"dataset\\\": {\\\"id\\\": 400}, \\\"specialMap\\\": {\\\"legend\\\": \\\"Entity\\\","
            + " \\\"detail\\\": \\\"fmoney\\\"}}\"}]}";

    @BeforeEach
    void seed() {
        reseed(AnalysisBoardJobsTest.SEED, AnalysisComponentDataTest.DATA, MODULES);
    }

    private static JSONObject converted(long moduleId) {
        // The result's itemList must be a list with at least one item, or the cast and get(0)
        // fail.
        Map<String, Object> init = AnalysisServiceHelper.getMoudleDataInit(10L, 2L, moduleId);
        // JSON.toJSON turns the item into a JSONObject, so the nested dataset and request can be
        // read by key.
        return (JSONObject) JSON.toJSON(((java.util.List<?>) init.get("itemList")).get(0));
    }

    @Test
    void disclosureBarAndPieBecomeBoardComponents() {
        JSONObject bar = converted(600L);
        assertEquals("analysis_bar_chart_bar_chart", bar.getString("type"));
        JSONObject request = bar.getJSONObject("dataset").getJSONObject("request");
        // The bar's x becomes xAxisNumber and its legend becomes legendNumber.
        assertEquals("Entity", request.getString("xAxisNumber"));
        assertEquals("Account", request.getString("legendNumber"));
        // The dataset's number DS01 is filled in from id 400 in the component data.
        assertEquals("DS01", bar.getJSONObject("dataset").getString("number"));
        JSONObject pie = converted(601L);
        assertEquals("analysis_pie_chart_pie", pie.getString("type"));
        // The pie's detail field becomes displayValueNumber.
        assertEquals("fmoney", pie.getJSONObject("dataset").getJSONObject("request").getString("displayValueNumber"));
    }

    @Test
    void previewFormSendsTheComponent() {
        Map<String, Object> preview = AnalysisServiceHelper.getMoudleDataInit(10L, 2L, 600L);
        Map<String, Object> params = new HashMap<>();
        params.put("dmmodelid", 10L);
        // previewResultStr carries the serialised init map, which the preview form sends to its
        // custom control.
        params.put("previewResultStr", JSON.toJSONString(preview));
        open("far_module_preview", params);
        assertTrue(printed("[far_module_preview] custom customcontrolap"));
        assertTrue(printed("\"isModule\":true"));
    }
}
