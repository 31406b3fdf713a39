/*
 * Drives the fidm_dataset_pop editor over the model 2 dimensions and cube of
 * DatasetManageJobsTest.DATA; the data source type in the datasetDto passed to openPop decides how
 * the editor behaves. Clicking dimension or property nodes in treeviewap adds columns to
 * entryentity, and the condition and param cells set each column's filter. btnok then either
 * returns the dataset as JSON or, when save is true, stores fidm_dataset and fidm_dataset_single
 * rows. Returned data is read from printed lines or from FormView.getReturnData, and saved rows
 * are read back with QueryServiceHelper.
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

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.FormRuntime;
import kd.bos.standin.Store;

/** The pop-up dataset editors (one form, the plug-in of the data source acts). */
class DatasetPopJobsTest {

    @BeforeEach
    void seed() {
        reseed(DatasetListJobsTest.SEED, DatasetManageJobsTest.DATA, DatasetDisplayJobsTest.SAME_ID);
    }

    /**
     * The dto is a JSON string: dataSrcType and dataSrcId choose the source, and save decides
     * between returning the dataset and storing it.
     */
    static IFormView openPop(String dto) {
        IFormView list = openList();
        Map<String, Object> params = new HashMap<>();
        params.put("datasetDto", dto);
        params.put("needPermClass", true);
        params.put("dmmodelid", "2");
        FormShowParameter p = FormRuntime.parameter("fidm_dataset_pop", params);
        // The list page becomes the parent, and the editor opens as a new record.
        p.setParentPageId(list.getPageId());
        p.setStatus(OperationStatus.ADDNEW);
        return FormRuntime.start(FormRuntime.create(p));
    }

    @Test
    void mergeSourceBuildsColumnsFromTheTreeAndReturnsTheDataset() {
        IFormView pop = openPop("{\"type\": \"2\", \"dataSrcType\": \"1\", \"dataSrcId\": 2, \"discmodelId\": 2, \"save\": false}");
        // Each click adds a column row in click order, so Entity is row 0 and Account is row 1 for
        // the conditions set below.
        FormRuntime.treeNodeClick(pop, "treeviewap", "Entity");
        FormRuntime.treeNodeClick(pop, "treeviewap", "Account");
        FormRuntime.setValue(pop, "conditionfield", "E1,E2", 0);
        FormRuntime.setValue(pop, "conditionfield", "A1", 1);
        FormRuntime.click(pop, "btnok");
        assertTrue(printed("[fidm_dataset_pop] return data: {"));
        // Worked through: row 0 with E1,E2 becomes ENT.{E1;E2} and row 1 with A1 becomes ACC.{A1};
        // each is prefixed by its dimension's short number, and the two are joined by a comma.
        assertTrue(printed("\"expression\":\"ENT.{E1;E2},ACC.{A1}\""));
    }

    @Test
    void sourceOrganizationsOfOneEditorAreNotTakenByAnother() {
        String dto = "{\"type\": \"2\", \"dataSrcType\": \"1\", \"dataSrcId\": 2, \"discmodelId\": 2, \"save\": false,"
                + " \"expression\": \"ENT.{E1}\", \"data\": \"{\\\"sourceEntityVo\\\": {\\\"members\\\": [{\\\"number\\\": \\\"%s\\\"}]}}\"}";
        IFormView first = openPop(String.format(dto, "SE1"));
        // A second editor opened before the first one confirms must not change what the first
        // returns.
        openPop(String.format(dto, "SE2"));
        FormRuntime.click(first, "btnok");
        // getReturnData holds the whole dto as JSON, and its data field, itself a string, must
        // still name SE1.
        String data = JSON.parseObject((String) ((FormView) first).getReturnData()).getString("data");
        assertTrue(data.contains("\"number\":\"SE1\""), data);
    }

    @Test
    void aParamClearsTheConditionOfItsOwnRow() {
        IFormView pop = openPop("{\"type\": \"2\", \"dataSrcType\": \"1\", \"dataSrcId\": 2, \"discmodelId\": 2, \"save\": false}");
        FormRuntime.treeNodeClick(pop, "treeviewap", "Entity");
        FormRuntime.treeNodeClick(pop, "treeviewap", "Account");
        FormRuntime.setValue(pop, "conditionfield", "E1", 0);
        FormRuntime.setValue(pop, "conditionfield", "A1", 1);
        EntryGrid grid = pop.getControl("entryentity");
        // Row 0 is selected while the param goes into row 1, so the clearing follows the edited
        // row and not the grid selection.
        FormRuntime.act(pop, () -> grid.selectRows(new int[] {0}));
        FormRuntime.setValue(pop, "paramfield", "$P$", 1);
        assertEquals("E1", pop.getModel().getValue("conditionfield", 0));
        // The condition of row 1 becomes an empty string, while row 0 keeps E1.
        assertEquals("", pop.getModel().getValue("conditionfield", 1));
    }

    @Test
    void aDimensionColumnNeedsAFilter() {
        IFormView pop = openPop("{\"type\": \"2\", \"dataSrcType\": \"1\", \"dataSrcId\": 2, \"discmodelId\": 2, \"save\": false}");
        FormRuntime.treeNodeClick(pop, "treeviewap", "Entity");
        // The Entity column has neither a condition nor a param, so confirming prints an exception
        // that names that column.
        FormRuntime.click(pop, "btnok");
        assertTrue(printed("exception: ”Entity“字段请设置过滤条件（包含参数）或移除。"));
    }

    @Test
    void mergeSourceSavesTheDataset() {
        IFormView pop = openPop("{\"type\": \"2\", \"dataSrcType\": \"1\", \"dataSrcId\": 2, \"discmodelId\": 2, \"save\": true}");
        FormRuntime.setValue(pop, "number", "POP1", -1);
        FormRuntime.setValue(pop, "name", "Pop", -1);
        FormRuntime.treeNodeClick(pop, "treeviewap", "Entity");
        FormRuntime.setValue(pop, "conditionfield", "E1", 0);
        // With save true, confirming stores the dataset itself as type "2", with its expression in
        // the single row.
        FormRuntime.click(pop, "btnok");
        DynamicObject dataset = QueryServiceHelper.queryOne("fidm_dataset", "id,type", new QFilter("number", "=", "POP1").toArray());
        assertEquals("2", dataset.getString("type"));
        DynamicObject single = QueryServiceHelper.queryOne("fidm_dataset_single", "expression,datasrcid",
                new QFilter("dataset", "=", dataset.getLong("id")).toArray());
        // One Entity column filtered on E1 gives ENT.{E1}.
        assertEquals("ENT.{E1}", single.getString("expression"));
    }

    /** An integration object and its rows (another product's data, rows of the entity named by the object's number). */
    static final String SALES = "{\"isc_metadata_schema\": [{\"id\": 700, \"number\": \"SALES\", \"name\": \"Sales\", \"prop_entryentity\": ["
            + " {\"prop_name\": \"customer\", \"prop_label\": \"Customer\", \"data_type\": \"string\"},"
            + " {\"prop_name\": \"amount\", \"prop_label\": \"Amount\", \"data_type\": \"decimal\"}]}],"
            + "\"SALES\": [{\"customer\": \"C1\", \"amount\": 10}, {\"customer\": \"C2\", \"amount\": 4}, {\"customer\": \"C1\", \"amount\": 5}]}";

    @Test
    void metadataSourceListsTheObjectPropertiesAndReturnsTheDataset() {
        Store.seedJson(SALES);
        IFormView pop = openPop("{\"type\": \"2\", \"dataSrcType\": \"4\", \"dataSrcId\": 2, \"discmodelId\": 2, \"save\": false}");
        // dataSrcType 4 reads an integration object, and metadatatype "1" with object 700 offers
        // its two properties as tree nodes.
        FormRuntime.setValue(pop, "metadatatype", "1", -1);
        FormRuntime.setValue(pop, "iscmetadata", 700L, -1);
        FormRuntime.treeNodeClick(pop, "treeviewap", "customer");
        FormRuntime.treeNodeClick(pop, "treeviewap", "amount");
        // returnvalues puts a comma at each end around the chosen names, and here only amount is a
        // value column.
        FormRuntime.setValue(pop, "returnvalues", ",amount,", -1);
        FormRuntime.click(pop, "btnok");
        JSONObject dto = JSON.parseObject((String) ((FormView) pop).getReturnData());
        JSONObject data = JSON.parseObject(dto.getString("data"));
        assertEquals(700L, data.getJSONObject("metadata").getLongValue("metadataId"));
        // Both clicked properties become columns, and the object id travels in
        // data.metadata.metadataId.
        assertEquals(2, data.getJSONArray("columns").size());
    }

    @Test
    void metadataSourceSavesTheDataset() {
        Store.seedJson(SALES);
        IFormView pop = openPop("{\"type\": \"2\", \"dataSrcType\": \"4\", \"dataSrcId\": 2, \"discmodelId\": 2, \"save\": true}");
        FormRuntime.setValue(pop, "number", "POPM", -1);
        FormRuntime.setValue(pop, "name", "Sales", -1);
        FormRuntime.setValue(pop, "metadatatype", "1", -1);
        FormRuntime.setValue(pop, "iscmetadata", 700L, -1);
        FormRuntime.treeNodeClick(pop, "treeviewap", "customer");
        FormRuntime.treeNodeClick(pop, "treeviewap", "amount");
        FormRuntime.setValue(pop, "returnvalues", ",amount,", -1);
        // With group by switched on, the saved single row groups by customer, the column not
        // listed in returnvalues.
        FormRuntime.setValue(pop, "groupbyfield", true, -1);
        FormRuntime.click(pop, "btnok");
        DynamicObject dataset = QueryServiceHelper.queryOne("fidm_dataset", "id", new QFilter("number", "=", "POPM").toArray());
        DynamicObject single = QueryServiceHelper.queryOne("fidm_dataset_single", "groupby,data",
                new QFilter("dataset", "=", dataset.getLong("id")).toArray());
        assertEquals("customer", single.getString("groupby"));
        // The metadata id is kept inside the stored data JSON.
        assertTrue(single.getString("data").contains("\"metadataId\":700"));
    }

    @Test
    void budgetSourceShowsTheBudgetFields() {
        // For the budget source type 3, opening the form is enough, because the check is on the
        // visibility lines that FormRuntime prints.
        openPop("{\"type\": \"2\", \"dataSrcType\": \"3\", \"dataSrcId\": 3, \"discmodelId\": 2, \"save\": false}");
        // A single printed line must make returnvalues, groupbyfield and mutiflex visible
        // together.
        assertTrue(FormRuntime.lines().stream().anyMatch(l -> l.startsWith("[fidm_dataset_pop] visible true:")
                && l.contains("returnvalues") && l.contains("groupbyfield") && l.contains("mutiflex")));
    }

    @Test
    void dimensionFilterIsPickedInTheMemberPicker() {
        IFormView pop = openPop("{\"type\": \"2\", \"dataSrcType\": \"1\", \"dataSrcId\": 2, \"discmodelId\": 2, \"save\": false}");
        FormRuntime.treeNodeClick(pop, "treeviewap", "Entity");
        EntryGrid grid = pop.getControl("entryentity");
        FormRuntime.act(pop, () -> grid.selectRows(new int[] {0}));
        // Clicking the condition cell of the selected row opens the member picker instead of
        // taking typed text.
        FormRuntime.click(pop, "conditionfield");
        IFormView picker = behindLicence();
        // Node 71 is member E2 of the Entity tree, and addoneb moves it to the chosen list before
        // btnok confirms.
        FormRuntime.treeNodeClick(picker, "membertreeap", "71");
        FormRuntime.click(picker, "addoneb");
        FormRuntime.click(picker, "btnok");
        // The picker hands back the member number rather than its id, so row 0 reads E2 and the
        // expression becomes ENT.{E2}.
        assertEquals("E2", pop.getModel().getValue("conditionfield", 0));
        FormRuntime.click(pop, "btnok");
        assertTrue(printed("\"expression\":\"ENT.{E2}\""));
    }
}
