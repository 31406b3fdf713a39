/*
 * Drives the query-style dataset page far_dataset_display. The page is opened as a new record
 * under the list, then exchanges custom events with its custom control. A query answers with a
 * table form that the licence check refuses. That form's result parameter holds the serialized
 * rows, which ObjectSerialUtil reads back. Saving continues in the far_dataset_info form. The
 * seeds add model 2, whose disclosure and consolidation ids match, two more dimensions with one
 * member each, and two cube rows.
 */
package kd.epm.far.formplugin.common.dataset;

import static kd.bos.standin.Forms.behindLicence;
import static kd.bos.standin.Forms.printed;
import static kd.bos.standin.Forms.reseed;
import static kd.epm.far.formplugin.common.dataset.DatasetListJobsTest.openList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.standin.FormRuntime;
import kd.bos.standin.Store;
import kd.epm.far.common.common.util.ObjectSerialUtil;

/** The query-style dataset page, its query and its save. */
class DatasetDisplayJobsTest {

    /** A disclosure model that shares its id with its consolidation model, as the query page expects. */
    static final String SAME_ID = "{\"fidm_model\": [{\"id\": 2, \"number\": \"CM01\", \"name\": \"Same\", \"apptype\": \"1\","
            + " \"status\": \"1\", \"modeltype\": \"1\", \"model\": 2}],"
            + "\"bcm_dimension\": [{\"id\": 52, \"model\": 2, \"number\": \"AuditTrail\", \"shortnumber\": \"AT\", \"name\": \"Audit trail\","
            + " \"membermodel\": \"bcm_audittrialmembertree\", \"dseq\": 3},"
            + " {\"id\": 53, \"model\": 2, \"number\": \"Process\", \"shortnumber\": \"BP\", \"name\": \"Process\","
            + " \"membermodel\": \"bcm_processmembertree\", \"dseq\": 4}],"
            + "\"bcm_audittrialmembertree\": [{\"id\": 90, \"model\": 2, \"dimension\": 52, \"number\": \"ATTotal\", \"name\": \"Total\"}],"
            + "\"bcm_processmembertree\": [{\"id\": 91, \"model\": 2, \"dimension\": 53, \"number\": \"Rpt\", \"name\": \"Report\"}],"
            + "\"bcm_cubedata\": [{\"id\": 11, \"model\": 2, \"entity\": \"E1\", \"account\": \"A1\", \"audittrail\": \"ATTotal\", \"process\": \"Rpt\", \"fmoney\": 10},"
            + " {\"id\": 12, \"model\": 2, \"entity\": \"E2\", \"account\": \"A1\", \"audittrail\": \"ATTotal\", \"process\": \"Rpt\", \"fmoney\": 7}]}";

    @BeforeEach
    void seed() {
        // Seeds load in order: the list seed, the manage data, then the shared-id model and its
        // cube rows.
        reseed(DatasetListJobsTest.SEED, DatasetManageJobsTest.DATA, SAME_ID);
    }

    /**
     * Opens the display under a fresh list page, on model 2 and category 101, in ADDNEW status,
     * with the caller's dataset_type.
     */
    static IFormView openDisplay(String type) {
        IFormView list = openList();
        Map<String, Object> params = new HashMap<>();
        params.put("dmmodel_id", 2L);
        params.put("dataset_type", type);
        params.put("categoryid", 101L);
        params.put("isCopy", false);
        FormShowParameter p = FormRuntime.parameter("far_dataset_display", params);
        p.setParentPageId(list.getPageId());
        p.setStatus(OperationStatus.ADDNEW);
        return FormRuntime.start(FormRuntime.create(p));
    }

    /**
     * Builds one picked member as JSON: the dimension id goes in parentid, with its number, short
     * number, member number and an empty range.
     */
    private static String member(String dimId, String dimNumber, String shortNumber, String number) {
        return "{\"dimNumber\": \"" + dimNumber + "\", \"parentid\": \"" + dimId + "\", \"shortNumber\": \"" + shortNumber
                + "\", \"number\": \"" + number + "\", \"range\": \"\"}";
    }

    /** What the custom control sends back: the members picked for each checked dimension. */
    private static String picked(boolean withAccount) {
        // Entity gets E1 and E2, and AuditTrail and Process get their one member each. Account
        // gets A1 only when withAccount is true, and without it the query is refused.
        return "{\"custom\": [], \"dim\": [" + member("50", "Entity", "ENT", "E1") + "," + member("50", "Entity", "ENT", "E2") + ","
                + (withAccount ? member("51", "Account", "ACC", "A1") + "," : "")
                + member("52", "AuditTrail", "AT", "ATTotal") + "," + member("53", "Process", "BP", "Rpt") + "]}";
    }

    @SuppressWarnings("unchecked")
    @Test
    void queryShowsRowsComputedFromTheSourceData() {
        IFormView display = openDisplay("2");
        FormRuntime.setValue(display, "singlevalue", "FMONEY", -1);
        FormRuntime.itemClick(display, "toolbarap", "querybutton");
        // Clicking query only asks the control for its data. The rows come back in the following
        // custom event.
        assertTrue(printed("\"dataType\":\"CASCADER_DATA_QUERY\""));
        FormRuntime.customEvent(display, "customcontrolap", "EVENT_CASCADER_DATA_QUERY", picked(true));
        // The result form is refused by the licence check, so refused() gives its show parameter.
        FormShowParameter table = FormRuntime.refused();
        assertEquals("fidm_preview_multi_line", table.getFormId());
        List<Map<String, Object>> rows = (List<Map<String, Object>>) ObjectSerialUtil.deSerializedBytes((String) table.getCustomParam("result"));
        // The two seeded cube rows match: E1 with 10 and E2 with 7. compareTo is used so the
        // BigDecimal scale does not matter.
        assertEquals(2, rows.size());
        assertEquals("E1", rows.get(0).get("Entity"));
        assertEquals(0, new BigDecimal("10").compareTo((BigDecimal) rows.get(0).get("FMONEY")));
        assertEquals(0, new BigDecimal("7").compareTo((BigDecimal) rows.get(1).get("FMONEY")));
    }

    @SuppressWarnings("unchecked")
    @Test
    void metadataQueryShowsTheObjectsRows() {
        Store.seedJson(DatasetPopJobsTest.SALES);
        IFormView display = openDisplay("2");
        FormRuntime.setValue(display, "sourcefrom", "4", -1);
        FormRuntime.setValue(display, "iscmetadata", 700L, -1);
        FormRuntime.setValue(display, "mulvalue", "amount", -1);
        FormRuntime.itemClick(display, "toolbarap", "querybutton");
        String columns = "{\"number\": \"customer\", \"name\": \"Customer\"%s}, {\"number\": \"amount\", \"name\": \"Amount\"}";
        // Two custom columns with no filter return both customers.
        FormRuntime.customEvent(display, "customcontrolap", "EVENT_CASCADER_DATA_QUERY", "{\"custom\": [" + String.format(columns, "") + "], \"dim\": []}");
        List<Map<String, Object>> rows = (List<Map<String, Object>>) ObjectSerialUtil.deSerializedBytes((String) FormRuntime.refused().getCustomParam("result"));
        assertEquals("[{customer=C1, amount=15}, {customer=C2, amount=4}]", rows.toString());
        String none = ", \"filters\": [{\"condition\": \"=\", \"value\": \"C9\"}]";
        // The customer filter "= C9" matches no row, so the page shows the no-data tip.
        FormRuntime.customEvent(display, "customcontrolap", "EVENT_CASCADER_DATA_QUERY", "{\"custom\": [" + String.format(columns, none) + "], \"dim\": []}");
        assertTrue(printed("tip: 无匹配查询数据。"));
    }

    @Test
    void aCheckedDimensionWithoutMembersIsRefused() {
        IFormView display = openDisplay("2");
        FormRuntime.itemClick(display, "toolbarap", "querybutton");
        FormRuntime.customEvent(display, "customcontrolap", "EVENT_CASCADER_DATA_QUERY", picked(false));
        // Account is a checked dimension with no picked member, so the query is refused and names
        // it.
        assertTrue(printed("exception: 请完善Account过滤条件。"));
    }

    @Test
    void saveOpensTheSaveFormThatStoresTheDataset() {
        IFormView display = openDisplay("2");
        FormRuntime.setValue(display, "singlevalue", "FMONEY", -1);
        FormRuntime.itemClick(display, "toolbarap", "savedataset");
        FormRuntime.customEvent(display, "customcontrolap", "EVENT_CASCADER_DATA_SAVEDATASET", picked(true));
        IFormView save = behindLicence();
        assertEquals("far_dataset_info", save.getFormShowParameter().getFormId());
        FormRuntime.setValue(save, "number", "QRY1", -1);
        FormRuntime.setValue(save, "name", "Query", -1);
        FormRuntime.click(save, "btnok");
        DynamicObject single = Store.rows("fidm_dataset_single").stream()
                .filter(r -> r.getDynamicObject("dataset") != null && "QRY1".equals(r.getDynamicObject("dataset").getString("number")))
                .findFirst().get();
        // Both Entity members are saved together as ENT.{E1;E2}.
        assertTrue(single.getString("expression").contains("ENT.{E1;E2}"));
    }

    @Test
    void resetClearsTheConditionsAfterTheConfirm() {
        IFormView display = openDisplay("2");
        FormRuntime.itemClick(display, "toolbarap", "resetstatus");
        // Reset asks for confirmation first. Only after Yes does it send CASCADER_DATA_RESET to
        // the control.
        assertTrue(printed("confirm: 是否确认清空过滤条件和展示设置内容?"));
        FormRuntime.confirm(display, kd.bos.form.MessageBoxResult.Yes);
        assertTrue(printed("\"dataType\":\"CASCADER_DATA_RESET\""));
    }

    @Test
    void globalVariablesArePickedForTheQuery() {
        // Text variable VE on model 2, whose default ENT.E2 points at Entity.
        Store.seedJson("{\"fidm_disc_variable\": [{\"id\": 610, \"number\": \"VE\", \"name\": \"Entity text\", \"model\": 2, \"scope\": \"1\","
                + " \"valuetype\": \"1\", \"defaultvalue\": \"ENT.E2\"}]}");
        IFormView display = openDisplay("2");
        FormRuntime.itemClick(display, "toolbarap", "globalvarselect");
        IFormView picker = behindLicence();
        FormRuntime.selectRows(picker, "billlistap", 610L);
        FormRuntime.click(picker, "btnok");
        // The picked variable reaches the control grouped under ENT and shown as "E2 Entity two".
        assertTrue(FormRuntime.lines().stream().anyMatch(l -> l.contains("\"dataType\":\"CASCADER_VAR_SELECT\"")
                && l.contains("\"dimToVModels\":{\"ENT\":[") && l.contains("E2 Entity two")));
    }

    @Test
    void dimensionVariableReachesTheQuery() {
        // Dimension variable with default 71 on dimension 50. It also seeds dimension 50 with
        // short number E, so the control keys the variable under E.
        Store.seedJson("{\"fidm_disc_variable\": [{\"id\": 611, \"number\": \"VD\", \"name\": \"Entity member\", \"model\": 2, \"scope\": \"1\","
                + " \"valuetype\": \"4\", \"defaultvalue\": \"71\", \"disc_dim\": \"50\", \"dimmembertype\": \"bcm_entitymembertree\"}],"
                + "\"bcm_dimension\": [{\"id\": 50, \"model\": 2, \"number\": \"Entity\", \"shortnumber\": \"E\", \"name\": \"Entity\", \"membermodel\": \"bcm_entitymembertree\"}]}");
        IFormView display = openDisplay("2");
        FormRuntime.itemClick(display, "toolbarap", "globalvarselect");
        IFormView picker = behindLicence();
        FormRuntime.selectRows(picker, "billlistap", 611L);
        FormRuntime.click(picker, "btnok");
        // The member is sent as "E2Entity two", with no space, unlike the text variable's entry.
        assertTrue(FormRuntime.lines().stream().anyMatch(l -> l.contains("\"dataType\":\"CASCADER_VAR_SELECT\"")
                && l.contains("\"dimToVModels\":{\"E\":[") && l.contains("E2Entity two")));
    }

    @Test
    void memberSearchEventSendsTheMatchingMembers() {
        IFormView display = openDisplay("2");
        // Searching Account for Cash sends A1 and must leave out L1.
        FormRuntime.customEvent(display, "customcontrolap", "EVENT_CASCADER_EVENT_MEMBER",
                "{\"id\": 51, \"number\": \"Account\", \"memberModel\": \"bcm_accountmembertree\", \"search\": \"Cash\", \"page\": 0, \"size\": 100}");
        assertTrue(FormRuntime.lines().stream().anyMatch(l -> l.contains("\"dataType\":\"CASCADER_DATA_MEMBER\"")
                && l.contains("\"number\":\"A1\"") && !l.contains("\"number\":\"L1\"")));
    }

    @SuppressWarnings("unchecked")
    @Test
    void singleValueQueryShowsTheSum() {
        IFormView display = openDisplay("1");
        FormRuntime.itemClick(display, "toolbarap", "querybutton");
        FormRuntime.customEvent(display, "customcontrolap", "EVENT_CASCADER_DATA_QUERY", picked(true));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) ObjectSerialUtil.deSerializedBytes(
                (String) FormRuntime.refused().getCustomParam("result"));
        // The single-value type sums both matching rows, 10 + 7 = 17, into one row.
        assertEquals(0, new BigDecimal("17").compareTo((BigDecimal) rows.get(0).get("FMONEY")));
    }

    @Test
    void checkingADimensionSendsItsMembersToTheControl() {
        IFormView display = openDisplay("2");
        // Unchecking first makes the later check a real change, and the check sends Account's
        // member A1 to the control.
        FormRuntime.treeNodeCheck(display, "treeviewap", "51", false);
        FormRuntime.treeNodeCheck(display, "treeviewap", "51", true);
        assertTrue(FormRuntime.lines().stream().anyMatch(l -> l.contains("\"dataType\":\"CASCADER_TREENODE_CHECK\"")
                && l.contains("\"clickNodeId\":\"51\"") && l.contains("\"isChecked\":true") && l.contains("\"number\":\"A1\"")));
    }
}
