/*
 * Tests the dialogs around datasets: the new-dataset type picker, the metadata save form, the
 * condition dialog, the variable picker, the filter dialog and the query save form. Each test
 * reseeds the list seed plus VARIABLES. It then opens a form directly or behind the licence check,
 * drives it through FormRuntime, and checks the printed lines or the stored fidm_dataset and
 * fidm_dataset_single rows. Save forms get the list page as parent, which is why their success
 * message is printed under fidm_dataset_list.
 */
package kd.epm.far.formplugin.common.dataset;

import static kd.bos.standin.Forms.behindLicence;
import static kd.bos.standin.Forms.open;
import static kd.bos.standin.Forms.printed;
import static kd.bos.standin.Forms.reseed;
import static kd.epm.far.formplugin.common.dataset.DatasetListJobsTest.openList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.standin.FormRuntime;
import kd.bos.standin.Store;

/** The new-dataset type picker, the dataset save form and the condition dialog. */
class DatasetDialogJobsTest {

    /**
     * Dataset DTO as JSON text whose data field is itself escaped JSON. It holds one numeric
     * column, amount, filtered "> 10". The refusal test replaces the quoted 10 with ten to make
     * that filter non-numeric.
     */
    private static final String DTO = "{\"type\": \"2\", \"style\": \"1\", \"discmodelId\": 10, \"dataSrcType\": \"4\","
            + " \"dataSrcId\": 2, \"expression\": \"Entity.E1\", \"value\": \"FMONEY\", \"groupBy\": \"\", \"orderBy\": \"\","
            + " \"data\": \"{\\\"columns\\\": [{\\\"number\\\": \\\"amount\\\", \\\"name\\\": \\\"Amount\\\", \\\"type\\\": 2,"
            + " \\\"filters\\\": [{\\\"condition\\\": \\\">\\\", \\\"value\\\": \\\"10\\\"}]}]}\"}";

    /**
     * Model 2 gets Entity (id 50, short ENT) with member E1 (id 70), and Account (id 51, short
     * ACC). Dataset 210 gets one single row. Model 10 gets five variables. VD is a dimension
     * variable on dimension 50. VT and VE carry defaults ACC.A1 and ENT.E2, VN has valuetype 2,
     * and VC is the only one with scope 2.
     */
    private static final String VARIABLES = "{"
            + "\"bcm_dimension\": [{\"id\": 50, \"model\": 2, \"number\": \"Entity\", \"shortnumber\": \"ENT\", \"name\": \"Entity\", \"membermodel\": \"bcm_entitymembertree\"},"
            + " {\"id\": 51, \"model\": 2, \"number\": \"Account\", \"shortnumber\": \"ACC\", \"name\": \"Account\"}],"
            + "\"bcm_entitymembertree\": [{\"id\": 70, \"model\": 2, \"dimension\": 50, \"number\": \"E1\", \"name\": \"Entity one\"}],"
            + "\"fidm_dataset\": [{\"id\": 210, \"number\": \"DSF\", \"name\": \"Filtered\", \"type\": \"2\", \"status\": \"1\", \"scope\": \"1\", \"discmodel\": 10}],"
            + "\"fidm_dataset_single\": [{\"id\": 310, \"dataset\": 210, \"datasrctype\": \"1\", \"datasrcid\": 2, \"expression\": \"ENT.E1,ACC.$All\", \"value\": \"FMONEY\"}],"
            + "\"fidm_disc_variable\": ["
            + " {\"id\": 600, \"number\": \"VD\", \"name\": \"Dim\", \"model\": 10, \"scope\": \"1\", \"valuetype\": \"4\", \"disc_dim\": \"50\", \"dimmembertype\": \"bcm_entitymembertree\"},"
            + " {\"id\": 601, \"number\": \"VT\", \"name\": \"Text\", \"model\": 10, \"scope\": \"1\", \"valuetype\": \"1\", \"defaultvalue\": \"ACC.A1\"},"
            + " {\"id\": 602, \"number\": \"VE\", \"name\": \"Text ENT\", \"model\": 10, \"scope\": \"1\", \"valuetype\": \"1\", \"defaultvalue\": \"ENT.E2\"},"
            + " {\"id\": 603, \"number\": \"VN\", \"name\": \"Number\", \"model\": 10, \"scope\": \"1\", \"valuetype\": \"2\"},"
            + " {\"id\": 604, \"number\": \"VC\", \"name\": \"Chapter\", \"model\": 10, \"scope\": \"2\", \"valuetype\": \"1\"}]"
            + "}";

    @BeforeEach
    void seed() {
        // The list seed loads first, and VARIABLES adds its tables to it.
        reseed(DatasetListJobsTest.SEED, VARIABLES);
    }

    /**
     * Opens the metadata save form as a child of parent, for a non-copy with dataset_id given as
     * the text "null", in category 102 of model 10.
     */
    private static IFormView openSaveForm(IFormView parent, String dto) {
        Map<String, Object> params = new HashMap<>();
        params.put("data", dto);
        params.put("isCopy", false);
        params.put("dataset_id", "null");
        params.put("categoryid", 102L);
        params.put("dmmodelid", "10");
        FormShowParameter parameter = FormRuntime.parameter("far_dataset_metasave", params);
        parameter.setParentPageId(parent.getPageId());
        return FormRuntime.start(FormRuntime.create(parameter));
    }

    @Test
    void typePickerReturnsTheTypeAndTheListOpensTheMatchingEditor() {
        IFormView list = openList();
        FormRuntime.itemClick(list, "toolbarap", "btn_newguide");
        // The picker is refused by the licence check, so it is opened behind it.
        IFormView picker = behindLicence();
        assertEquals("fidm_selectaddchaptertype", picker.getFormShowParameter().getFormId());
        // OK with no type chosen must print the required-type message. After type 3 is picked, the
        // list shows the fidm_dataset_multivalue_n editor.
        FormRuntime.click(picker, "btnok");
        assertTrue(printed("请选择“数据集类型”。"));
        FormRuntime.setValue(picker, "type", "3", -1);
        FormRuntime.click(picker, "btnok");
        assertTrue(printed("[fidm_dataset_list] show fidm_dataset_multivalue_n"));
    }

    @Test
    void newQueryOpensTheQueryStyleDisplayWithItsPlugins() {
        IFormView list = openList();
        FormRuntime.treeNodeClick(list, "treeview_group", "101");
        FormRuntime.itemClick(list, "toolbarap", "btn_newquery");
        IFormView picker = behindLicence();
        FormRuntime.setValue(picker, "type", "2", -1);
        FormRuntime.click(picker, "btnok");
        // The whole line dump is passed as the failure message, so a miss shows everything the
        // runtime printed.
        assertTrue(printed("[fidm_dataset_list] show far_dataset_display "), String.join("\n", FormRuntime.lines()));
        // The display is either the current form or, when the licence check refused it, the
        // refused one.
        IFormView display = FormRuntime.current().getFormShowParameter().getFormId().equals("far_dataset_display")
                ? FormRuntime.current() : behindLicence();
        assertEquals("far_dataset_display", display.getFormShowParameter().getFormId());
        assertFalse(((kd.bos.mvc.form.FormView) display).plugIns().isEmpty());
    }

    @Test
    void typePickerOfAChapterOpensTheGuidedEditor() {
        Map<String, Object> params = new HashMap<>();
        params.put("DISC_MODEL_ID", "10");
        params.put("chapterid", 77L);
        params.put("isFar", false);
        // Opened for chapter 77 rather than from the list, the picker shows
        // fidm_dataset_single_edit modally and passes chapterid=77 on.
        IFormView picker = open("fidm_selectaddchaptertype", params);
        FormRuntime.setValue(picker, "type", "2", -1);
        FormRuntime.click(picker, "btnok");
        assertTrue(printed("show fidm_dataset_single_edit (Modal)"));
        assertTrue(printed("chapterid=77"));
    }

    @Test
    void saveFormSavesTheDatasetAndItsSourceRow() {
        IFormView list = openList();
        IFormView save = openSaveForm(list, DTO);
        // Category 102 from the show parameter is preselected on the form.
        assertEquals(102L, ((DynamicObject) save.getModel().getValue("category")).getLong("id"));
        FormRuntime.setValue(save, "number", "NEW1", -1);
        FormRuntime.setValue(save, "name", "New dataset", -1);
        FormRuntime.click(save, "btnok");
        assertTrue(printed("[fidm_dataset_list] success: 保存成功。"));
        DynamicObject dataset = Store.rows("fidm_dataset").stream()
                .filter(d -> "NEW1".equals(d.getString("number"))).findFirst().get();
        // The stored dataset takes type 2 from the DTO and scope 1. Its single row keeps the DTO's
        // expression and a non-null data text.
        assertEquals("2", dataset.getString("type"));
        assertEquals("1", dataset.getString("scope"));
        assertEquals(102L, dataset.getLong("category.id"));
        DynamicObject single = Store.rows("fidm_dataset_single").stream()
                .filter(s -> s.getLong("dataset.id") == dataset.getLong("id")).findFirst().get();
        assertEquals("Entity.E1", single.getString("expression"));
        assertNotNull(single.getString("data"));
    }

    @Test
    void saveFormCopiesADatasetWithItsManageSettings() {
        // Gives dataset 200 a single row with one calculated item, C1, so the copy can be checked
        // for carrying it over.
        Store.seedJson("{\"fidm_dataset_single\": [{\"id\": 300, \"dataset\": 200, \"datasrctype\": \"1\", \"datasrcid\": 2,"
                + " \"expression\": \"Entity.E1\", \"value\": \"FMONEY\", \"calculateentity\": [{\"calnumber\": \"C1\", \"calname\": \"Calc\", \"calexpression\": \"FMONEY*2\"}]}]}");
        IFormView list = openList();
        Map<String, Object> params = new HashMap<>();
        // Inserts id 200 and number DS1 at the start of the DTO's JSON, making it describe the
        // dataset being copied.
        params.put("data", DTO.replace("{\"type\"", "{\"id\": 200, \"number\": \"DS1\", \"type\""));
        params.put("isCopy", true);
        params.put("dataset_id", "200");
        params.put("dmmodelid", "10");
        FormShowParameter parameter = FormRuntime.parameter("far_dataset_metasave", params);
        parameter.setParentPageId(list.getPageId());
        IFormView save = FormRuntime.start(FormRuntime.create(parameter));
        // The DTO carries no name, so the proposed name is the source's name with _copy appended.
        assertEquals("Enabled_copy", String.valueOf(save.getModel().getValue("name")));
        FormRuntime.setValue(save, "number", "DS1C", -1);
        FormRuntime.click(save, "btnok");
        DynamicObject copy = Store.rows("fidm_dataset").stream().filter(d -> "DS1C".equals(d.getString("number"))).findFirst().get();
        // No categoryid is passed, yet the copy lands in category 101. Its single row keeps C1,
        // and dataset 200 itself is still stored.
        assertEquals(101L, copy.getLong("category.id"));
        DynamicObject single = Store.rows("fidm_dataset_single").stream()
                .filter(r -> r.getLong("dataset.id") == copy.getLong("id")).findFirst().get();
        assertEquals("C1", single.getDynamicObjectCollection("calculateentity").get(0).getString("calnumber"));
        assertNotNull(Store.find("fidm_dataset", 200L));
    }

    @Test
    void saveFormRefusesAnEmptyNameADuplicateNumberAndABadCondition() {
        IFormView list = openList();
        IFormView save = openSaveForm(list, DTO);
        FormRuntime.setValue(save, "number", "NEW1", -1);
        // The name is still empty, so the save is refused.
        FormRuntime.click(save, "btnok");
        assertTrue(printed("“数据集名称”不能为空。"));
        FormRuntime.setValue(save, "name", "Copy", -1);
        // DS1 already exists in the list seed, so this number is refused as a duplicate.
        FormRuntime.setValue(save, "number", "DS1", -1);
        FormRuntime.click(save, "btnok");
        assertTrue(printed("数据集编码“DS1”已存在。"));
        // The amount filter value becomes ten, so the save is refused because the column's compare
        // value must be a number.
        IFormView bad = openSaveForm(list, DTO.replace("\\\"10\\\"", "\\\"ten\\\""));
        FormRuntime.setValue(bad, "number", "NEW2", -1);
        FormRuntime.setValue(bad, "name", "Bad", -1);
        FormRuntime.click(bad, "btnok");
        assertTrue(printed("“Amount”的比较值须为数字。"));
        // None of the three refused saves stored anything: DS1 is still single and no number
        // starts with NEW.
        assertEquals(1, Store.rows("fidm_dataset").stream().filter(d -> "DS1".equals(d.getString("number"))).count());
        assertTrue(Store.rows("fidm_dataset").stream().noneMatch(d -> d.getString("number").startsWith("NEW")));
    }

    @Test
    void conditionDialogSplitsAndRebuildsTheConditionString() {
        Map<String, Object> params = new HashMap<>();
        params.put("name", "Amount");
        // ">=10,%ab,x,y" becomes three rows: ">=" with 10, a second row holding the %ab part, and
        // "in" with x,y. Clearing the second row's text drops it, so OK rebuilds ">=10,x,y".
        params.put("conditionfield", ">=10,%ab,x,y");
        IFormView dialog = open("fidm_dataset_condition", params);
        assertEquals(3, dialog.getModel().getEntryRowCount("entryentity"));
        assertEquals("in", dialog.getModel().getValue("combofield", 2));
        assertEquals("x,y", dialog.getModel().getValue("textfield", 2));
        FormRuntime.setValue(dialog, "textfield", "", 1);
        FormRuntime.click(dialog, "btnok");
        assertTrue(printed("return data: >=10,x,y"));
    }

    @Test
    void conditionDialogRefusesAnOperatorWithoutValue() {
        Map<String, Object> params = new HashMap<>();
        params.put("conditionfield", ">=");
        // An operator with no value is refused as soon as the dialog opens.
        open("fidm_dataset_condition", params);
        assertTrue(printed("'>='条件请设置具体值。"));
    }

    @Test
    void variablePickerReturnsDimensionAndTextVariables() {
        Map<String, Object> params = new HashMap<>();
        params.put("dmmodel", 10L);
        IFormView picker = open("far_dataset_selectvar", params);
        BillList list = picker.getControl("billlistap");
        // The picker lists four of the five model-10 variables. Of the seeded rows, only VC has
        // scope 2.
        assertEquals(4, list.getRows().size());
        // VD with VN is refused because VN is not a dimension or text variable.
        FormRuntime.selectRows(picker, "billlistap", 600L, 603L);
        FormRuntime.click(picker, "btnok");
        assertTrue(printed("变量中存在日期、数字、枚举类型，请选择维度、文本类型变量。"));
        // VD is on Entity, and VE's default ENT.E2 starts with Entity's short number, so the pair
        // is refused as a duplicate dimension.
        FormRuntime.selectRows(picker, "billlistap", 600L, 602L);
        FormRuntime.click(picker, "btnok");
        assertTrue(printed("所选变量中存在重复维度。"));
        // VD with VT (ACC.A1) covers two different dimensions, so the picker returns data and
        // closes.
        FormRuntime.selectRows(picker, "billlistap", 600L, 601L);
        FormRuntime.click(picker, "btnok");
        assertTrue(printed("return data: {"));
        assertTrue(printed("[far_dataset_selectvar] close"));
    }

    /**
     * Opens the filter dialog for a dataset on model 10. filter is the saved rows as JSON text,
     * and null means none.
     */
    private static IFormView openFilter(Long datasetId, String filter) {
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", 10L);
        params.put("datasetId", datasetId);
        params.put("filter", filter);
        return open("fidm_dsfilter_entry", params);
    }

    @Test
    void filterDialogRestoresRowsAndReturnsResolvedMembers() {
        IFormView dialog = openFilter(210L, "[{\"link\": \"and\", \"dimensionNumber\": \"Entity\", \"condition\": \"=\","
                + " \"memberNumber\": \"E1\", \"value\": \"E1\"}, {\"link\": \"and\", \"dimensionNumber\": \"FMONEY\","
                + " \"condition\": \">\", \"value\": \"100\"}]");
        // The row's member number E1 is shown by its name, Entity one.
        assertEquals("Entity one", dialog.getModel().getValue("value", 0));
        FormRuntime.click(dialog, "btnok");
        // OK resolves numbers to ids: Entity gives dimensionId 50 and E1 gives memberId 70. The
        // FMONEY row, which matches no dimension, gets dimensionId 0.
        assertTrue(printed("return data: [{\"link\":\"and\",\"dimensionId\":50,\"dimensionNumber\":\"Entity\",\"condition\":\"=\",\"memberId\":70"));
        assertTrue(printed("{\"link\":\"and\",\"dimensionId\":0,\"dimensionNumber\":\"FMONEY\""));
    }

    @Test
    void filterDialogRefusesAnUnknownMemberAndAMissingDataset() {
        IFormView dialog = openFilter(210L, "[{\"link\": \"and\", \"dimensionNumber\": \"Entity\", \"condition\": \"=\","
                + " \"memberNumber\": \"E9\", \"value\": \"E9\"}]");
        FormRuntime.click(dialog, "btnok");
        // E9 is not a member of Entity, so row 1 is refused with its number quoted.
        assertTrue(printed("第1行“筛选值”录入的 “E9” 与维度成员F7页面选项不一致。"));
        // Dataset 999 does not exist, so the dialog reports it on opening.
        openFilter(999L, null);
        assertTrue(printed("数据集不存在或已删除。"));
    }

    @Test
    void filterDialogAcceptsIsNullOnAModelDimension() {
        // "is null" needs no value, and the row still resolves Entity to dimension 50.
        IFormView dialog = openFilter(210L, "[{\"link\": \"and\", \"dimensionNumber\": \"Entity\", \"condition\": \"is null\"}]");
        FormRuntime.click(dialog, "btnok");
        assertTrue(printed("return data: [{\"link\":\"and\",\"dimensionId\":50,\"dimensionNumber\":\"Entity\",\"condition\":\"is null\""));
    }

    /**
     * Query DTO whose eventParams list member E1 of ENT and A1 of ACC. tempExpression holds the
     * same two members.
     */
    private static final String QUERY_DTO = "{\"type\": \"2\", \"style\": \"1\", \"discmodelId\": 10, \"dataSrcType\": \"1\","
            + " \"dataSrcId\": 2, \"tempExpression\": \"ENT.E1,ACC.A1\", \"value\": \"FMONEY\", \"groupBy\": \"\", \"orderBy\": \"\","
            + " \"eventParams\": \"{\\\"dim\\\": [{\\\"shortNumber\\\": \\\"ENT\\\", \\\"number\\\": \\\"E1\\\", \\\"dimName\\\": \\\"Entity\\\"},"
            + " {\\\"shortNumber\\\": \\\"ACC\\\", \\\"number\\\": \\\"A1\\\", \\\"dimName\\\": \\\"Account\\\"}]}\"}";

    @Test
    void queryDatasetSaveFormBuildsTheExpressionFromTheTicksAndSaves() {
        IFormView list = openList();
        Map<String, Object> params = new HashMap<>();
        params.put("data", QUERY_DTO);
        params.put("curMap", "{}");
        params.put("isCopy", false);
        params.put("dataset_id", "null");
        params.put("categoryid", 102L);
        params.put("dmmodel_id", "10");
        FormShowParameter parameter = FormRuntime.parameter("far_dataset_info", params);
        parameter.setParentPageId(list.getPageId());
        IFormView info = FormRuntime.start(FormRuntime.create(parameter));
        // One grid row per dimension in eventParams gives two rows. details starts as the DS
        // formula built from tempExpression and value, with three empty arguments.
        assertEquals(2, info.getModel().getEntryRowCount("entryentity"));
        assertEquals("DS(\"ENT.E1,ACC.A1\",\"FMONEY\",\"\",\"\",\"\")", info.getModel().getValue("details"));
        // The test does not rely on row order, so it looks for ENT's row first.
        int ent = "ENT".equals(info.getModel().getValue("dimNumber", 0)) ? 0 : 1;
        // Ticking cur on ENT's row puts ENT.$Cur into details. The saved expression keeps it
        // together with ACC.A1.
        FormRuntime.setValue(info, "cur", true, ent);
        assertTrue(String.valueOf(info.getModel().getValue("details")).contains("ENT.$Cur"));
        FormRuntime.setValue(info, "number", "Q1", -1);
        FormRuntime.setValue(info, "name", "Query one", -1);
        FormRuntime.click(info, "btnok");
        assertTrue(printed("[fidm_dataset_list] success: 保存成功。"));
        DynamicObject dataset = Store.rows("fidm_dataset").stream().filter(d -> "Q1".equals(d.getString("number"))).findFirst().get();
        DynamicObject single = Store.rows("fidm_dataset_single").stream()
                .filter(r -> r.getLong("dataset.id") == dataset.getLong("id")).findFirst().get();
        assertTrue(single.getString("expression").contains("ENT.$Cur"), single.getString("expression"));
        assertTrue(single.getString("expression").contains("ACC.A1"), single.getString("expression"));
    }
}
