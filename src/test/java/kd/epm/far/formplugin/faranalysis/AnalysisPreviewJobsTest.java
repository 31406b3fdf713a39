/*
 * Covers board preview with parameters. A designer event or the board list's preview button opens
 * the preview config form; the test picks a member or value there and confirms, and the previewed
 * data or the chosen value is checked. CUR_DATASET adds dataset 410, whose expression takes the
 * current entity and all accounts, so a chosen entity member narrows its rows. DIM is the entity
 * dimension used as a query parameter. The tests cover a single member, recorded members of a
 * multi-value parameter, an enum variable, a refresh fixed to one member, and a preview started
 * from the list.
 */
package kd.epm.far.formplugin.faranalysis;

import static kd.bos.standin.Forms.behindLicence;
import static kd.bos.standin.Forms.open;
import static kd.bos.standin.Forms.printed;
import static kd.bos.standin.Forms.reseed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.standin.FormRuntime;
import kd.bos.standin.Store;

/** Preview with parameters, [far_preview_config] then the components' data for the chosen member. */
class AnalysisPreviewJobsTest {

    /**
     * chapterid 0 ties dataset 410 to no chapter.
     */
    private static final String CUR_DATASET = "{"
            + "\"fidm_dataset\": [{\"id\": 410, \"number\": \"DS02\", \"name\": \"Current entity\", \"type\": \"2\", \"discmodel\": 10,"
            + " \"chapterid\": 0}],"
            + "\"fidm_dataset_single\": [{\"id\": 411, \"dataset\": 410, \"datasrctype\": \"1\", \"datasrcid\": 2,"
            + " \"expression\": \"E.$Cur,A.$All\", \"value\": \"FMONEY\"}]"
            + "}";

    /**
     * The multi-value test rewrites its isDim value and adds recorded members by string replace,
     * so this text must keep the exact spacing that replace searches for.
     */
    private static final String DIM = "{\"id\": \"50\", \"number\": \"Entity\", \"shortNumber\": \"E\", \"name\": \"组织\","
            + " \"isDim\": \"1\", \"entityName\": \"bcm_entitymembertree\"}";

    private IFormView designer;

    @BeforeEach
    void seed() {
        reseed(AnalysisBoardJobsTest.SEED, AnalysisComponentDataTest.DATA, CUR_DATASET);
        designer = AnalysisDesignJobsTest.openDesigner();
    }

    @Test
    void chosenParameterGoesIntoThePreview() {
        // DIM in queryConfig becomes a field on the config form, and the same DIM in the item's
        // dimParams links dataset 410 to that field.
        String args = "{\"chapterId\": \"1\", \"queryConfig\": {\"dimList\": [" + DIM + "]},"
                + " \"pageConfig\": {\"id\": \"9003\", \"type\": \"analysis_page\"},"
                + " \"itemList\": [{\"id\": \"9001\", \"name\": \"Chart\", \"type\": \"analysis_bar_chart_bar_chart\","
                + " \"dataset\": {\"id\": \"410\", \"dimParams\": [" + DIM + "], \"request\": {}}}]}";
        FormRuntime.customEvent(designer, "customcontrolap", "EVENT_PREVIEW", args);
        assertTrue(printed("show far_preview_config"));
        IFormView config = behindLicence();
        // Choosing member 62 for the entity field makes the previewed data carry E02, that
        // member's number.
        FormRuntime.setValue(config, "entity", 62L, 0);
        FormRuntime.click(config, "btnok");
        assertTrue(printed("DATA_PREVIEW"));
        assertTrue(printed("\"number\":\"E02\""));
    }

    @Test
    void recordedMembersOfAMultiValueParameterAreShownLocked() {
        // The replace turns DIM into isDim "2" with recorded member 61 and modifyvalueid 62.
        String dim = DIM.replace("\"isDim\": \"1\"", "\"isDim\": \"2\", \"members\": [{\"id\": \"61\"}], \"modifyvalueid\": \"62\"");
        String args = "{\"queryConfig\": {\"dimList\": []}, \"pageConfig\": {\"id\": \"9003\"},"
                + " \"item\": {\"id\": \"9001\", \"type\": \"analysis_bar_chart_bar_chart\", \"dataset\": {\"id\": \"410\", \"dimParams\": [" + dim + "]}}}";
        FormRuntime.customEvent(designer, "customcontrolap", "EVENT_INDIVIDUALIZED_SETTING", args);
        IFormView config = behindLicence();
        DynamicObjectCollection members = (DynamicObjectCollection) config.getModel().getValue("Entity");
        // Only id 62 ends up in the Entity field, and the config form prints that the entity field
        // is disabled.
        assertEquals(List.of(62L), members.stream().map(m -> m.getLong("fbasedataid")).collect(Collectors.toList()));
        assertTrue(printed("[far_preview_config] enable false: entity"));
    }

    @Test
    void currentMemberParameterNarrowsTheData() {
        // Starts from the shared item args and swaps dataset 400 with no parameters for dataset
        // 410 with the entity fixed to E02; the replace text must match the shared args exactly.
        String args = AnalysisComponentDataTest.itemArgs("analysis_bar_chart_bar_chart",
                "{\"xAxisNumber\": \"Account\", \"yAxisNumber\": \"fmoney\"}", "{\"dataDrillingDown\": {}}")
                .replace("\"id\": \"400\", \"dimParams\": []",
                        "\"id\": \"410\", \"dimParams\": [{\"shortNumber\": \"E\", \"member\": {\"number\": \"E02\"}}]");
        FormRuntime.customEvent(designer, "customcontrolap", "EVENT_ITEM_REFRESH", args);
        JSONObject data = AnalysisComponentDataTest.sentItem().getJSONObject("data");
        // With the entity fixed at E02, only the Sales category remains, with the value 75.
        assertEquals("[\"Sales\"]", data.getJSONArray("categories").toJSONString());
        assertEquals("[75]", data.getJSONArray("series").getJSONObject(0).getJSONArray("data").toJSONString());
    }

    @Test
    void boardPreviewFromTheListKeepsTheChosenMemberAndShowsTheResult() {
        String query = "{\"id\": \"700\", \"type\": \"analysis_query\", \"dimList\": [" + DIM + "]}";
        // Clears the setup data so that the board's chapter can be seeded with a single entry
        // pointing at query module 700.
        Store.clear();
        Store.seedJson(AnalysisBoardJobsTest.SEED);
        Store.seedJson(AnalysisComponentDataTest.DATA);
        // JSONObject.toJSONString quotes and escapes the query, so properties holds the query JSON
        // as a string.
        Store.seedJson("{\"fidm_modulerepository\": [{\"id\": 700, \"model\": 10, \"number\": \"Q\", \"name\": \"Q\","
                + " \"type\": \"21\", \"properties\": " + JSONObject.toJSONString(query) + "}],"
                + "\"fidm_chapter\": [{\"id\": 300, \"model\": 10, \"template\": 200, \"number\": \"DefaultChapter\","
                + " \"name\": \"DefaultChapter\", \"entryentity\": [{\"id\": 301, \"module\": 700}]}]}");
        IFormView list = open("far_analysis_list", AnalysisBoardJobsTest.modelParams());
        FormRuntime.selectRows(list, "billlistap", 200L);
        FormRuntime.itemClick(list, "toolbarap", "bar_preview");
        IFormView config = behindLicence();
        FormRuntime.setValue(config, "entity", 62L, 0);
        FormRuntime.click(config, "btnok");
        // Confirming writes the chosen member's number back into the query module's properties.
        String saved = Store.find("fidm_modulerepository", 700L).getString("properties");
        assertTrue(saved.contains("\"number\":\"E02\""));

        java.util.Map<String, Object> params = new java.util.HashMap<>();
        params.put("dmmodelid", 10L);
        params.put("templateId", 200L);
        // The result form is opened with the saved query and no items, and the test checks only
        // that it sends its data to its custom control.
        params.put("previewResultStr", "{\"queryConfig\": " + query + ", \"pageConfig\": {\"id\": \"9003\"}, \"itemList\": []}");
        open("far_analysispreviewresult", params);
        assertTrue(printed("[far_analysispreviewresult] custom customcontrolap"));
    }

    @Test
    void enumVariableParameterIsChosenFromItsItems() {
        // The variable is shown on the config form as a field named by its number V1 and preset to
        // its default Actual; choosing Budget sends Budget back as the new defaultvalue.
        String variable = "{\"number\": \"V1\", \"name\": \"Scenario\", \"valuetype\": 5, \"vartype\": \"1\","
                + " \"enums\": [{\"number\": \"Actual\"}, {\"number\": \"Budget\"}], \"defaultvalue\": \"Actual\"}";
        String args = "{\"chapterId\": \"1\", \"queryConfig\": {\"dimList\": [" + variable + "]},"
                + " \"pageConfig\": {\"id\": \"9003\"}, \"itemList\": []}";
        FormRuntime.customEvent(designer, "customcontrolap", "EVENT_PREVIEW", args);
        IFormView config = behindLicence();
        assertEquals("Actual", config.getModel().getValue("V1"));
        FormRuntime.setValue(config, "V1", "Budget", 0);
        FormRuntime.click(config, "btnok");
        assertTrue(printed("\"defaultvalue\":\"Budget\""));
    }
}
