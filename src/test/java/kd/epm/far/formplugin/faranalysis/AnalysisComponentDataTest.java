/*
 * Checks the chart, table and dashboard data that the analysis designer computes from dataset 400
 * over seeded cube rows. Each test sends a custom event (refresh, linkage or drill) to the
 * designer's customcontrolap with an item built by itemArgs. It then reads back the item the
 * designer printed for that control, through sentItem. The expected numbers come from summing the
 * bcm_cubedata fmoney values per member. Drill and linkage narrow which entity members are
 * counted.
 */
package kd.epm.far.formplugin.faranalysis;

import static kd.bos.standin.Forms.reseed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.bos.standin.FormRuntime;
import kd.bos.standin.Store;

/** Component data computed from a multi-row dataset over seeded model data. */
class AnalysisComponentDataTest {

    /**
     * Model 2 has two dimensions, Entity (short E) and Account (short A). E00 is the parent of E01
     * North and E02 South, while E03 West has no parent. Dataset 400 (type "2") reads all members
     * of both dimensions with value FMONEY. E02/A01 appears twice (70 and 5), so any sum over
     * South Sales is 75.
     */
    static final String DATA = "{"
            + "\"bcm_dimension\": [{\"id\": 50, \"model\": 2, \"number\": \"Entity\", \"name\": \"组织\", \"shortnumber\": \"E\","
            + " \"membermodel\": \"bcm_entitymembertree\"},"
            + " {\"id\": 51, \"model\": 2, \"number\": \"Account\", \"name\": \"科目\", \"shortnumber\": \"A\","
            + " \"membermodel\": \"bcm_accountmembertree\"}],"
            + "\"bcm_entitymembertree\": [{\"id\": 60, \"model\": 2, \"dimension\": 50, \"number\": \"E00\", \"name\": \"Group\"},"
            + " {\"id\": 61, \"model\": 2, \"dimension\": 50, \"number\": \"E01\", \"name\": \"North\", \"parent\": 60},"
            + " {\"id\": 62, \"model\": 2, \"dimension\": 50, \"number\": \"E02\", \"name\": \"South\", \"parent\": 60},"
            + " {\"id\": 63, \"model\": 2, \"dimension\": 50, \"number\": \"E03\", \"name\": \"West\"}],"
            + "\"bcm_accountmembertree\": [{\"id\": 70, \"model\": 2, \"dimension\": 51, \"number\": \"A01\", \"name\": \"Sales\"},"
            + " {\"id\": 71, \"model\": 2, \"dimension\": 51, \"number\": \"A02\", \"name\": \"Cost\"}],"
            + "\"fidm_dataset\": [{\"id\": 400, \"number\": \"DS01\", \"name\": \"Sales by entity\", \"type\": \"2\", \"discmodel\": 10,"
            + " \"chapterid\": 0}],"
            + "\"fidm_dataset_single\": [{\"id\": 401, \"dataset\": 400, \"datasrctype\": \"1\", \"datasrcid\": 2,"
            + " \"expression\": \"E.$All,A.$All\", \"value\": \"FMONEY\"}],"
            + "\"bcm_cubedata\": [{\"id\": 80, \"model\": 2, \"entity\": \"E01\", \"account\": \"A01\", \"fmoney\": 100},"
            + " {\"id\": 81, \"model\": 2, \"entity\": \"E01\", \"account\": \"A02\", \"fmoney\": 40},"
            + " {\"id\": 82, \"model\": 2, \"entity\": \"E02\", \"account\": \"A01\", \"fmoney\": 70},"
            + " {\"id\": 83, \"model\": 2, \"entity\": \"E02\", \"account\": \"A01\", \"fmoney\": 5},"
            + " {\"id\": 84, \"model\": 2, \"entity\": \"E03\", \"account\": \"A02\", \"fmoney\": 1000}]"
            + "}";

    private IFormView designer;

    @BeforeEach
    void seed() {
        // Loads the board seed first and this data on top of it. The designer is then opened fresh
        // for every test.
        reseed(AnalysisBoardJobsTest.SEED, DATA);
        designer = AnalysisDesignJobsTest.openDesigner();
    }

    /**
     * Builds the event payload: item 9001 of the given type, with the config under c.config and
     * dataset 400 with the request under dataset.request. "400" is the only quoted occurrence of
     * that text, which the dashboard test relies on when it swaps in "440".
     */
    static String itemArgs(String type, String request, String config) {
        return "{\"primaryKey\": \"k1\", \"item\": {\"id\": \"9001\", \"name\": \"Chart\", \"type\": \"" + type + "\","
                + " \"c\": {\"config\": " + config + "},"
                + " \"dataset\": {\"id\": \"400\", \"dimParams\": [], \"request\": " + request + "}}}";
    }

    /** The item the designer sent last to its custom control. */
    static JSONObject sentItem() {
        // Lines are scanned from the end so that the reply to the latest event wins over earlier
        // sends. The JSON after the prefix is parsed, and its data.item is returned.
        List<String> lines = FormRuntime.lines();
        for (int i = lines.size() - 1; i >= 0; i--) {
            String line = lines.get(i);
            int at = line.indexOf("custom customcontrolap: ");
            if (at >= 0) {
                JSONObject sent = JSON.parseObject(line.substring(at + "custom customcontrolap: ".length()));
                return sent.getJSONObject("data").getJSONObject("item");
            }
        }
        // Reached only when no printed line carries the custom control prefix.
        throw new AssertionError("nothing sent to the custom control");
    }

    private JSONObject refresh(String type, String request) {
        // An empty dataDrillingDown keeps plain refreshes free of drill paths.
        FormRuntime.customEvent(designer, "customcontrolap", "EVENT_ITEM_REFRESH", itemArgs(type, request, "{\"dataDrillingDown\": {}}"));
        return sentItem();
    }

    @Test
    void barChartSumsByCategoryAndLegend() {
        // Categories are the entities that have cube data, in order North, South, West. Sales:
        // North 100, South 70+5=75, West 0. Cost: North 40, South 0, West 1000. E00 Group has no
        // rows, so it gets no category.
        JSONObject data = refresh("analysis_bar_chart_bar_chart",
                "{\"xAxisNumber\": \"Entity\", \"yAxisNumber\": \"FMONEY\", \"legendNumber\": \"Account\"}").getJSONObject("data");
        assertEquals("[\"North\",\"South\",\"West\"]", data.getJSONArray("categories").toJSONString());
        JSONArray series = data.getJSONArray("series");
        assertEquals("Sales", series.getJSONObject(0).getString("name"));
        assertEquals("[100,75,0]", series.getJSONObject(0).getJSONArray("data").toJSONString());
        assertEquals("[40,0,1000]", series.getJSONObject(1).getJSONArray("data").toJSONString());
    }

    @Test
    void lineBarChartTakesTheSameAxes() {
        // Without a legend there is one series. Sales 100+70+5=175 and Cost 40+1000=1040. The
        // lower-case "fmoney" gives the same result as FMONEY in the bar test.
        JSONObject data = refresh("analysis_line_bar_chart",
                "{\"xAxisNumber\": \"Account\", \"yAxisNumber\": \"fmoney\"}").getJSONObject("data");
        assertEquals("[\"Sales\",\"Cost\"]", data.getJSONArray("categories").toJSONString());
        assertEquals("[175,1040]", data.getJSONArray("series").getJSONObject(0).getJSONArray("data").toJSONString());
    }

    @Test
    void pieChartSumsPerLegendMember() {
        // One slice per entity: North 100+40=140 and South 70+5=75.
        JSONArray data = refresh("analysis_pie_chart_pie",
                "{\"legendNumber\": \"Entity\", \"displayValueNumber\": \"fmoney\"}").getJSONArray("data");
        assertEquals("North", data.getJSONObject(0).getString("name"));
        assertEquals(140, data.getJSONObject(0).getIntValue("value"));
        assertEquals(75, data.getJSONObject(1).getIntValue("value"));
    }

    @Test
    void tableShowsTheChosenColumns() {
        // Five cube rows come back as four. The two E02/A01 rows merge into South at index 2 with
        // 75, while North's two rows (different accounts) stay apart.
        JSONArray data = refresh("analysis_component_table",
                "{\"TableColumns\": [{\"number\": \"Entity\"}, {\"number\": \"fmoney\"}]}").getJSONArray("data");
        assertEquals(4, data.size());
        assertEquals("South", data.getJSONObject(2).getString("Entity"));
        assertEquals(75, data.getJSONObject(2).getIntValue("fmoney"));
    }

    @Test
    void chartWithoutAxesReportsTheError() {
        // An empty request has no axes, so the item comes back with an error message instead of
        // data.
        JSONObject item = refresh("analysis_bar_chart_bar_chart", "{}");
        assertTrue(item.getJSONObject("error").getString("msg").contains("请设置图表的横轴和纵轴。"));
    }

    @Test
    void linkageAndDrillRecomputeWithTheChosenMember() {
        String request = "{\"xAxisNumber\": \"Account\", \"yAxisNumber\": \"fmoney\"}";
        // Linkage fixes Entity to E02. Only South's rows count, so Cost drops out and Sales is
        // 70+5=75.
        FormRuntime.customEvent(designer, "customcontrolap", "EVENT_ITEM_LINKAGE",
                itemArgs("analysis_bar_chart_bar_chart", request, "{\"dataDrillingDown\": {}, \"compLinkage\": {\"dimMap\": {\"Entity\": \"E02\"}}}"));
        JSONObject data = sentItem().getJSONObject("data");
        assertEquals("[\"Sales\"]", data.getJSONArray("categories").toJSONString());
        assertEquals("[75]", data.getJSONArray("series").getJSONObject(0).getJSONArray("data").toJSONString());

        // A next_direct drill on E00 counts its direct children E01 and E02 but not the parentless
        // E03. Sales is 100+75=175 and Cost is 40+0=40.
        String path = "{\"dataDrillingDown\": {\"path\": [{\"type\": \"next_direct\", \"dimNumber\": \"Entity\", \"seriesNumber\": \"E00\"}]}}";
        FormRuntime.customEvent(designer, "customcontrolap", "EVENT_DRILL", itemArgs("analysis_bar_chart_bar_chart", request, path));
        data = sentItem().getJSONObject("data");
        assertEquals("[175,40]", data.getJSONArray("series").getJSONObject(0).getJSONArray("data").toJSONString());
    }

    @Test
    void dashboardTakesASingleValueAndChecksItsRange() {
        // Dataset 440 (type "1") fixes the account to A01 over all entities, giving the single
        // value 100+70+5=175.
        Store.seedJson("{\"fidm_dataset\": [{\"id\": 440, \"number\": \"DS04\", \"name\": \"Sales total\", \"type\": \"1\","
                + " \"discmodel\": 10, \"chapterid\": 0}],"
                + "\"fidm_dataset_single\": [{\"id\": 441, \"dataset\": 440, \"datasrctype\": \"1\", \"datasrcid\": 2,"
                + " \"expression\": \"E.$All,A.A01\", \"value\": \"FMONEY\"}]}");
        String config = "{\"dataDrillingDown\": {}, \"dashboard\": {\"targetValueCount\": 1, \"min\": 0, \"max\": %s,"
                + " \"aimValues\": [50]}}";
        // The item is pointed at dataset 440 by rewriting its id. With max 1000, the single value
        // 175 is returned as the whole data array.
        String args = itemArgs("analysis_dashboard", "{}", String.format(config, "1000")).replace("\"400\"", "\"440\"");
        FormRuntime.customEvent(designer, "customcontrolap", "EVENT_ITEM_REFRESH", args);
        assertEquals("[175]", sentItem().getJSONArray("data").toJSONString());
        // Only max changes, to 100. The reply now carries an error message in place of data.
        args = itemArgs("analysis_dashboard", "{}", String.format(config, "100")).replace("\"400\"", "\"440\"");
        FormRuntime.customEvent(designer, "customcontrolap", "EVENT_ITEM_REFRESH", args);
        assertEquals("目标值超出范围。", sentItem().getJSONObject("error").getString("msg"));
    }
}
