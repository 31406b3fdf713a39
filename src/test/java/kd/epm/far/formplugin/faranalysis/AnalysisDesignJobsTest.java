/*
 * Drives the analysis board designer form end to end: each test reseeds the store from the board
 * seed, opens the designer on template 200 of model 10, fires custom-control events at it and
 * checks the printed lines and stored rows. The export, mapping, image and preview tests all call
 * openDesigner, so its parameters fix the board every one of those tests works on. Save events
 * build their payload with saveArgs, which puts one bar-chart item beside fixed query and page
 * configs. The library tests seed extra rows before opening, because the designer reads those rows
 * when their events arrive.
 */
package kd.epm.far.formplugin.faranalysis;

import static kd.bos.standin.Forms.behindLicence;
import static kd.bos.standin.Forms.open;
import static kd.bos.standin.Forms.printed;
import static kd.bos.standin.Forms.reseed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.standin.FormRuntime;
import kd.bos.standin.Store;

/** Designing a board in [far_analysisdesign], begun behind the licence check. */
class AnalysisDesignJobsTest {

    /**
     * Runs before every test, so rows written by an earlier test, such as the edit lock row, do
     * not carry into the next one.
     */
    @BeforeEach
    void seed() {
        reseed(AnalysisBoardJobsTest.SEED);
        // The assertions depend on lines the runtime prints, so echo must be switched on before
        // any form opens.
        FormRuntime.setEcho(true);
    }

    /**
     * Package-visible and static because the other board tests open the same designer; templateID
     * 200 and dmmodelid 10 match the template and model that the seeded chapter and dataset rows
     * point at.
     */
    static IFormView openDesigner() {
        Map<String, Object> params = new HashMap<>();
        params.put("templateID", 200L);
        params.put("dmmodelid", 10L);
        return open("far_analysisdesign", params);
    }

    /**
     * Builds one item as JSON text by plain concatenation, with id and number given the same
     * value; the name goes in as is, so it must not contain quotes or backslashes.
     */
    private static String item(String id, String name) {
        return "{\"id\": \"" + id + "\", \"number\": \"" + id + "\", \"name\": \"" + name + "\", \"type\": \"analysis_bar_chart_bar_chart\"}";
    }

    /**
     * The payload holds three objects, item 9001, query 9002 and page 9003, which is why a
     * successful save leaves three entries on the default chapter.
     */
    private static String saveArgs(String itemName) {
        return "{\"itemList\": [" + item("9001", itemName) + "],"
                + " \"queryConfig\": {\"id\": \"9002\", \"type\": \"analysis_query\", \"dimList\": []},"
                + " \"pageConfig\": {\"id\": \"9003\", \"type\": \"analysis_page\"}}";
    }

    @Test
    void openSendsTheBoardAndASecondOpenSeesTheLock() {
        IFormView designer = openDesigner();
        assertNotNull(designer);
        assertTrue(printed("[far_analysisdesign] custom customcontrolap"));
        // Opening creates the default chapter and writes one lock row for the board.
        assertEquals(1, Store.rows("fidm_chapter").size());
        assertEquals(1, Store.rows("bos_datalock").size());
        // A second open finds that lock row and prints the view-only notice instead of opening for
        // editing.
        openDesigner();
        assertTrue(printed("正在编辑该分析看板，当前仅为查看。"));
    }

    @Test
    void saveKeepsTheComponentsOfTheDefaultChapter() {
        IFormView designer = openDesigner();
        FormRuntime.customEvent(designer, "customcontrolap", "EVENT_SAVE", saveArgs("Sales"));
        assertTrue(printed("保存成功。"));
        // Item 9001 is stored in the component library under its own id, with type "22" for the
        // bar chart.
        DynamicObject module = Store.find("fidm_modulerepository", 9001L);
        assertEquals("22", module.getString("type"));
        // The three entries match the three objects sent by saveArgs.
        assertEquals(3, Store.rows("fidm_chapter").get(0).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void saveRefusesAnEmptyOrTooLongComponentName() {
        IFormView designer = openDesigner();
        // An empty name and a 51-character name are each refused; 51 is the shortest length above
        // the limit of 50 named in the message.
        FormRuntime.customEvent(designer, "customcontrolap", "EVENT_SAVE", saveArgs(""));
        assertTrue(printed("组件名称不能为空。"));
        FormRuntime.customEvent(designer, "customcontrolap", "EVENT_SAVE", saveArgs("x".repeat(51)));
        assertTrue(printed("组件名称长度不得超过50个字符。"));
        // Neither refused save writes a library row.
        assertEquals(0, Store.rows("fidm_modulerepository").size());
    }

    @Test
    void addVariableAndDatasetOpenTheirEditors() {
        IFormView designer = openDesigner();
        FormRuntime.customEvent(designer, "customcontrolap", "EVENT_VAR_ADD", "{}");
        assertTrue(printed("show fidm_disc_variable"));
        FormRuntime.customEvent(designer, "customcontrolap", "EVENT_DS_ADD", "{}");
        assertTrue(printed("show fidm_selectaddchaptertype"));
    }

    @Test
    void componentSavedToTheLibraryIsAddedBack() {
        // The component data seed supplies dataset 400, which the item refers to; catalog 500 in
        // model 10 gives the save dialog a catalog to file the component under.
        Store.seedJson(AnalysisComponentDataTest.DATA);
        Store.seedJson("{\"fidm_modulecatalog\": [{\"id\": 500, \"model\": 10, \"number\": \"root\", \"name\": \"Library\","
                + " \"catalogtype\": \"1\"}]}");
        IFormView designer = openDesigner();
        String item = "{\"id\": \"9001\", \"pid\": \"0\", \"name\": \"Sales chart\", \"type\": \"analysis_bar_chart_bar_chart\","
                + " \"dataset\": {\"id\": \"400\", \"request\": {}}}";
        // Saving to the library shows a dialog instead of storing at once; behindLicence then
        // hands the test that dialog so it can be filled in.
        FormRuntime.customEvent(designer, "customcontrolap", "EVENT_MODULE_SAVE", "{\"item\": " + item + "}");
        assertTrue(printed("show far_module_reportity_bak"));
        IFormView save = behindLicence();
        // The dialog arrives prefilled with the item's name.
        assertEquals("Sales chart", save.getModel().getValue("name"));
        FormRuntime.setValue(save, "number", "M01", 0);
        FormRuntime.setValue(save, "catalog", 500L, 0);
        FormRuntime.click(save, "btnok");
        DynamicObject module = Store.rows("fidm_modulerepository").stream()
                .filter(m -> "M01".equals(m.getString("number"))).findFirst().get();
        assertEquals("22", module.getString("type"));
        assertEquals("16", module.getString("applytype"));

        // Adding the new module back by its id sends the item with a copyfrom pointing at that
        // module, followed by the result event under primary key k2.
        FormRuntime.customEvent(designer, "customcontrolap", "EVENT_MODULE_ADDITEM",
                "{\"primaryKey\": \"k2\", \"moduleId\": \"" + module.getLong("id") + "\"}");
        assertTrue(printed("\"copyfrom\":{\"id\":\"" + module.getLong("id") + "\",\"type\":\"module\"}"));
        assertTrue(printed("DATA_MODULE_ADDITEM_RESULT"));
    }

    @Test
    void addingALibraryComponentCopiesItsDatasetIntoTheChapter() {
        Store.seedJson(AnalysisComponentDataTest.DATA);
        // The properties value is JSON inside a JSON string, so its quotes are escaped twice.
        Store.seedJson("{\"fidm_modulerepository\": [{\"id\": 600, \"model\": 10, \"number\": \"M02\", \"name\": \"Sales chart\","
                + " \"type\": \"22\", \"status\": \"1\", \"applytype\": \"16\", \"properties\": \"{\\\"id\\\": \\\"9001\\\", \\\"pid\\\": \\\"0\\\","
                + " \\\"type\\\": \\\"analysis_bar_chart_bar_chart\\\", \\\"dataset\\\": {\\\"id\\\": \\\"400\\\"}}\"}]}");
        IFormView designer = openDesigner();
        FormRuntime.customEvent(designer, "customcontrolap", "EVENT_MODULE_ADDITEM", "{\"primaryKey\": \"k2\", \"moduleId\": \"600\"}");
        long chapterId = Store.rows("fidm_chapter").get(0).getLong("id");
        // Adding module 600 copies its dataset into one dataset row owned by the board's chapter,
        // so exactly one row carries that chapter id.
        assertEquals(1, Store.rows("fidm_dataset").stream().filter(d -> d.getLong("chapterid") == chapterId).count());
    }

    @Test
    void choosingADatasetSendsItsColumns() {
        Store.seedJson(AnalysisComponentDataTest.DATA);
        IFormView designer = openDesigner();
        // The F7 event records primary key k3 and item 9001; the f7Select that follows picks
        // dataset 400, and the reply carries that dataset's number DS01 and its column types.
        FormRuntime.customEvent(designer, "customcontrolap", "EVENT_DS_F7",
                "{\"primaryKey\": \"k3\", \"type\": \"analysis_bar_chart_bar_chart\", \"itemId\": \"9001\"}");
        FormRuntime.f7Select(designer, "dataset_basedata", 400L);
        assertTrue(printed("DATA_DS_F7_RESULT"));
        assertTrue(printed("\"number\":\"DS01\""));
        assertTrue(printed("\"col_type\":\"2\""));
    }
}
