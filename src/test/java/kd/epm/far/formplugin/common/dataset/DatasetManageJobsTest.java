/*
 * Opens the dataset manage form from the dataset list and checks its query, save and preview
 * against the source data seeded in DATA. openManage walks the list as a user would: it picks
 * category 101, selects the dataset row and presses btn_manage, and the opened form comes back
 * through behindLicence. Queries and saves print their output, which the tests match as text, and
 * saved settings are read back from Store.
 */
package kd.epm.far.formplugin.common.dataset;

import static kd.bos.standin.Forms.behindLicence;
import static kd.bos.standin.Forms.open;
import static kd.bos.standin.Forms.printed;
import static kd.bos.standin.Forms.reseed;
import static kd.epm.far.formplugin.common.dataset.DatasetListJobsTest.openList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.IFormView;
import kd.bos.standin.FormRuntime;
import kd.bos.standin.Store;

/** Managing a query-style multi-row dataset, its query computed from the seeded source data. */
class DatasetManageJobsTest {

    /**
     * Account A has children A1 and A2 while L1 stands alone, so the A.Descendants filter of
     * dataset 220 keeps the cube rows for A1 and A2 and drops the 100 booked on L1.
     */
    static final String DATA = "{"
            + "\"bcm_dimension\": [{\"id\": 50, \"model\": 2, \"number\": \"Entity\", \"shortnumber\": \"ENT\", \"name\": \"Entity\", \"membermodel\": \"bcm_entitymembertree\"},"
            + " {\"id\": 51, \"model\": 2, \"number\": \"Account\", \"shortnumber\": \"ACC\", \"name\": \"Account\", \"membermodel\": \"bcm_accountmembertree\"}],"
            + "\"bcm_entitymembertree\": [{\"id\": 70, \"model\": 2, \"dimension\": 50, \"number\": \"E1\", \"name\": \"Entity one\"},"
            + " {\"id\": 71, \"model\": 2, \"dimension\": 50, \"number\": \"E2\", \"name\": \"Entity two\"}],"
            + "\"bcm_accountmembertree\": [{\"id\": 80, \"model\": 2, \"dimension\": 51, \"number\": \"A\", \"name\": \"Assets\"},"
            + " {\"id\": 81, \"model\": 2, \"dimension\": 51, \"number\": \"A1\", \"name\": \"Cash\", \"parent\": 80},"
            + " {\"id\": 82, \"model\": 2, \"dimension\": 51, \"number\": \"A2\", \"name\": \"Bank\", \"parent\": 80},"
            + " {\"id\": 83, \"model\": 2, \"dimension\": 51, \"number\": \"L1\", \"name\": \"Loans\"}],"
            + "\"bcm_cubedata\": ["
            + " {\"id\": 1, \"model\": 2, \"entity\": \"E1\", \"account\": \"A1\", \"fmoney\": 10},"
            + " {\"id\": 2, \"model\": 2, \"entity\": \"E1\", \"account\": \"A2\", \"fmoney\": 5},"
            + " {\"id\": 3, \"model\": 2, \"entity\": \"E2\", \"account\": \"A1\", \"fmoney\": 7},"
            + " {\"id\": 4, \"model\": 2, \"entity\": \"E2\", \"account\": \"L1\", \"fmoney\": 100}],"
            + "\"fidm_dataset\": [{\"id\": 220, \"number\": \"DSM\", \"name\": \"Managed\", \"type\": \"2\", \"status\": \"1\", \"scope\": \"1\","
            + " \"discmodel\": 10, \"category\": 101, \"currentstyle\": \"1\"}],"
            + "\"fidm_dataset_single\": [{\"id\": 320, \"dataset\": 220, \"datasrctype\": \"1\", \"datasrcid\": 2,"
            + " \"expression\": \"ENT.$All,ACC.A.Descendants\", \"value\": \"FMONEY\", \"groupby\": \"ENT\", \"orderby\": \"FMONEY\", \"asc\": \"desc\","
            + " \"calculateentity\": [{\"calnumber\": \"DOUBLE\", \"calname\": \"Double\", \"calexpression\": \"FMONEY*2\"}]}]"
            + "}";

    @BeforeEach
    void seed() {
        reseed(DatasetListJobsTest.SEED, DATA);
    }

    private static IFormView openManage(long datasetId) {
        IFormView list = openList();
        // The node id matches category 101, which dataset 220 is filed under.
        FormRuntime.treeNodeClick(list, "treeview_group", "101");
        FormRuntime.selectRows(list, "billlistap", datasetId);
        FormRuntime.itemClick(list, "toolbarap", "btn_manage");
        return behindLicence();
    }

    @Test
    void queryShowsRowsGroupedSortedAndCalculatedFromTheSourceData() {
        IFormView manage = openManage(220L);
        assertEquals("fidm_dataset_manage", manage.getFormShowParameter().getFormId());
        FormRuntime.itemClick(manage, "toolbarap", "btn_query");
        // Worked through: E1 sums 10 + 5 = 15 and E2 has only 7, so FMONEY descending puts E1
        // first, and DOUBLE adds FMONEY*2 as 30 and 14.
        assertTrue(printed("[[\"E1\",\"15\",\"30\"],[\"E2\",\"7\",\"14\"]]"));
    }

    @Test
    void saveKeepsTheSettingsAndTheRenamedColumns() {
        IFormView manage = openManage(220L);
        FormRuntime.setValue(manage, "top", 1, -1);
        FormRuntime.itemClick(manage, "toolbarap", "btn_save");
        // The column event carries the grid's columns and renames FMONEY to Amount, and the test
        // checks for the success message only after this event.
        FormRuntime.customEvent(manage, "datacustomcontrolap", "EVENT_MANAGE_GETCOLUMN",
                "{\"result\": [{\"number\": \"Entity\", \"name\": \"Entity\"}, {\"number\": \"FMONEY\", \"name\": \"Amount\"}]}");
        assertTrue(printed("success: 保存成功。"));
        kd.bos.dataentity.entity.DynamicObject single = Store.find("fidm_dataset_single", 320L);
        // The top value, the calculated column and the rename are all read back from the stored
        // single row 320.
        assertEquals(1, single.getInt("top"));
        assertEquals(1, single.getDynamicObjectCollection("calculateentity").size());
        assertEquals("Amount", single.getDynamicObjectCollection("renameentity").get(0).getString("rename"));
        FormRuntime.itemClick(manage, "toolbarap", "btn_query");
        // With top set to 1, only the first row of the descending order is left: E1, with 15 and
        // 30.
        assertTrue(printed("\"data\":[[\"E1\",\"15\",\"30\"]]"));
    }

    @Test
    void onlyQueryStyleMultiRowDatasetsOpenTheManageForm() {
        IFormView list = openList();
        FormRuntime.treeNodeClick(list, "treeview_group", "101");
        // Dataset 200 comes from the shared seed, and the expected refusal message shows that it
        // is not the query-style multi-row kind this form requires.
        FormRuntime.selectRows(list, "billlistap", 200L);
        FormRuntime.itemClick(list, "toolbarap", "btn_manage");
        assertTrue(printed("数据集管理页面需要查询式多行数据集打开。"));
    }

    @Test
    void previewShowsTheResultColumnsAndRows() {
        java.util.List<java.util.Map<String, Object>> rows = new java.util.ArrayList<>();
        rows.add(new java.util.LinkedHashMap<>(java.util.Map.of("Entity", "E1", "FMONEY", new java.math.BigDecimal("15"))));
        rows.add(new java.util.LinkedHashMap<>(java.util.Map.of("Entity", "E2", "FMONEY", new java.math.BigDecimal("7"))));
        java.util.Map<String, Object> params = new java.util.HashMap<>();
        params.put("type", "2");
        params.put("datasetId", 220L);
        // The rows reach the preview form as a string serialized by ObjectSerialUtil under
        // "result", the same parameter that previewRows in the multi-value tests reads back.
        params.put("result", kd.epm.far.common.common.util.ObjectSerialUtil.toByteSerialized(rows));
        IFormView preview = open("fidm_preview_multi_line", params);
        assertEquals(2, preview.getModel().getEntryRowCount("entryentity"));
        assertEquals("E2", preview.getModel().getValue("Entity", 1));
        // String.valueOf turns whatever type the model holds into text, and compareTo ignores
        // scale, so 15 and 15.00 both pass.
        assertEquals(0, new java.math.BigDecimal("15").compareTo(new java.math.BigDecimal(String.valueOf(preview.getModel().getValue("FMONEY", 0)))));
    }
}
