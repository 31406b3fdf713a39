/*
 * Drives the global-variable list and edit forms of disclosure model 1 to create, edit, copy,
 * delete, export and import variables, checking the stored rows afterwards. Before each test,
 * openList reseeds the Store from SEED, clears the thread cache and opens the list, which every
 * test then uses through the list field. Toolbar clicks open edit or import forms, and child()
 * returns the one just opened. variable() and variables() read the Store directly, so the checks
 * do not depend on what the grid shows.
 */
package kd.epm.far.formplugin.common.variable;

import static kd.bos.standin.Forms.child;
import static kd.bos.standin.Forms.download;
import static kd.bos.standin.Forms.downloaded;
import static kd.bos.standin.Forms.open;
import static kd.bos.standin.Forms.printed;
import static kd.bos.standin.Forms.reseed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.standin.FormRuntime;
import kd.bos.standin.Store;

/** Variables created, edited, copied, deleted, exported and imported, begun behind the licence check. */
class VariableJobsTest {

    /**
     * V01 is a text variable (valuetype 1) with default ACME. V02 has valuetype 2 and its default
     * is stored with ten decimals. Dataset 200, Sales, refers to V02, and that reference is what
     * blocks deleting V02.
     */
    private static final String SEED = "{"
            + "\"bos_user\": [{\"id\": 1, \"number\": \"admin\", \"name\": \"Administrator\"}],"
            + "\"bcm_model\": [{\"id\": 1, \"number\": \"CM01\", \"shownumber\": \"CM01\", \"name\": \"Consolidation\"}],"
            + "\"fidm_model\": [{\"id\": 1, \"number\": \"DM01\", \"name\": \"Disclosure\", \"status\": \"1\", \"modeltype\": \"1\", \"model\": 1}],"
            + "\"fidm_disc_variable\": ["
            + " {\"id\": 100, \"number\": \"V01\", \"name\": \"Company\", \"valuetype\": \"1\", \"defaultvalue\": \"ACME\", \"scope\": \"1\", \"model\": 1},"
            + " {\"id\": 101, \"number\": \"V02\", \"name\": \"Rate\", \"valuetype\": \"2\", \"defaultvalue\": \"12.5000000000\", \"scope\": \"1\", \"model\": 1}],"
            + "\"fidm_dataset\": [{\"id\": 200, \"number\": \"DS1\", \"name\": \"Sales\", \"discmodel\": 1}],"
            + "\"fidm_dataset_variable\": [{\"id\": 300, \"dataset\": 200, \"variable\": 101}]"
            + "}";

    /**
     * The list opened for model 1 before each test.
     */
    private IFormView list;

    @BeforeEach
    void openList() {
        reseed(SEED);
        ThreadCache.clear();
        Map<String, Object> params = new HashMap<>();
        params.put("dmmodelid", "1");
        list = open("fidm_disc_variable_list", params);
    }

    /**
     * Returns the first stored variable with the given number, or null. A null result is how the
     * tests prove a save was refused.
     */
    private static DynamicObject variable(String number) {
        return Store.rows("fidm_disc_variable").stream().filter(v -> number.equals(v.getString("number")))
                .findFirst().orElse(null);
    }

    @Test
    void createAndEditVariable() {
        // The list shows V02's stored "12.5000000000" as 12.5.
        assertTrue(printed("number=V02") && printed("defaultvalue=12.5"));
        FormRuntime.itemClick(list, "toolbarap", "btn_addnew");
        IFormView edit = child();
        FormRuntime.setValue(edit, "number", "V03", -1);
        FormRuntime.setValue(edit, "name", "Year", -1);
        // For a date variable (valuetype 3), the date field becomes the stored default. Date(0) is
        // saved as "1970-01-01", and scope is set to "1" even though the test never fills it in.
        FormRuntime.setValue(edit, "valuetype", "3", -1);
        FormRuntime.setValue(edit, "datevalue", new java.util.Date(0), -1);
        FormRuntime.itemClick(edit, "toolbarap", "btn_save");
        DynamicObject saved = variable("V03");
        assertNotNull(saved);
        assertEquals("1970-01-01", saved.getString("defaultvalue"));
        assertEquals("1", saved.getString("scope"));
        assertTrue(printed("[fidm_disc_variable_list] success: 保存成功。"));

        // A number link opens the edit form as a modal with the model id and scope. The test then
        // opens the same form directly with pkId to edit it.
        FormRuntime.hyperLinkClick(list, "billlistap", 100L, "number");
        assertTrue(printed("show fidm_disc_variable (Modal) {DISC_MODEL_ID=1, varscop=1}"));
        Map<String, Object> params = new HashMap<>();
        params.put("pkId", 100L);
        params.put("DISC_MODEL_ID", "1");
        edit = open("fidm_disc_variable", params);
        // A text variable's default is edited in textareavalue, and saving writes that text back
        // to defaultvalue.
        assertEquals("ACME", edit.getModel().getValue("textareavalue"));
        FormRuntime.setValue(edit, "textareavalue", "Globex", -1);
        FormRuntime.itemClick(edit, "toolbarap", "btn_save");
        assertEquals("Globex", Store.find("fidm_disc_variable", 100L).getString("defaultvalue"));
    }

    @Test
    void dimensionVariableOpensAndItsSaveIsRefused() {
        // A dimension variable (valuetype 4) whose default is member id 500 opens with membervalue
        // resolved to member E1, and shows a tip that such variables can no longer be added or
        // updated.
        Store.seedJson("{\"bcm_entitymembertree\": [{\"id\": 500, \"number\": \"E1\", \"name\": \"Entity 1\"}],"
                + "\"fidm_disc_variable\": [{\"id\": 102, \"number\": \"V06\", \"name\": \"Org\", \"valuetype\": \"4\","
                + " \"dimmembertype\": \"bcm_entitymembertree\", \"defaultvalue\": \"500\", \"scope\": \"1\", \"model\": 1}]}");
        Map<String, Object> params = new HashMap<>();
        params.put("pkId", 102L);
        params.put("DISC_MODEL_ID", "1");
        IFormView edit = open("fidm_disc_variable", params);
        assertEquals("E1", ((DynamicObject) edit.getModel().getValue("membervalue")).getString("number"));
        assertTrue(printed("tip: 维度类型的全局变量不再支持新增和更新"));

        // Saving a new valuetype 4 variable gives the same text as an error, and nothing is
        // stored.
        FormRuntime.itemClick(list, "toolbarap", "btn_addnew");
        IFormView added = child();
        FormRuntime.setValue(added, "number", "V07", -1);
        FormRuntime.setValue(added, "name", "Entity", -1);
        FormRuntime.setValue(added, "valuetype", "4", -1);
        FormRuntime.itemClick(added, "toolbarap", "btn_save");
        assertTrue(printed("error: 维度类型的全局变量不再支持新增和更新"), String.join("\n", FormRuntime.lines()));
        assertNull(variable("V07"));
    }

    @Test
    void saveWithEmptyNumberIsRefused() {
        // A variable with no number is refused with an error, and the table keeps its two seeded
        // rows.
        FormRuntime.itemClick(list, "toolbarap", "btn_addnew");
        IFormView edit = child();
        FormRuntime.setValue(edit, "name", "No number", -1);
        FormRuntime.setValue(edit, "valuetype", "1", -1);
        FormRuntime.itemClick(edit, "toolbarap", "btn_save");
        assertTrue(printed("error: 编码不能为空。"));
        assertNull(variable(""));
        assertEquals(2, Store.rows("fidm_disc_variable").size());
    }

    @Test
    void saveAndNewStartsTheNextVariable() {
        // Saving with V01's number reports that the number already exists. After the number is
        // changed to V04, btn_addnew saves it and clears the form for the next variable.
        FormRuntime.itemClick(list, "toolbarap", "btn_addnew");
        IFormView edit = child();
        FormRuntime.setValue(edit, "number", "V01", -1);
        FormRuntime.setValue(edit, "name", "Duplicate", -1);
        FormRuntime.setValue(edit, "valuetype", "1", -1);
        FormRuntime.itemClick(edit, "toolbarap", "btn_save");
        assertTrue(printed("编码“V01”已存在。"));
        FormRuntime.setValue(edit, "number", "V04", -1);
        FormRuntime.itemClick(edit, "toolbarap", "btn_addnew");
        assertNotNull(variable("V04"));
        assertTrue(edit.getModel().getValue("number") == null || "".equals(edit.getModel().getValue("number")));
    }

    @Test
    void enumVariableTakesTheTickedItemAsDefaultAndRefusesRepeatedItems() {
        FormRuntime.itemClick(list, "toolbarap", "btn_addnew");
        IFormView edit = child();
        FormRuntime.setValue(edit, "number", "V05", -1);
        FormRuntime.setValue(edit, "name", "Grade", -1);
        // For an enum variable (valuetype 5), two entry rows both numbered A are refused as a
        // repeat, and nothing is stored. Once row 1 is renumbered B, the save stores both entries
        // and uses the ticked row's number B as the default.
        FormRuntime.setValue(edit, "valuetype", "5", -1);
        edit.getModel().batchCreateNewEntryRow("entryentity", 2);
        FormRuntime.setValue(edit, "enum_number", "A", 0);
        FormRuntime.setValue(edit, "enum_name", "Alpha", 0);
        FormRuntime.setValue(edit, "enum_number", "A", 1);
        FormRuntime.setValue(edit, "enum_name", "Beta", 1);
        FormRuntime.setValue(edit, "isdefault", true, 1);
        FormRuntime.itemClick(edit, "toolbarap", "btn_save");
        assertTrue(printed("error: 枚举项编码“A”重复。"));
        assertNull(variable("V05"));
        FormRuntime.setValue(edit, "enum_number", "B", 1);
        FormRuntime.itemClick(edit, "toolbarap", "btn_save");
        DynamicObject saved = variable("V05");
        assertEquals("B", saved.getString("defaultvalue"));
        assertEquals(2, saved.getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void copyAndDeleteVariables() {
        // Copying V01 appends "copy" to both number and name and keeps the default ACME.
        FormRuntime.selectRows(list, "billlistap", 100L);
        FormRuntime.itemClick(list, "toolbarap", "btn_copy");
        DynamicObject copy = variable("V01copy");
        assertNotNull(copy);
        assertEquals("Companycopy", copy.getString("name"));
        assertEquals("ACME", copy.getString("defaultvalue"));
        assertTrue(printed("success: 复制成功。"));

        // Of the two selected variables, V02 is kept because dataset Sales uses it, and a tip
        // names both. V01 is deleted, so the count reported is one.
        FormRuntime.selectRows(list, "billlistap", 100L, 101L);
        FormRuntime.itemClick(list, "toolbarap", "btn_delete");
        FormRuntime.confirm(list, MessageBoxResult.Yes);
        assertNull(Store.find("fidm_disc_variable", 100L));
        assertNotNull(Store.find("fidm_disc_variable", 101L));
        assertTrue(printed("tip: 全局变量“Rate”已被数据集“Sales”引用，不能删除。"));
        assertTrue(printed("success: 成功删除1条数据。"));
    }

    /**
     * Builds one line per variable from its number, name, value type, default and enum entries
     * (number, name, default flag), sorted so that the comparison ignores Store order.
     */
    private static List<String> variables() {
        return Store.rows("fidm_disc_variable").stream().map(v -> v.getString("number") + " " + v.getString("name") + " "
                + v.getString("valuetype") + " " + v.getString("defaultvalue") + " " + v.getDynamicObjectCollection("entryentity").stream()
                .map(e -> e.getString("enum_number") + e.getString("enum_name") + e.getBoolean("isdefault")).toList()).sorted().toList();
    }

    @Test
    void exportWritesTheModelsVariablesThatImportBackIntoAnEmptiedModel() throws Exception {
        // Adds an enum variable V06 whose second entry, B, is the default. The round trip below
        // then also covers the entries and their default flag.
        Store.seedJson("{\"fidm_disc_variable\": [{\"id\": 102, \"number\": \"V06\", \"name\": \"Grade\", \"valuetype\": \"5\","
                + " \"defaultvalue\": \"B\", \"scope\": \"1\", \"model\": 1, \"entryentity\": [{\"enum_number\": \"A\", \"enum_name\": \"Alpha\"},"
                + " {\"enum_number\": \"B\", \"enum_name\": \"Beta\", \"isdefault\": true}]}]}");
        FormRuntime.itemClick(list, "toolbarap", "btn_export");
        assertTrue(printed("success: 全局变量列表导出成功。"));
        assertTrue(downloaded().contains("V01\tCompany\t1\tACME") && downloaded().contains("V02"), downloaded());
        List<String> exported = variables();
        // All three variables are deleted before the import, so type "new" recreates each one. The
        // result must equal the snapshot taken before the deletion.
        Store.delete("fidm_disc_variable", List.of(100L, 101L, 102L));
        FormRuntime.itemClick(list, "toolbarap", "btn_import");
        IFormView start = child();
        // download() gives the path of the exported file, so the import reads exactly what the
        // export wrote.
        FormRuntime.setValue(start, "filepath", download().toString(), -1);
        FormRuntime.setValue(start, "importtype", "new", -1);
        FormRuntime.setValue(start, "keyfields", "number", -1);
        FormRuntime.click(start, "btnok");
        assertEquals(exported, variables());
    }

    @Test
    void importAddsAndUpdatesVariablesFromAFile() throws Exception {
        Path file = Files.createTempFile("variables", ".txt");
        // The entries column holds JSON, with enum names keyed by locale.
        Files.writeString(file, "number\tname\tvaluetype\tdefaultvalue\tentryentity\n"
                + "V01\tCompany\t1\tInitech\t[]\n"
                + "V09\tLevel\t5\tB\t[{\"enum_number\":\"A\",\"enum_name\":{\"zh_CN\":\"Alpha\"}},"
                + "{\"enum_number\":\"B\",\"enum_name\":{\"zh_CN\":\"Beta\"}}]\n"
                + "V10\tBad rate\t2\tabc\t[]\n");
        FormRuntime.itemClick(list, "toolbarap", "btn_import");
        IFormView start = child();
        FormRuntime.setValue(start, "filepath", file.toString(), -1);
        // With overridenew, V01 is updated in place (id 100 keeps its row) and V09 is added. The
        // last row, V10, has valuetype 2 with the default "abc", so it is not stored.
        FormRuntime.setValue(start, "importtype", "overridenew", -1);
        FormRuntime.setValue(start, "keyfields", "number", -1);
        FormRuntime.click(start, "btnok");
        assertEquals("Initech", Store.find("fidm_disc_variable", 100L).getString("defaultvalue"));
        DynamicObject level = variable("V09");
        assertNotNull(level);
        assertEquals(2, level.getDynamicObjectCollection("entryentity").size());
        // No isdefault is given in the file, yet entry B is flagged as default because it matches
        // the default value B.
        assertTrue(level.getDynamicObjectCollection("entryentity").get(1).getBoolean("isdefault"));
        assertNull(variable("V10"));
    }
}
