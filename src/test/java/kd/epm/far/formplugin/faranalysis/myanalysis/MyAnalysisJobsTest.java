/*
 * Tests that save an analysis board as a my-analysis record and then work with the my-analysis
 * list. They cover opening the list's view and keeping a searched member, renaming through base
 * info, the publish log list, adding and reordering catalogs, and deleting a catalog. seed()
 * reseeds SEED before each test. Tests that need an existing record add SAVED on top of it,
 * through openList() or Store.seedJson. Results are checked against Store rows and printed output.
 */
package kd.epm.far.formplugin.faranalysis.myanalysis;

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

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.standin.FormRuntime;
import kd.bos.standin.Store;

/** A board saved as my analysis, the my-analysis list, its view, base info, catalogs and publish log. */
public class MyAnalysisJobsTest {

    /**
     * Model 10 has a model permission for Administrator in app far and one entity dimension,
     * 3000000050, with members 61 and 62. It holds board template 200 in catalog 100 with its
     * default chapter 300. My-analysis root catalog 700 is where new records and catalogs are
     * expected to go.
     */
    public static final String SEED = "{"
            + "\"bos_user\": [{\"id\": 1, \"number\": \"admin\", \"name\": \"Administrator\"}],"
            + "\"bcm_model\": [{\"id\": 2, \"number\": \"CM01\", \"shownumber\": \"CM01\", \"name\": \"Consolidation\"}],"
            + "\"fidm_model\": [{\"id\": 10, \"number\": \"DM01\", \"name\": \"Analysis\", \"apptype\": \"3\", \"status\": \"1\","
            + " \"modeltype\": \"1\", \"model\": 2}],"
            + "\"bcm_modelperm\": [{\"id\": 20, \"fidmmodel\": 10, \"app\": \"far\", \"username\": \"Administrator\"}],"
            + "\"bcm_dimension\": [{\"id\": 3000000050, \"model\": 2, \"number\": \"Entity\", \"name\": \"组织\", \"shortnumber\": \"E\","
            + " \"membermodel\": \"bcm_entitymembertree\"}],"
            + "\"bcm_entitymembertree\": [{\"id\": 61, \"model\": 2, \"dimension\": 3000000050, \"number\": \"E01\", \"name\": \"North\"},"
            + " {\"id\": 62, \"model\": 2, \"dimension\": 3000000050, \"number\": \"E02\", \"name\": \"South\"}],"
            + "\"fidm_tmplcatalog\": [{\"id\": 100, \"model\": 10, \"number\": \"root\", \"name\": \"分析看板\", \"parent\": 0,"
            + " \"catalogtype\": \"2\", \"sequence\": 1}],"
            + "\"fidm_template\": [{\"id\": 200, \"model\": 10, \"number\": \"B01\", \"name\": \"Board\", \"templatecatalog\": 100,"
            + " \"status\": \"1\"}],"
            + "\"fidm_chapter\": [{\"id\": 300, \"model\": 10, \"template\": 200, \"number\": \"DefaultChapter\", \"name\": \"DefaultChapter\"}],"
            + "\"far_myanalysiscatalog\": [{\"id\": 700, \"model\": 10, \"number\": \"root\", \"name\": \"root\", \"parent\": 0, \"sequence\": 1}]"
            + "}";

    @BeforeEach
    void seed() {
        reseed(SEED);
    }

    /**
     * Returns a fresh map on each call, so a test can add entries without touching other tests.
     * The model id is passed as the string "10".
     */
    public static Map<String, Object> modelParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("dmmodelid", "10");
        return params;
    }

    @Test
    void boardIsSavedAsMyAnalysis() {
        // Selecting board 200 and clicking my_analysis shows the save form, which the licence
        // check refuses. behindLicence() then returns it.
        IFormView boards = open("far_analysis_list", modelParams());
        FormRuntime.selectRows(boards, "billlistap", 200L);
        FormRuntime.itemClick(boards, "toolbarap", "my_analysis");
        IFormView save = behindLicence();
        // The save form is expected to carry an entity field control.
        assertNotNull(save.getControl("entity"));
        FormRuntime.setValue(save, "number", "MA01", 0);
        FormRuntime.setValue(save, "name", "My board", 0);
        FormRuntime.setValue(save, "catalog", 700L, 0);
        // One save is expected to write both the far_myanalysis row and a publish log row for
        // template 200 with publishtype "1".
        FormRuntime.click(save, "btn_save");
        DynamicObject saved = Store.rows("far_myanalysis").get(0);
        assertEquals("MA01", saved.getString("number"));
        DynamicObject log = Store.rows("far_analysispublish_log").get(0);
        assertEquals(200L, log.getLong("analysistemplateid"));
        assertEquals("1", log.getString("publishtype"));
        assertTrue(printed("发布成功。"));
    }

    /**
     * The view JSON has an empty item list and a single query dimension, Entity, with member 61
     * (E01) selected. The search test swaps that member for 62.
     */
    public static final String VIEWDATA = "{\"itemList\": [], \"pageConfig\": {\"id\": \"1\", \"type\": \"analysis_page\"},"
            + " \"queryConfig\": {\"id\": \"2\", \"dimList\": [{\"valuetype\": 4, \"number\": \"Entity\", \"shortNumber\": \"E\","
            + " \"isDim\": \"1\", \"id\": \"3000000050\", \"member\": {\"id\": \"61\", \"number\": \"E01\", \"name\": \"North\"}}]}}";

    /**
     * JSON.toJSONString turns VIEWDATA into a quoted, escaped JSON string. viewdata is therefore
     * stored as text rather than as a nested object. Log 900 ties the record to template 200.
     */
    private static final String SAVED = "{\"far_myanalysis\": [{\"id\": 800, \"model\": 10, \"number\": \"MA01\", \"name\": \"My board\","
            + " \"catalog\": 700, \"viewdata\": " + JSON.toJSONString(VIEWDATA) + "}],"
            + "\"far_analysispublish_log\": [{\"id\": 900, \"analysistemplateid\": 200, \"publishname\": \"My board\","
            + " \"publishpath\": \"root\", \"publishtype\": \"1\"}]}";

    /** The my-analysis list opened as the start opens it, inside the main page, then behind the licence check. */
    private static IFormView openList() {
        // The record is seeded before the list opens, so row 800 is there on the first load.
        Store.seedJson(SAVED);
        // The returned view is not used. The list is refused by the licence check and taken back
        // through behindLicence().
        FormRuntime.open("far_myanalysis_list", modelParams());
        return behindLicence();
    }

    @Test
    void listLinkOpensTheViewAndASearchKeepsTheMember() {
        IFormView list = openList();
        assertTrue(printed("number=MA01"));
        // Clicking the number link of row 800 shows far_myanalysisview on the main page.
        FormRuntime.hyperLinkClick(list, "billlistap", 800L, "number");
        assertTrue(printed("[mainpage] show far_myanalysisview"));
        IFormView view = behindLicence();
        // After the view opens, it is expected to have sent preview result data to its control.
        assertTrue(printed("\"dataType\":\"DATA_PREVIEW_RESULT\""));
        // The replaced text must match VIEWDATA exactly, spaces included. Otherwise the payload
        // would still carry E01 and the E02 check would fail.
        String search = VIEWDATA.replace("\"61\", \"number\": \"E01\", \"name\": \"North\"", "\"62\", \"number\": \"E02\", \"name\": \"South\"");
        FormRuntime.customEvent(view, "customcontrolap", "EVENT_DOSEARCH", search);
        // The search is expected to write the new member back into the stored viewdata.
        assertTrue(Store.find("far_myanalysis", 800L).getString("viewdata").contains("E02"));
    }

    @Test
    void baseInfoRenamesAndPublishLogLists() {
        IFormView list = openList();
        FormRuntime.selectRows(list, "billlistap", 800L);
        FormRuntime.itemClick(list, "toolbarap", "btn_baseinfor");
        IFormView info = behindLicence();
        // The base info form is loaded from the selected record 800.
        assertEquals("MA01", info.getModel().getValue("number"));
        FormRuntime.setValue(info, "name", "Renamed", 0);
        FormRuntime.click(info, "btnok");
        assertEquals("Renamed", Store.find("far_myanalysis", 800L).getString("name"));
        assertTrue(printed("保存成功"));

        Map<String, Object> params = new HashMap<>();
        params.put("analysistemplateid", 200L);
        // The log list, filtered by template 200, is expected to print log 900.
        open("far_analysislog_list", params);
        assertTrue(printed("publishname=My board"));
    }

    @Test
    void catalogIsAdded() {
        IFormView list = openList();
        // No tree node is clicked, so the new catalog is expected under root 700. It gets sequence
        // 1 because it is the root's first child in this seed.
        FormRuntime.click(list, "btn_addnew");
        IFormView catalog = FormRuntime.current();
        FormRuntime.setValue(catalog, "number", "C01", 0);
        FormRuntime.setValue(catalog, "name", "Sales", 0);
        FormRuntime.invokeOperation(catalog, "save");
        DynamicObject added = Store.rows("far_myanalysiscatalog").stream().filter(c -> "C01".equals(c.getString("number"))).findFirst().get();
        assertEquals(700L, added.getLong("parent.id"));
        assertEquals(1, added.getInt("sequence"));
        // The list is expected to have printed a billlistap load of 0 rows, since no record is
        // filed under the new catalog.
        assertTrue(printed("[far_myanalysis_list] list billlistap: 0 rows"));
    }

    @Test
    void aNumberAlreadyUsedIsRefused() {
        // SAVED already holds number MA01 in model 10, so saving the same number again must be
        // refused.
        Store.seedJson(SAVED);
        IFormView boards = open("far_analysis_list", modelParams());
        FormRuntime.selectRows(boards, "billlistap", 200L);
        FormRuntime.itemClick(boards, "toolbarap", "my_analysis");
        IFormView save = behindLicence();
        FormRuntime.setValue(save, "number", "MA01", 0);
        FormRuntime.setValue(save, "name", "Again", 0);
        FormRuntime.click(save, "btn_save");
        assertTrue(printed("MA01：“编码”已存在。"));
        // The refused save leaves only the seeded record.
        assertEquals(1, Store.rows("far_myanalysis").size());
    }

    @Test
    void catalogMovesUpAndItsDeleteMovesTheAnalysesToTheParent() {
        // Catalogs 701 and 702 sit under root 700 with sequences 1 and 2. Record 801 is filed in
        // 701.
        Store.seedJson("{\"far_myanalysiscatalog\": [{\"id\": 701, \"model\": 10, \"number\": \"C1\", \"name\": \"One\", \"parent\": 700, \"sequence\": 1},"
                + " {\"id\": 702, \"model\": 10, \"number\": \"C2\", \"name\": \"Two\", \"parent\": 700, \"sequence\": 2}],"
                + "\"far_myanalysis\": [{\"id\": 801, \"model\": 10, \"number\": \"MA02\", \"name\": \"Filed\", \"catalog\": 701}]}");
        IFormView list = openList();
        FormRuntime.treeNodeClick(list, "catalog", "702");
        // Moving 702 up swaps its sequence with 701: 2 becomes 1 and 1 becomes 2.
        FormRuntime.click(list, "btn_up");
        assertEquals(1, Store.find("far_myanalysiscatalog", 702L).getInt("sequence"));
        assertEquals(2, Store.find("far_myanalysiscatalog", 701L).getInt("sequence"));

        FormRuntime.treeNodeClick(list, "catalog", "701");
        FormRuntime.click(list, "btn_delete");
        // The delete runs only after the confirmation is answered Yes.
        FormRuntime.confirm(list, MessageBoxResult.Yes);
        assertNull(Store.find("far_myanalysiscatalog", 701L));
        // Record 801 moves to the deleted catalog's parent, 700, instead of being deleted with it.
        assertEquals(700L, Store.find("far_myanalysis", 801L).getLong("catalog.id"));
    }
}
