/*
 * Tests for the pivot form of model 10. They cover its catalog tree (add, rename, reorder and
 * delete rules) and its schemes (new, number uniqueness, save as, edit, move, pick from a list,
 * delete). They also cover the table data sent for scheme 700 over dataset 220: member choice,
 * layout save, style conditions, preview, a pop-up dataset and the consolidation ad-hoc entry.
 * seed() reseeds SEED before each test. Catalogs and schemes share the "catalog" tree and are
 * clicked by id string. Most data checks read the latest control message through lastSent().
 */
package kd.epm.far.formplugin.faranalysis.pivot;

import static kd.bos.standin.Forms.behindLicence;
import static kd.bos.standin.Forms.open;
import static kd.bos.standin.Forms.printed;
import static kd.bos.standin.Forms.reseed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.standin.FormRuntime;
import kd.bos.standin.Store;

/** Pivot catalogs, schemes and the pivot view over a multi-row dataset, begun behind the licence check. */
class PivotJobsTest {

    /**
     * Entity (ENT) and Account (ACC) each have two members. The three cube rows are E1/A1 10,
     * E1/A2 5 and E2/A1 7. The default value for ENT is E1, so $Curs in the dataset expression
     * keeps only the rows 10 and 5. Catalog 600 has number "default" and sequence 1, catalog 601
     * has sequence 2. Scheme 700 sits in 600 and scheme 701 in 601, both over dataset 220. Style
     * condition 800 belongs to scheme 700.
     */
    static final String SEED = "{"
            + "\"bos_user\": [{\"id\": 1, \"number\": \"admin\", \"name\": \"Administrator\"}],"
            + "\"bcm_model\": [{\"id\": 2, \"number\": \"CM01\", \"shownumber\": \"CM01\", \"name\": \"Consolidation\"}],"
            + "\"fidm_model\": [{\"id\": 10, \"number\": \"DM01\", \"name\": \"Analysis\", \"apptype\": \"3\", \"status\": \"1\", \"modeltype\": \"1\", \"model\": 2}],"
            + "\"bcm_dimension\": [{\"id\": 50, \"model\": 2, \"number\": \"Entity\", \"shortnumber\": \"ENT\", \"name\": \"Entity\", \"membermodel\": \"bcm_entitymembertree\", \"dseq\": 1},"
            + " {\"id\": 51, \"model\": 2, \"number\": \"Account\", \"shortnumber\": \"ACC\", \"name\": \"Account\", \"membermodel\": \"bcm_accountmembertree\", \"dseq\": 2}],"
            + "\"bcm_entitymembertree\": [{\"id\": 70, \"model\": 2, \"dimension\": 50, \"number\": \"E1\", \"name\": \"Entity one\"},"
            + " {\"id\": 71, \"model\": 2, \"dimension\": 50, \"number\": \"E2\", \"name\": \"Entity two\"}],"
            + "\"bcm_accountmembertree\": [{\"id\": 80, \"model\": 2, \"dimension\": 51, \"number\": \"A1\", \"name\": \"Cash\"},"
            + " {\"id\": 81, \"model\": 2, \"dimension\": 51, \"number\": \"A2\", \"name\": \"Bank\"}],"
            + "\"bcm_cubedata\": [{\"id\": 1, \"model\": 2, \"entity\": \"E1\", \"account\": \"A1\", \"fmoney\": 10},"
            + " {\"id\": 2, \"model\": 2, \"entity\": \"E1\", \"account\": \"A2\", \"fmoney\": 5},"
            + " {\"id\": 3, \"model\": 2, \"entity\": \"E2\", \"account\": \"A1\", \"fmoney\": 7}],"
            + "\"far_default_dim_value\": [{\"id\": 90, \"model\": 10, \"dataset\": \"\", \"number\": \"ENT\","
            + " \"defaultcurs\": \"[{\\\"id\\\": 70, \\\"number\\\": \\\"E1\\\", \\\"range\\\": 10}]\"}],"
            + "\"fidm_dataset\": [{\"id\": 220, \"number\": \"DSM\", \"name\": \"Balances\", \"type\": \"2\", \"status\": \"1\", \"scope\": \"1\", \"discmodel\": 10}],"
            + "\"fidm_dataset_single\": [{\"id\": 320, \"dataset\": 220, \"datasrctype\": \"1\", \"datasrcid\": 2,"
            + " \"expression\": \"ENT.$Curs,ACC.$All\", \"value\": \"FMONEY\", \"groupby\": \"ENT,ACC\"}],"
            + "\"far_pivotcatalog\": [{\"id\": 600, \"number\": \"default\", \"name\": \"Default\", \"model\": 10, \"model_type\": \"fidm_model\", \"sequence\": 1},"
            + " {\"id\": 601, \"number\": \"C2\", \"name\": \"Second\", \"model\": 10, \"model_type\": \"fidm_model\", \"sequence\": 2}],"
            + "\"far_pivot_scheme\": [{\"id\": 700, \"number\": \"S1\", \"name\": \"Scheme one\", \"model\": 10, \"model_type\": \"fidm_model\", \"catalog\": 600, \"dataset\": 220},"
            + " {\"id\": 701, \"number\": \"S2\", \"name\": \"Scheme two\", \"model\": 10, \"model_type\": \"fidm_model\", \"catalog\": 601, \"dataset\": 220}],"
            + "\"far_pivotstylecondi\": [{\"id\": 800, \"name\": \"Red\", \"pivotschemeid\": 700, \"index\": \"1\", \"isenabled\": \"1\","
            + " \"creatorid\": 1, \"modifierid\": 1, \"createtime\": \"2026-01-02 10:00:00\", \"modifytime\": \"2026-01-02 10:00:00\"}]"
            + "}";

    @BeforeEach
    void seed() {
        reseed(SEED);
    }

    /**
     * Here the model id is passed as a Long, 10L.
     */
    static IFormView openPivot() {
        Map<String, Object> params = new HashMap<>();
        params.put("dmmodelid", 10L);
        return open("far_pivot", params);
    }

    /** The child form just shown: open, or refused by the licence check and begun behind it. */
    static IFormView shown(String formId) {
        // If the current form is the requested child, it opened directly. Otherwise the licence
        // check refused it, and behindLicence() returns it. This relies on current() being the
        // last form shown.
        return formId.equals(FormRuntime.current().getFormShowParameter().getFormId()) ? FormRuntime.current() : behindLicence();
    }

    /** The last thing the view sent to the pivot table control. */
    static String lastSent() {
        // Scans from the end so the newest message to customcontrolap wins.
        List<String> lines = FormRuntime.lines();
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (lines.get(i).contains("custom customcontrolap: ")) {
                return lines.get(i);
            }
        }
        // An empty string when nothing was sent, so any contains check on it fails.
        return "";
    }

    /** Opens scheme 700 and its parameter panel (the panel is refused by the licence check, then begun behind it). */
    static IFormView[] openScheme() {
        IFormView pivot = openPivot();
        // Clicking scheme node 700 loads the scheme and shows its parameter panel. Index 0 of the
        // result is the pivot and index 1 is the panel.
        FormRuntime.treeNodeClick(pivot, "catalog", "700");
        return new IFormView[]{pivot, behindLicence()};
    }

    private static DynamicObject catalog(String number) {
        // Returns null when no catalog has that number. The delete and refuse checks rely on this.
        return Store.rows("far_pivotcatalog").stream().filter(r -> number.equals(r.getString("number"))).findFirst().orElse(null);
    }


    @Test
    void licenceRefusesTheOpen() {
        // With an empty parameter map, open returns null and the form prints a cancel line.
        assertNull(FormRuntime.open("far_pivot", new HashMap<>()));
        assertTrue(printed("[far_pivot] cancel: "));
    }

    @Test
    void catalogIsAddedThenRefusedWhenDeletedWhileHoldingSchemes() {
        IFormView pivot = openPivot();
        FormRuntime.click(pivot, "btn_addnew");
        IFormView edit = shown("far_pivotcatalog");
        FormRuntime.setValue(edit, "number", "C3", -1);
        FormRuntime.setValue(edit, "name", "Third", -1);
        FormRuntime.invokeOperation(edit, "save");
        assertTrue(printed("[far_pivot] success: 保存成功。"));
        // The new catalog follows 600 (sequence 1) and 601 (sequence 2), so it gets sequence 3.
        assertEquals(3, catalog("C3").getInt("sequence"));
        FormRuntime.treeNodeClick(pivot, "catalog", "600");
        FormRuntime.click(pivot, "btn_delete");
        FormRuntime.confirm(pivot, MessageBoxResult.Yes);
        // Catalog 600 has number "default", so it is refused whatever it holds.
        assertTrue(printed("tip: 默认分析分类不允许删除。"));
        FormRuntime.treeNodeClick(pivot, "catalog", "601");
        FormRuntime.click(pivot, "btn_delete");
        FormRuntime.confirm(pivot, MessageBoxResult.Yes);
        // Catalog 601 still holds scheme 701, so it is refused.
        assertTrue(printed("tip: 当前分类下存在方案，无法删除当前分类节点。"));
        // The id of C3 is generated on save, so it is looked up by number.
        FormRuntime.treeNodeClick(pivot, "catalog", String.valueOf(catalog("C3").getLong("id")));
        FormRuntime.click(pivot, "btn_delete");
        FormRuntime.confirm(pivot, MessageBoxResult.Yes);
        assertTrue(printed("success: 删除成功。"));
        assertNull(catalog("C3"));
    }

    @Test
    void catalogIsModifiedAndMovedDownAndUp() {
        IFormView pivot = openPivot();
        FormRuntime.treeNodeClick(pivot, "catalog", "601");
        FormRuntime.click(pivot, "btn_modify");
        IFormView edit = shown("far_pivotcatalog");
        FormRuntime.setValue(edit, "name", "Renamed", -1);
        FormRuntime.invokeOperation(edit, "save");
        assertEquals("Renamed", Store.find("far_pivotcatalog", 601L).getString("name"));
        FormRuntime.treeNodeClick(pivot, "catalog", "601");
        FormRuntime.click(pivot, "btn_down");
        // Catalog 601 is last under its parent with sequence 2, so moving it down is refused.
        assertTrue(printed("tip: 该分类已是当前父节点的最底层，不能下移。"));
        FormRuntime.click(pivot, "btn_up");
        assertEquals(1, Store.find("far_pivotcatalog", 601L).getInt("sequence"));
        // Moving it up swaps it with 600: 601 gets 1 and 600 gets 2.
        assertEquals(2, Store.find("far_pivotcatalog", 600L).getInt("sequence"));
    }

    @Test
    void catalogNumberMustBeValid() {
        IFormView pivot = openPivot();
        FormRuntime.click(pivot, "btn_addnew");
        IFormView edit = shown("far_pivotcatalog");
        FormRuntime.setValue(edit, "number", "a..b", -1);
        FormRuntime.invokeOperation(edit, "save");
        // The number "a..b" fails validation, so the save is cancelled and no row is written.
        assertTrue(printed("[far_pivotcatalog] operation save: cancelled"));
        assertNull(catalog("a..b"));
    }


    @Test
    void newSchemeIsSavedUnderTheCatalogAndHasNoDatasetYet() {
        IFormView pivot = openPivot();
        FormRuntime.treeNodeClick(pivot, "catalog", "601");
        FormRuntime.itemClick(pivot, "toolbarap", "btn_newscheme");
        // The new scheme form opens under the selected catalog, 601.
        IFormView scheme = behindLicence();
        FormRuntime.setValue(scheme, "number", "S9", -1);
        FormRuntime.setValue(scheme, "name", "New", -1);
        FormRuntime.invokeOperation(scheme, "save");
        assertTrue(printed("[far_pivot] success: 方案保存成功。"));
        DynamicObject saved = Store.rows("far_pivot_scheme").stream().filter(r -> "S9".equals(r.getString("number"))).findFirst().get();
        assertEquals(601L, saved.getLong("catalog.id"));
        // A scheme created from this model is stored with model_type fidm_model.
        assertEquals("fidm_model", saved.getString("model_type"));
        FormRuntime.treeNodeClick(pivot, "catalog", String.valueOf(saved.getLong("id")));
        // The new scheme has no dataset, so clicking it prints the dataset tip.
        assertTrue(printed("tip: 请先选择或新增数据集。"));
        FormRuntime.itemClick(pivot, "toolbarap", "btn_savenew");
        // Save as on that scheme prints the same tip again, which makes 2 in total.
        assertEquals(2, FormRuntime.lines().stream().filter(l -> l.contains("tip: 请先选择或新增数据集。")).count());
    }

    @Test
    void schemeNumberMustBeUniqueInTheModel() {
        IFormView pivot = openPivot();
        FormRuntime.treeNodeClick(pivot, "catalog", "600");
        FormRuntime.itemClick(pivot, "toolbarap", "btn_newscheme");
        IFormView scheme = behindLicence();
        FormRuntime.setValue(scheme, "number", "S1", -1);
        FormRuntime.invokeOperation(scheme, "save");
        // Number S1 already exists in model 10, so the save is refused and the count stays at 2.
        assertTrue(printed("error: 编码重复，请修改后保存。"));
        assertEquals(2, Store.rows("far_pivot_scheme").size());
    }

    @Test
    void saveAsCopiesTheSchemeWithItsStyleConditions() {
        IFormView pivot = openScheme()[0];
        FormRuntime.itemClick(pivot, "toolbarap", "btn_savenew");
        IFormView saveAs = behindLicence();
        FormRuntime.setValue(saveAs, "number", "S3", -1);
        FormRuntime.setValue(saveAs, "name", "Copy", -1);
        FormRuntime.invokeOperation(saveAs, "save");
        DynamicObject copy = Store.rows("far_pivot_scheme").stream().filter(r -> "S3".equals(r.getString("number"))).findFirst().get();
        // The copy keeps dataset 220 from scheme 700.
        assertEquals(220L, copy.getLong("dataset.id"));
        // The control is told to save its layout under the copy's new id.
        assertTrue(lastSent().contains("\"dataType\":\"DATA_PIVOTSCHEME_SAVE\"") && lastSent().contains(copy.getString("id")));
        // Style condition 800 is duplicated onto the copy, which gives exactly one row with the
        // copy's id.
        assertEquals(1, Store.rows("far_pivotstylecondi").stream().filter(r -> r.getLong("pivotschemeid") == copy.getLong("id")).count());
    }

    @Test
    void schemeIsEditedMovedPickedInTheListAndDeleted() {
        IFormView pivot = openScheme()[0];
        FormRuntime.itemClick(pivot, "toolbarap", "btn_info");
        IFormView edit = behindLicence();
        FormRuntime.setValue(edit, "name", "Renamed", -1);
        FormRuntime.invokeOperation(edit, "save");
        assertEquals("Renamed", Store.find("far_pivot_scheme", 700L).getString("name"));
        FormRuntime.itemClick(pivot, "toolbarap", "btn_move");
        IFormView move = behindLicence();
        // The move form picks catalog 601 in its templatecatalog tree, and bar_add performs the
        // move.
        FormRuntime.treeNodeClick(move, "templatecatalog", "601");
        FormRuntime.click(move, "bar_add");
        assertTrue(printed("success: 方案移动成功。"));
        assertEquals(601L, Store.find("far_pivot_scheme", 700L).getLong("catalog.id"));
        FormRuntime.itemClick(pivot, "toolbarap", "btn_select");
        IFormView list = behindLicence();
        FormRuntime.selectRows(list, "billlistap", 700L);
        FormRuntime.click(list, "btn_delete");
        FormRuntime.confirm(list, MessageBoxResult.Yes);
        // Scheme 700 is the one open in the pivot, so deleting it from the list is refused.
        assertTrue(printed("error: 当前正在使用方案不允许删除。"));
        FormRuntime.selectRows(list, "billlistap", 701L);
        FormRuntime.click(list, "btn_delete");
        FormRuntime.confirm(list, MessageBoxResult.Yes);
        // Scheme 701 is not in use, so it is deleted.
        assertNull(Store.find("far_pivot_scheme", 701L));
        FormRuntime.selectRows(list, "billlistap", 700L);
        FormRuntime.click(list, "btn_ok");
        // btn_ok returns the selected scheme id, 700, to the pivot.
        assertTrue(printed("[far_pivotscheme_list] return data: 700"));
        FormRuntime.itemClick(pivot, "toolbarap", "btn_del");
        FormRuntime.confirm(pivot, MessageBoxResult.Yes);
        assertNull(Store.find("far_pivot_scheme", 700L));
        // Deleting the open scheme from the pivot toolbar also removes its style condition, which
        // leaves no rows.
        assertEquals(0, Store.rows("far_pivotstylecondi").size());
    }

    @Test
    void schemeInUseIsKeptWhenSelectedAfterAnother() {
        IFormView pivot = openScheme()[0];
        FormRuntime.itemClick(pivot, "toolbarap", "btn_select");
        IFormView list = behindLicence();
        // Both schemes are selected, 701 first. The refusal for the scheme in use must keep 700
        // whatever happens to 701.
        FormRuntime.selectRows(list, "billlistap", 701L, 700L);
        FormRuntime.click(list, "btn_delete");
        FormRuntime.confirm(list, MessageBoxResult.Yes);
        assertTrue(printed("error: 当前正在使用方案不允许删除。"));
        assertNotNull(Store.find("far_pivot_scheme", 700L));
    }


    @Test
    void openingASchemeSendsItsColumnsAndTheRowsOfTheDefaultMembers() {
        openScheme();
        // Takes the first tree-click message that carries data, which is the scheme's initial
        // load.
        String sent = FormRuntime.lines().stream().filter(l -> l.contains("PIVOT_TREECLICK_SCHEME") && l.contains("\"data\"")).findFirst().get();
        // Only E1 rows appear (10 and 5), because the default member is E1. E2/A1 7 is left out.
        // Columns are named by dimension name, plus the value FMONEY.
        assertTrue(sent.contains("\"data\":[{\"Entity\":\"E1\",\"Account\":\"A1\",\"FMONEY\":10},{\"Entity\":\"E1\",\"Account\":\"A2\",\"FMONEY\":5}]"));
        // FMONEY is also listed as a value field with the caption 金额.
        assertTrue(sent.contains("{\"name\":\"金额\",\"number\":\"FMONEY\",\"value\":true}"));
        // The formula tip shows $Curs resolved to E1.Member.
        assertTrue(printed("[far_pivot] tips formal: DS(\"ENT.E1.Member,ACC.$All\",\"FMONEY\""));
        assertTrue(printed("[far_pivot] show far_pivot_f7 (InContainer)"));
    }

    @Test
    void memberChoiceInTheParameterPanelChangesTheRows() {
        IFormView[] views = openScheme();
        // Clicking the entity field shows the bos_listf7 picker.
        FormRuntime.click(views[1], "entity");
        IFormView picker = shown("bos_listf7");
        assertEquals("bos_listf7", picker.getFormShowParameter().getFormId());
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object[] m : new Object[][]{{70L, "E1"}, {71L, "E2"}}) {
            ListSelectedRow row = new ListSelectedRow(m[0]);
            // Map.of gives an immutable map, so it is copied into a HashMap for the row's data
            // map.
            row.setDataMap(new HashMap<>(Map.of("id", m[0], "number", m[1], "name", m[1])));
            rows.add(row);
        }
        // Closing the picker with E1 (70) and E2 (71) replaces the chosen entity members.
        FormRuntime.closeWithData(picker, rows);
        FormRuntime.click(views[0], "btn_update");
        // After the update, the data also includes E2/A1 7.
        assertTrue(lastSent().contains("PIVOT_UPDATE") && lastSent().contains("{\"Entity\":\"E2\",\"Account\":\"A1\",\"FMONEY\":7}"));
        assertTrue(printed("success: 数据已更新。"));
    }

    @Test
    void layoutIsSavedAndReloaded() {
        IFormView pivot = openScheme()[0];
        FormRuntime.itemClick(pivot, "toolbarap", "btn_save");
        // btn_save only asks the control for its layout, through a DATA_PIVOTSCHEME_SAVE message.
        assertTrue(lastSent().contains("\"dataType\":\"DATA_PIVOTSCHEME_SAVE\""));
        FormRuntime.customEvent(pivot, "customcontrolap", "EVENT_PIVOT_SAVE",
                "{\"PivotModel\": {\"id\": \"700\", \"fields\": {\"rows\": [\"Entity\"]}, \"config\": {\"total\": true}}}");
        assertTrue(printed("success: 方案保存成功。"));
        DynamicObject scheme = Store.find("far_pivot_scheme", 700L);
        // Fields are stored as compact JSON. dims keep the chosen member E1.
        assertEquals("{\"rows\":[\"Entity\"]}", scheme.getString("pivotfields"));
        assertTrue(scheme.getString("dims").contains("\"number\":\"E1\""));
        FormRuntime.treeNodeClick(pivot, "catalog", "600");
        // Clicking another node and then 700 again reloads the scheme and resends the saved fields
        // and config.
        FormRuntime.treeNodeClick(pivot, "catalog", "700");
        assertTrue(lastSent().contains("\"fields\":{\"rows\":[\"Entity\"]}") && lastSent().contains("\"config\":{\"total\":true}"));
        FormRuntime.customEvent(pivot, "customcontrolap", "EVENT_PIVOT_SAVE", "{\"PivotModel\": {\"id\": \"999\"}}");
        // Id 999 matches no scheme, so the save is refused with a tip.
        assertTrue(printed("tip: 透视方案不存在或已被删除。"));
    }

    @Test
    void styleConditionIsAddedChangedListedAndDeleted() {
        IFormView pivot = openScheme()[0];
        FormRuntime.customEvent(pivot, "customcontrolap", "EVENT_PIVOT_STYLE_CONDI_SAVE", "{\"openTarget\": \"add\", \"data\": {\"name\": \"Bold\","
                + " \"scopes\": \"[]\", \"styles\": \"{}\", \"headers\": \"[]\", \"typeCell\": \"1\", \"typeHeader\": \"1\", \"index\": \"2\", \"enabled\": \"1\"}}");
        assertTrue(lastSent().contains("DATA_PIVOT_STYLE_CONDI_QUERY_ONE") && lastSent().contains("\"createUser\":\"Administrator\""));
        long id = Store.rows("far_pivotstylecondi").stream().filter(r -> "Bold".equals(r.getString("name"))).findFirst().get().getLong("id");
        FormRuntime.customEvent(pivot, "customcontrolap", "EVENT_PIVOT_STYLE_CONDI_MODIFY",
                "{\"ids\": [\"" + id + "\"], \"data\": [{\"id\": " + id + ", \"propName\": \"index\", \"propType\": \"Int\", \"propValue\": \"5\"}]}");
        assertEquals("5", Store.find("far_pivotstylecondi", id).getString("index"));
        FormRuntime.customEvent(pivot, "customcontrolap", "EVENT_PIVOT_STYLE_CONDI_QUERY_ALL", "{}");
        // Querying all returns the seeded Red (800) and the new Bold.
        assertTrue(lastSent().contains("\"name\":\"Red\"") && lastSent().contains("\"name\":\"Bold\""));
        FormRuntime.customEvent(pivot, "customcontrolap", "EVENT_PIVOT_STYLE_CONDI_DELETE", "{\"data\": [\"" + id + "\", \"800\"]}");
        assertTrue(lastSent().contains("\"isSuccess\":true"));
        // Deleting both ids leaves no style conditions.
        assertEquals(0, Store.rows("far_pivotstylecondi").size());
    }

    @Test
    void styleConditionNameIsChanged() {
        IFormView pivot = openScheme()[0];
        FormRuntime.customEvent(pivot, "customcontrolap", "EVENT_PIVOT_STYLE_CONDI_MODIFY",
                "{\"ids\": [\"800\"], \"data\": [{\"id\": 800, \"propName\": \"name\", \"propType\": \"String\", \"propValue\": \"Blue\"}]}");
        assertTrue(lastSent().contains("\"isSuccess\":true"));
        assertEquals("Blue", Store.find("far_pivotstylecondi", 800L).getString("name"));
    }

    @Test
    void previewShowsTheDatasetRows() {
        IFormView pivot = openScheme()[0];
        FormRuntime.click(pivot, "btn_preview");
        IFormView preview = shown("fidm_preview_multi_line");
        // The preview lists the two E1 rows of the default member. Row 1 is E1/A2.
        assertEquals(2, preview.getModel().getEntryRowCount("entryentity"));
        assertEquals("A2", preview.getModel().getValue("Account", 1));
    }

    @Test
    void popUpDatasetReplacesTheGlobalOne() {
        IFormView pivot = openScheme()[0];
        FormRuntime.click(pivot, "btn_newpop");
        // The pop-up dataset form is shown only after the confirmation is answered Yes.
        FormRuntime.confirm(pivot, MessageBoxResult.Yes);
        IFormView pop = shown("fidm_dataset_pop");
        FormRuntime.closeWithData(pop, "{\"type\": \"2\", \"nameStr\": \"Second entity\", \"dataSrcType\": \"1\", \"dataSrcId\": 2,"
                + " \"discmodelId\": 10, \"expression\": \"ENT.E2,ACC.$All\", \"value\": \"FMONEY\", \"groupBy\": \"ENT\"}");
        DynamicObject scheme = Store.find("far_pivot_scheme", 700L);
        // The scheme is cut off from dataset 220: its dataset id becomes 0 and the parameters are
        // kept in dataparams instead.
        assertEquals(0L, scheme.getLong("dataset.id"));
        assertTrue(scheme.getString("dataparams").contains("\"allowEdit\":true"));
        assertEquals("Second entity", pivot.getModel().getValue("popdataset"));
        // With grouping by ENT only, the Account column is gone, and E2's one row gives 7.
        assertTrue(lastSent().contains("\"data\":[{\"Entity\":\"E2\",\"FMONEY\":7}]"));
    }

    @Test
    void consolidationAdHocAnalysisComputesTheChosenMembers() {
        Map<String, Object> params = new HashMap<>();
        params.put("onlyAnalysis", true);
        params.put("modelId", 2L);
        params.put("type", "1");
        params.put("fmoney", List.of("FMONEY"));
        // The ENT member list is wrapped in a HashMap. The entry form gets consolidation model 2,
        // value FMONEY and member E2.
        params.put("dimMap", new HashMap<>(Map.of("ENT", List.of(Map.of("number", "E2")))));
        IFormView pivot = open("bcm_far_pivot", params);
        assertTrue(lastSent().contains("\"data\":[{\"Entity\":\"E2\",\"FMONEY\":7}]"));
        // The ad-hoc run is stored as a scheme numbered improvisation-analysis with model_type
        // bcm_model.
        DynamicObject adHoc = Store.rows("far_pivot_scheme").stream().filter(r -> "improvisation-analysis".equals(r.getString("number"))).findFirst().get();
        assertEquals("bcm_model", adHoc.getString("model_type"));
        assertEquals("即席分析", pivot.getModel().getValue("popdataset"));
        FormRuntime.itemClick(pivot, "toolbarap", "btn_refresh");
        // Refresh recomputes the same choice and prints the updated message under bcm_far_pivot.
        assertTrue(printed("[bcm_far_pivot] success: 数据已更新。"));
    }
}
