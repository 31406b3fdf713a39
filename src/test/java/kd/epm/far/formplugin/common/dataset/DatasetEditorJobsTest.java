/*
 * Drives the dataset editor form fidm_dataset_single_edit through FormRuntime, opened with
 * dmmodelid 10 beneath the list from DatasetListJobsTest.openList, and checks the rows it writes
 * to fidm_dataset and fidm_dataset_single. Each test writes an expression in one of two ways. It
 * either goes through a member guide or picker opened from the editor, or sets the expression
 * directly. The test then clicks btn_ok and reads the stored result back by dataset number with
 * single or category. Every test starts from the list's SEED together with
 * DatasetManageJobsTest.DATA.
 */
package kd.epm.far.formplugin.common.dataset;

import static kd.bos.standin.Forms.behindLicence;
import static kd.bos.standin.Forms.printed;
import static kd.bos.standin.Forms.reseed;
import static kd.epm.far.formplugin.common.dataset.DatasetListJobsTest.openList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.FormRuntime;
import kd.bos.standin.Forms;
import kd.bos.standin.Store;

/** The single-value / multi-row dataset editor and its member guide. */
class DatasetEditorJobsTest {

    @BeforeEach
    void seed() {
        // Both seed strings are given so each test sees the list data and the manage data
        // together, including the dataset reached as id 220 and number DSM below.
        reseed(DatasetListJobsTest.SEED, DatasetManageJobsTest.DATA);
    }

    /**
     * The list is opened first so the editor can take its page id as parent. A null datasetId
     * sends only dmmodelid and type and opens in ADDNEW status. An id adds dataset_id, isCopy and
     * scope "1" and opens in EDIT status, so a copy is also opened in EDIT status and differs only
     * by isCopy being true.
     */
    static IFormView openEditor(String type, String datasetId, Boolean isCopy) {
        IFormView list = openList();
        Map<String, Object> params = new HashMap<>();
        params.put("dmmodelid", "10");
        params.put("type", type);
        if (datasetId != null) {
            params.put("dataset_id", datasetId);
            params.put("isCopy", isCopy);
            params.put("scope", "1");
        }
        FormShowParameter p = FormRuntime.parameter("fidm_dataset_single_edit", params);
        p.setParentPageId(list.getPageId());
        p.setStatus(datasetId == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return FormRuntime.start(FormRuntime.create(p));
    }

    /**
     * Two lookups are needed because the single row is keyed by the dataset id, not the number.
     * The number is first turned into a fidm_dataset id, then the fidm_dataset_single row pointing
     * at it is read with only expression, datasrcid, value and groupby. A check through this
     * helper therefore depends on the save having written both rows.
     */
    private static DynamicObject single(String number) {
        DynamicObject dataset = QueryServiceHelper.queryOne("fidm_dataset", "id", new QFilter("number", "=", number).toArray());
        return QueryServiceHelper.queryOne("fidm_dataset_single", "expression,datasrcid,value,groupby",
                new QFilter("dataset", "=", dataset.getLong("id")).toArray());
    }

    /**
     * Single-value path with source type 1 and source id 2: the guide picks dimension node 50 and
     * member node 70 in Member view. addoneb then btnok write ENT.E1 back into the editor, and the
     * same text is what gets stored for NEW1.
     */
    @Test
    void guideWritesTheExpressionAndTheSingleValueDatasetIsSaved() {
        IFormView editor = openEditor("1", null, null);
        FormRuntime.setValue(editor, "datasrctype", "1", -1);
        FormRuntime.setValue(editor, "datasrcid", "2", -1);
        FormRuntime.click(editor, "guide");
        IFormView guide = behindLicence();
        assertEquals("fidm_dataset_dim_guide", guide.getFormShowParameter().getFormId());
        FormRuntime.treeNodeClick(guide, "treeviewap", "50");
        FormRuntime.treeNodeClick(guide, "membertreeap", "70");
        FormRuntime.setValue(guide, "viewcombo", "Member", -1);
        FormRuntime.click(guide, "addoneb");
        FormRuntime.click(guide, "btnok");
        assertEquals("ENT.E1", editor.getModel().getValue("expression"));
        FormRuntime.setValue(editor, "number", "NEW1", -1);
        FormRuntime.setValue(editor, "name", "New one", -1);
        FormRuntime.click(editor, "btn_ok");
        assertTrue(printed("保存成功"));
        assertEquals("ENT.E1", single("NEW1").getString("expression"));
    }

    @Test
    void multiRowDatasetTakesColumnMembersFromThePicker() {
        IFormView editor = openEditor("2", null, null);
        FormRuntime.setValue(editor, "datasrctype", "1", -1);
        FormRuntime.setValue(editor, "datasrcid", "2", -1);
        FormRuntime.setValue(editor, "expression", "ENT.$All,ACC.A.Descendants", -1);
        FormRuntime.setValue(editor, "dimnum", "Account", -1);
        FormRuntime.click(editor, "memberselect");
        IFormView picker = behindLicence();
        FormRuntime.treeNodeClick(picker, "membertreeap", "81");
        FormRuntime.click(picker, "addoneb");
        FormRuntime.click(picker, "btnok");
        assertEquals("[\"A1\"]", editor.getModel().getValue("memnum"));
        // Set with commas on both sides as ",ENT," but read back as "ENT" after the save, so the
        // stored groupby loses the surrounding commas.
        FormRuntime.setValue(editor, "groupby", ",ENT,", -1);
        FormRuntime.setValue(editor, "number", "NEW2", -1);
        FormRuntime.setValue(editor, "name", "Rows", -1);
        FormRuntime.click(editor, "btn_ok");
        assertTrue(printed("保存成功"));
        DynamicObject single = single("NEW2");
        assertEquals("ENT.$All,ACC.A.Descendants", single.getString("expression"));
        assertEquals("ENT", single.getString("groupby"));
    }

    @Test
    void editAndCopyAnExistingDataset() {
        // The edit open loads DSM's stored expression, and saving the changed text must leave the
        // dataset in category 101. The copy open then saves it under the new number DSM2, carrying
        // the edited expression and the same category 101.
        IFormView editor = openEditor("2", "220", false);
        assertEquals("ENT.$All,ACC.A.Descendants", editor.getModel().getValue("expression"));
        FormRuntime.setValue(editor, "expression", "ENT.E1,ACC.A.Descendants", -1);
        FormRuntime.click(editor, "btn_ok");
        assertEquals("ENT.E1,ACC.A.Descendants", single("DSM").getString("expression"));
        assertEquals(101L, category("DSM"));

        IFormView copy = openEditor("2", "220", true);
        FormRuntime.setValue(copy, "number", "DSM2", -1);
        FormRuntime.click(copy, "btn_ok");
        assertTrue(printed("复制成功"));
        assertEquals("ENT.E1,ACC.A.Descendants", single("DSM2").getString("expression"));
        assertEquals(101L, category("DSM2"));
    }

    /**
     * Reads only the category id of the dataset with the given number.
     */
    private static long category(String number) {
        return QueryServiceHelper.queryOne("fidm_dataset", "category", new QFilter("number", "=", number).toArray()).getLong("category");
    }

    @Test
    void newDatasetLandsInTheListsCategory() {
        IFormView list = openList();
        FormRuntime.treeNodeClick(list, "treeview_group", "101");
        FormRuntime.itemClick(list, "toolbarap", "btn_newguide");
        IFormView picker = behindLicence();
        FormRuntime.setValue(picker, "type", "1", -1);
        FormRuntime.click(picker, "btnok");
        IFormView editor = Forms.child();
        FormRuntime.setValue(editor, "datasrctype", "1", -1);
        FormRuntime.setValue(editor, "datasrcid", "2", -1);
        FormRuntime.setValue(editor, "expression", "ENT.E1", -1);
        FormRuntime.setValue(editor, "number", "NEW3", -1);
        FormRuntime.setValue(editor, "name", "In category", -1);
        FormRuntime.click(editor, "btn_ok");
        assertEquals(101L, category("NEW3"));
    }

    /**
     * Budget model 3 (EB01) with one dimension Entity (id 60), whose member tree has root 61 and
     * child B1 (62), and one eb_dataset DS_EB that uses that dimension. Only
     * budgetGuideWritesTheExpression seeds it.
     */
    static final String BUDGET = "{"
            + "\"epm_model\": [{\"id\": 3, \"number\": \"EB01\", \"shownumber\": \"EB01\", \"name\": \"Budget\"}],"
            + "\"epm_dimension\": [{\"id\": 60, \"model\": 3, \"number\": \"Entity\", \"shortnumber\": \"Entity\", \"name\": \"Entity\","
            + " \"membermodel\": \"epm_entitymembertree\", \"dseq\": 1}],"
            + "\"epm_entitymembertree\": [{\"id\": 61, \"model\": 3, \"dimension\": 60, \"number\": \"Entity\", \"name\": \"All\"},"
            + " {\"id\": 62, \"model\": 3, \"dimension\": 60, \"number\": \"B1\", \"name\": \"Branch\", \"parent\": 61}],"
            + "\"eb_dataset\": [{\"id\": 65, \"model\": 3, \"number\": \"DS_EB\", \"name\": \"Budget data\", \"dimentry\": [{\"dimension\": 60}]}]"
            + "}";

    @Test
    void budgetGuideWritesTheExpression() {
        Store.seedJson(BUDGET);
        IFormView editor = openEditor("1", null, null);
        FormRuntime.setValue(editor, "datasrctype", "3", -1);
        FormRuntime.setValue(editor, "datasrcid", "3", -1);
        FormRuntime.setValue(editor, "extendsmodelid", "DS_EB", -1);
        FormRuntime.click(editor, "guide");
        IFormView guide = behindLicence();
        assertEquals("fidm_dataset_dim_guide_eb", guide.getFormShowParameter().getFormId());
        FormRuntime.treeNodeClick(guide, "treeviewap", "Entity");
        FormRuntime.treeNodeExpand(guide, "membertreeap", "Entity");
        FormRuntime.treeNodeCheck(guide, "membertreeap", "B1", true);
        FormRuntime.setValue(guide, "viewcombo", "Member", -1);
        FormRuntime.click(guide, "addoneb");
        FormRuntime.click(guide, "btnok");
        assertEquals("Entity.B1", editor.getModel().getValue("expression"));
    }

    @Test
    void moreThanFiveColumnMembersAreRefused() {
        // Adds L2 and L3 to the account members of model 2, dimension 51, so that addallb selects
        // more than five members.
        Store.seedJson("{\"bcm_accountmembertree\": [{\"id\": 84, \"model\": 2, \"dimension\": 51, \"number\": \"L2\", \"name\": \"Lease\"},"
                + " {\"id\": 85, \"model\": 2, \"dimension\": 51, \"number\": \"L3\", \"name\": \"Bonds\"}]}");
        IFormView editor = openEditor("2", null, null);
        FormRuntime.setValue(editor, "datasrctype", "1", -1);
        FormRuntime.setValue(editor, "datasrcid", "2", -1);
        FormRuntime.setValue(editor, "expression", "ENT.$All,ACC.$All", -1);
        FormRuntime.setValue(editor, "dimnum", "Account", -1);
        FormRuntime.click(editor, "memberselect");
        IFormView picker = behindLicence();
        FormRuntime.click(picker, "addallb");
        FormRuntime.click(picker, "btnok");
        // The tip limits column members to at most 5, and memnum is left as the empty string, so
        // none of the picked members are kept.
        assertTrue(printed("[fidm_dataset_single_edit] tip: 列维成员最多选择5个。"));
        assertEquals("", editor.getModel().getValue("memnum"));
    }
}
