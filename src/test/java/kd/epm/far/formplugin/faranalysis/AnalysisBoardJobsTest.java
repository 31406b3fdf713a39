/*
 * Drives the analysis board list and its edit forms end to end against a small seeded store and
 * checks the stored rows afterwards. Each test opens the list on analysis model 10 and then
 * selects rows, clicks toolbar items or buttons, and answers confirmations through FormRuntime.
 * Dialogs and edit forms opened by a click are picked up with FormRuntime.current() or
 * behindLicence() and saved from there. The tests share only SEED, which is reloaded before each
 * one, so each test starts from one root catalog holding one enabled board.
 */
package kd.epm.far.formplugin.faranalysis;

import static kd.bos.standin.Forms.behindLicence;
import static kd.bos.standin.Forms.open;
import static kd.bos.standin.Forms.printed;
import static kd.bos.standin.Forms.reseed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.standin.FormRuntime;
import kd.bos.standin.Store;

/** Board catalogs and the board list, begun behind the licence check. */
class AnalysisBoardJobsTest {

    /**
     * Minimal world for the list: analysis model 10 belongs to consolidation model 2, and a
     * permission row grants model 10 in app far to Administrator. Catalog 100 is the root (parent
     * 0, catalogtype "2"), and board 200 (B01, status "1") sits in it. AnalysisComponentDataTest
     * reuses this string as its base seed.
     */
    static final String SEED = "{"
            + "\"bos_user\": [{\"id\": 1, \"number\": \"admin\", \"name\": \"Administrator\"}],"
            + "\"bcm_model\": [{\"id\": 2, \"number\": \"CM01\", \"shownumber\": \"CM01\", \"name\": \"Consolidation\"}],"
            + "\"fidm_model\": [{\"id\": 10, \"number\": \"DM01\", \"name\": \"Analysis\", \"apptype\": \"3\", \"status\": \"1\","
            + " \"modeltype\": \"1\", \"model\": 2},"
            + " {\"id\": 2, \"number\": \"CM01\", \"name\": \"Consolidation\", \"apptype\": \"3\", \"status\": \"1\","
            + " \"modeltype\": \"1\", \"model\": 2}],"
            + "\"bcm_modelperm\": [{\"id\": 20, \"fidmmodel\": 10, \"app\": \"far\", \"username\": \"Administrator\"}],"
            + "\"fidm_tmplcatalog\": [{\"id\": 100, \"model\": 10, \"number\": \"root\", \"name\": \"分析看板\", \"parent\": 0,"
            + " \"catalogtype\": \"2\", \"sequence\": 1}],"
            + "\"fidm_template\": [{\"id\": 200, \"model\": 10, \"number\": \"B01\", \"name\": \"Board\", \"templatecatalog\": 100,"
            + " \"status\": \"1\"}]"
            + "}";

    @BeforeEach
    void seed() {
        // Replaces the whole store, so rows added or deleted by an earlier test do not leak into
        // the next one.
        reseed(SEED);
        // Echo is turned on after every reseed because the assertions read the printed output
        // through printed(...).
        FormRuntime.setEcho(true);
    }

    /**
     * The model id goes in as the string "10", which is the key the list reads to pick its
     * analysis model.
     */
    static Map<String, Object> modelParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("dmmodelid", "10");
        return params;
    }

    @Test
    void listShowsTheFocusedCatalogsBoards() {
        // Exactly one row is expected because board 200 is the only template in root catalog 100.
        open("far_analysis_list", modelParams());
        assertTrue(printed("list billlistap: 1 rows"));
        assertTrue(printed("number=B01"));
    }

    @Test
    void copyDisableEnableAndDeleteABoard() {
        // Gives board 200 a chapter so the copy can be checked for carrying chapters over to the
        // new board id.
        Store.seedJson("{\"fidm_chapter\": [{\"id\": 300, \"model\": 10, \"template\": 200, \"number\": \"DefaultChapter\","
                + " \"name\": \"DefaultChapter\"}]}");
        IFormView list = open("far_analysis_list", modelParams());
        FormRuntime.selectRows(list, "billlistap", 200L);
        // The copy's number is the source number with "copy" appended (B01 becomes B01copy), and
        // it is stored disabled with status "0".
        FormRuntime.itemClick(list, "toolbarap", "bar_copy");
        assertTrue(printed("复制成功。"));
        DynamicObject copy = Store.rows("fidm_template").stream().filter(t -> "B01copy".equals(t.getString("number"))).findFirst().get();
        assertEquals("0", copy.getString("status"));
        assertTrue(Store.rows("fidm_chapter").stream().anyMatch(c -> c.getLong("template.id") == copy.getLong("id")));

        // Rows are selected again before every toolbar click. Disable waits for a Yes confirmation
        // before it sets status "0".
        FormRuntime.selectRows(list, "billlistap", 200L);
        FormRuntime.itemClick(list, "toolbarap", "bar_disable");
        FormRuntime.confirm(list, MessageBoxResult.Yes);
        assertEquals("0", Store.find("fidm_template", 200L).getString("status"));
        FormRuntime.selectRows(list, "billlistap", 200L);
        // Enable changes status back to "1" straight away, without a confirmation step.
        FormRuntime.itemClick(list, "toolbarap", "bar_enable");
        assertEquals("1", Store.find("fidm_template", 200L).getString("status"));

        // Only the copy is deleted, after a Yes confirmation, and its row is gone from the store
        // afterwards.
        FormRuntime.selectRows(list, "billlistap", copy.getLong("id"));
        FormRuntime.itemClick(list, "toolbarap", "bar_delete");
        FormRuntime.confirm(list, MessageBoxResult.Yes);
        assertNull(Store.find("fidm_template", copy.getLong("id")));
    }

    @Test
    void copyUnderAnExistingNumberGoesThroughTheRenameDialog() {
        // Pre-seeding B01copy makes the default copy number collide, so the copy stops at the
        // duplicate-number prompt instead of saving.
        Store.seedJson("{\"fidm_template\": [{\"id\": 201, \"model\": 10, \"number\": \"B01copy\", \"name\": \"Taken\","
                + " \"templatecatalog\": 100, \"status\": \"1\"}]}");
        IFormView list = open("far_analysis_list", modelParams());
        FormRuntime.selectRows(list, "billlistap", 200L);
        FormRuntime.itemClick(list, "toolbarap", "bar_copy");
        assertTrue(printed("编码已存在，请重新命名。"));
        // Answering Yes opens the far_analysiscopy dialog. The new number and name are entered
        // there on row 0, and btnok saves a board with number B02.
        FormRuntime.confirm(list, MessageBoxResult.Yes);
        assertTrue(printed("show far_analysiscopy"));
        IFormView dialog = FormRuntime.current();
        FormRuntime.setValue(dialog, "number", "B02", 0);
        FormRuntime.setValue(dialog, "name", "Board two", 0);
        FormRuntime.click(dialog, "btnok");
        assertTrue(Store.rows("fidm_template").stream().anyMatch(t -> "B02".equals(t.getString("number"))));
    }

    @Test
    void baseInfoSavesNumberAndName() {
        // Unlike modelParams, the base-info form takes the board and model ids as Long values
        // under analysis_id and model.
        Map<String, Object> params = new HashMap<>();
        params.put("analysis_id", 200L);
        params.put("model", 10L);
        IFormView info = open("far_analysis_baseinfo", params);
        FormRuntime.setValue(info, "name", "Renamed", 0);
        FormRuntime.click(info, "btnok");
        assertEquals("Renamed", Store.find("fidm_template", 200L).getString("name"));
    }

    @Test
    void aModelWithoutCatalogsGetsItsRootCatalog() {
        // With catalog 100 removed, model 10 has no catalogs when the list opens.
        Store.delete("fidm_tmplcatalog", java.util.Collections.singletonList(100L));
        open("far_analysis_list", modelParams());
        // get(0) is safe only because the root that the list just created is the sole catalog row.
        DynamicObject root = Store.rows("fidm_tmplcatalog").get(0);
        assertEquals("root", root.getString("number"));
        assertEquals("2", root.getString("catalogtype"));
    }

    @Test
    void deletingACatalogMovesItsBoardsToTheParent() {
        // Adds child catalog 101 under the root, holding board 202, so the delete has a board to
        // move.
        Store.seedJson("{\"fidm_tmplcatalog\": [{\"id\": 101, \"model\": 10, \"number\": \"C1\", \"name\": \"Sales\", \"parent\": 100,"
                + " \"catalogtype\": \"2\", \"sequence\": 2}],"
                + "\"fidm_template\": [{\"id\": 202, \"model\": 10, \"number\": \"B02\", \"name\": \"Sales board\","
                + " \"templatecatalog\": 101, \"status\": \"1\"}]}");
        IFormView list = open("far_analysis_list", modelParams());
        // No node has been clicked yet, so the delete acts on root 100 and prints the refusal
        // instead of asking for confirmation.
        FormRuntime.click(list, "btn_delete");
        assertTrue(printed("根节点不能删除。"));
        // Focuses child 101. After the Yes confirmation the catalog is deleted, and board 202 is
        // re-pointed to the parent, 100.
        FormRuntime.treeNodeClick(list, "templatecatalog", "101");
        FormRuntime.click(list, "btn_delete");
        FormRuntime.confirm(list, MessageBoxResult.Yes);
        assertNull(Store.find("fidm_tmplcatalog", 101L));
        assertEquals(100L, Store.find("fidm_template", 202L).getLong("templatecatalog.id"));
    }

    @Test
    void aBoardCatalogAndABoardAreMade() {
        IFormView list = open("far_analysis_list", modelParams());
        FormRuntime.treeNodeClick(list, "templatecatalog", "100");
        // With node 100 focused, btn_addnew opens the fidm_tmplcatalog edit form. The saved
        // catalog takes parent 100 from the focused node and catalogtype "2".
        FormRuntime.click(list, "btn_addnew");
        IFormView catalogEdit = FormRuntime.current();
        assertEquals("fidm_tmplcatalog", catalogEdit.getFormShowParameter().getFormId());
        // Row index -1 targets header fields of the edit form, whereas the copy dialog above used
        // row 0.
        FormRuntime.setValue(catalogEdit, "number", "C2", -1);
        FormRuntime.setValue(catalogEdit, "name", "Costs", -1);
        FormRuntime.invokeOperation(catalogEdit, "save");
        DynamicObject catalog = Store.rows("fidm_tmplcatalog").stream().filter(c -> "C2".equals(c.getString("number"))).findFirst().get();
        assertEquals("2", catalog.getString("catalogtype"));
        assertEquals(100L, catalog.getLong("parent"));

        // Focusing the new catalog decides where bar_add puts the board, so the saved B05 must
        // point at that catalog.
        FormRuntime.treeNodeClick(list, "templatecatalog", catalog.getString("id"));
        FormRuntime.itemClick(list, "toolbarap", "bar_add");
        assertTrue(printed("show fidm_template"));
        // bar_add opens the board editor only after the licence check, and behindLicence() returns
        // that editor view.
        IFormView boardEdit = behindLicence();
        FormRuntime.setValue(boardEdit, "number", "B05", -1);
        FormRuntime.setValue(boardEdit, "name", "Cost board", -1);
        FormRuntime.invokeOperation(boardEdit, "save");
        DynamicObject board = Store.rows("fidm_template").stream().filter(t -> "B05".equals(t.getString("number"))).findFirst().get();
        assertEquals(catalog.getLong("id"), board.getLong("templatecatalog.id"));
    }
}
