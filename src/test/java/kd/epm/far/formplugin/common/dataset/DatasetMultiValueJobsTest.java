/*
 * Builds multi-value datasets in the fidm_dataset_multivalue_n editor and previews single-value,
 * multi-value and current-member datasets over the cube data of DatasetManageJobsTest.DATA. VALUES
 * adds the single-value dataset DSV, which reads E1 and A1 and is worth 10, and a saved
 * multi-value dataset whose rows use DSV directly and as DSV*3. The editor tests fill two rows
 * through addRows and read the saved records back with QueryServiceHelper. The preview tests go
 * through the list and read the rows the preview form would have shown, taken from
 * FormRuntime.refused.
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
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.FormRuntime;
import kd.bos.standin.Store;
import kd.epm.far.common.common.util.ObjectSerialUtil;

/** A multi-value dataset with a reference row and a formula row, and its preview. */
class DatasetMultiValueJobsTest {

    /**
     * A row of formulatype 1 refers to a single-value dataset through its single id 330, and a row
     * of formulatype 2 holds a formula over dataset numbers.
     */
    static final String VALUES = "{"
            + "\"fidm_dataset\": [{\"id\": 230, \"number\": \"DSV\", \"name\": \"Cash E1\", \"type\": \"1\", \"status\": \"1\", \"scope\": \"1\", \"discmodel\": 10, \"category\": 101},"
            + " {\"id\": 240, \"number\": \"MVS\", \"name\": \"Saved multi\", \"type\": \"3\", \"status\": \"1\", \"scope\": \"1\", \"discmodel\": 10, \"category\": 101}],"
            + "\"fidm_dataset_single\": [{\"id\": 330, \"dataset\": 230, \"datasrctype\": \"1\", \"datasrcid\": 2, \"expression\": \"ENT.E1,ACC.A1\", \"value\": \"FMONEY\"}],"
            + "\"fidm_dataset_multivalue\": ["
            + " {\"id\": 340, \"dataset\": 240, \"number\": \"V1\", \"name\": \"Cash\", \"formulatype\": \"1\", \"formulatext\": \"DSV\", \"single\": 330, \"desq\": 1},"
            + " {\"id\": 341, \"dataset\": 240, \"number\": \"V2\", \"name\": \"Cash x3\", \"formulatype\": \"2\", \"formulatext\": \"DSV*3\", \"desq\": 2}]"
            + "}";

    @BeforeEach
    void seed() {
        // The shared seed, the cube data and these values are merged before each test.
        reseed(DatasetListJobsTest.SEED, DatasetManageJobsTest.DATA, VALUES);
    }

    private static IFormView openEditor() {
        IFormView list = openList();
        Map<String, Object> params = new HashMap<>();
        params.put("dmmodelid", "10");
        params.put("type", "3");
        FormShowParameter p = FormRuntime.parameter("fidm_dataset_multivalue_n", params);
        // The list page becomes the editor's parent, and the editor opens as a new record.
        p.setParentPageId(list.getPageId());
        p.setStatus(OperationStatus.ADDNEW);
        return FormRuntime.start(FormRuntime.create(p));
    }

    private static void addRows(IFormView editor, String formula) {
        // Creates both entry rows in one call: row 0 for the reference and row 1 for the formula.
        FormRuntime.act(editor, () -> editor.getModel().batchCreateNewEntryRow("entryentity", 2));
        FormRuntime.setValue(editor, "formulatype", "1", 0);
        // Row 0 is focused before formulatext is clicked, so the dataset picked next belongs to
        // that row.
        FormRuntime.entryRowClick(editor, "entryentity", 0);
        FormRuntime.click(editor, "formulatext");
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(330L));
        // Closes the picker that formulatext opened and returns single row 330 as its selection,
        // which the save test then finds in row 0 as DSV.
        FormRuntime.closeWithData(FormRuntime.current(), rows);
        FormRuntime.setValue(editor, "formulanumber", "V1", 0);
        // Row 1 is a formula row, so its text is set directly rather than through a picker.
        FormRuntime.setValue(editor, "formulatype", "2", 1);
        FormRuntime.setValue(editor, "formulatext", formula, 1);
        FormRuntime.setValue(editor, "formulanumber", "V2", 1);
        FormRuntime.setValue(editor, "formulaname", "Double", 1);
    }

    @Test
    void savesAReferenceRowAndAFormulaRow() {
        IFormView editor = openEditor();
        FormRuntime.setValue(editor, "number", "MV1", -1);
        FormRuntime.setValue(editor, "name", "Multi", -1);
        addRows(editor, "DSV*2");
        assertEquals("DSV", editor.getModel().getValue("formulatext", 0));
        FormRuntime.click(editor, "btn_ok");
        assertTrue(printed("保存成功"));
        // The saved dataset is found by its number and must carry type "3", with both rows stored
        // under its id.
        DynamicObject dataset = QueryServiceHelper.queryOne("fidm_dataset", "id,type", new QFilter("number", "=", "MV1").toArray());
        assertEquals("3", dataset.getString("type"));
        assertEquals(2, QueryServiceHelper.query("fidm_dataset_multivalue", "id",
                new QFilter("dataset", "=", dataset.getLong("id")).toArray()).size());
    }

    @Test
    void aFormulaNamingAMissingDatasetIsRefused() {
        IFormView editor = openEditor();
        FormRuntime.setValue(editor, "number", "MV2", -1);
        FormRuntime.setValue(editor, "name", "Multi", -1);
        addRows(editor, "NOPE*2");
        FormRuntime.click(editor, "btn_ok");
        // NOPE is not DSV, the only single-value dataset the rows reference, so the refusal is
        // printed and nothing is saved under MV2.
        assertTrue(printed("公式中的“NOPE”不是本数据集取数行中的单值数据集。"));
        assertEquals(0, QueryServiceHelper.query("fidm_dataset", "id", new QFilter("number", "=", "MV2").toArray()).size());
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> previewRows(long datasetId) {
        IFormView list = openList();
        FormRuntime.treeNodeClick(list, "treeview_group", "101");
        FormRuntime.selectRows(list, "billlistap", datasetId);
        FormRuntime.itemClick(list, "toolbarap", "btn_preview");
        behindLicence();
        // without parameters to pick the preview shows its rows at once, in the row form
        FormShowParameter table = FormRuntime.refused();
        assertEquals("fidm_preview_multi_line", table.getFormId());
        // The result parameter holds the rows serialized by ObjectSerialUtil, and deserializing it
        // gives one map per row, keyed by column.
        return (List<Map<String, Object>>) ObjectSerialUtil.deSerializedBytes((String) table.getCustomParam("result"));
    }

    @Test
    void previewComputesTheSingleAndTheMultiValueDataset() {
        // Dataset 230 reads E1 and A1, whose cube value is 10; the value is compared through its
        // text because its type is not fixed.
        assertEquals(0, new BigDecimal("10").compareTo(new BigDecimal(previewRows(230L).get(0).get("FMONEY").toString())));
        Map<String, Object> values = previewRows(240L).get(0);
        // Multi-value results are keyed by row name: Cash is DSV, worth 10, and Cash x3 is DSV*3,
        // worth 30.
        assertEquals(0, new BigDecimal("10").compareTo((BigDecimal) values.get("Cash")));
        assertEquals(0, new BigDecimal("30").compareTo((BigDecimal) values.get("Cash x3")));
    }

    @Test
    void previewTakesTheMemberPickedForACurrentMemberDimension() {
        // ENT.$Cur leaves the entity to be picked at preview time, so this preview opens a panel
        // instead of showing rows at once.
        Store.seedJson("{\"fidm_dataset\": [{\"id\": 250, \"number\": \"DSC\", \"name\": \"Cash of\", \"type\": \"1\", \"status\": \"1\", \"scope\": \"1\", \"discmodel\": 10, \"category\": 101}],"
                + "\"fidm_dataset_single\": [{\"id\": 350, \"dataset\": 250, \"datasrctype\": \"1\", \"datasrcid\": 2, \"expression\": \"ENT.$Cur,ACC.A1\", \"value\": \"FMONEY\"}]}");
        IFormView list = openList();
        FormRuntime.treeNodeClick(list, "treeview_group", "101");
        FormRuntime.selectRows(list, "billlistap", 250L);
        FormRuntime.itemClick(list, "toolbarap", "btn_preview");
        IFormView preview = behindLicence();
        // the panel has a member field for the $Cur dimension: Entity two is picked
        FormRuntime.setValue(preview, "Entity", 71L, -1);
        FormRuntime.click(preview, "btnok");
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> rows = (List<Map<String, Object>>) ObjectSerialUtil.deSerializedBytes(
                (String) FormRuntime.refused().getCustomParam("result"));
        // With E2 picked and A1 fixed, the single matching cube row holds 7, which comes back here
        // as text.
        assertEquals("7", rows.get(0).get("FMONEY"));
    }
}
