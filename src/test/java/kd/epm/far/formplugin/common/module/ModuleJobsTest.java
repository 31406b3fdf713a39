/*
 * Exercises the component repository list: its catalog tree (add, rename, reorder, delete), the
 * component toolbar actions, the component edit form, syncing report sections from a budget model,
 * and the two preview targets. Each test reseeds the store, clears the thread cache and opens the
 * list for disclosure model 1 under app fidm. The local helper sets the app id on the show
 * parameter because preview opens a different form under fidm than under far. Tests click a tree
 * node first so that the list and the catalog buttons act on that catalog, and forms opened by a
 * button are picked up with child().
 */
package kd.epm.far.formplugin.common.module;

import static kd.bos.standin.Forms.child;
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

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.standin.FormRuntime;
import kd.bos.standin.Forms;
import kd.bos.standin.Store;

/** Component catalogs, components and their preview, begun behind the licence check. */
class ModuleJobsTest {

    /**
     * Catalog 10 is the root (parent 0), with children 11 and 12 at sequences 1 and 2. Components
     * 20 and 21 sit in catalog 11 with status 0 and 1, and component 22 in catalog 12 carries its
     * layout properties as a JSON string.
     */
    private static final String SEED = "{"
            + "\"bos_user\": [{\"id\": 1, \"number\": \"admin\", \"name\": \"Administrator\"}],"
            + "\"bcm_model\": [{\"id\": 1, \"number\": \"CM01\", \"shownumber\": \"CM01\", \"name\": \"Consolidation\"}],"
            + "\"fidm_model\": [{\"id\": 1, \"number\": \"DM01\", \"name\": \"Disclosure\", \"status\": \"1\", \"modeltype\": \"1\", \"model\": 1}],"
            + "\"fidm_modulecatalog\": ["
            + " {\"id\": 10, \"model\": 1, \"number\": \"root\", \"name\": \"root\", \"parent\": 0, \"sequence\": 1, \"catalogtype\": \"1\"},"
            + " {\"id\": 11, \"model\": 1, \"number\": \"C1\", \"name\": \"Tables\", \"parent\": 10, \"sequence\": 1, \"catalogtype\": \"1\"},"
            + " {\"id\": 12, \"model\": 1, \"number\": \"C2\", \"name\": \"Charts\", \"parent\": 10, \"sequence\": 2, \"catalogtype\": \"1\"}],"
            + "\"fidm_modulerepository\": ["
            + " {\"id\": 20, \"model\": 1, \"number\": \"M01\", \"name\": \"Revenue table\", \"catalog\": 11, \"status\": \"0\", \"type\": \"14\", \"comefrom\": \"1\", \"applytype\": \"1\"},"
            + " {\"id\": 21, \"model\": 1, \"number\": \"M02\", \"name\": \"Cost pie\", \"catalog\": 11, \"status\": \"1\", \"type\": \"3\", \"comefrom\": \"1\", \"applytype\": \"17\"},"
            + " {\"id\": 22, \"model\": 1, \"number\": \"M03\", \"name\": \"Balance table\", \"catalog\": 12, \"status\": \"1\", \"type\": \"26\", \"comefrom\": \"3\", \"applytype\": \"16\", \"scope\": \"2\","
            + " \"properties\": \"{\\\"type\\\":\\\"analysis_component_table\\\",\\\"id\\\":\\\"m3\\\",\\\"pid\\\":\\\"0\\\",\\\"h\\\":300,\\\"w\\\":400}\"}]"
            + "}";

    /**
     * The list opened in setup for model 1 under app fidm, used by every test that does not open
     * its own list.
     */
    private IFormView list;

    @BeforeEach
    void openList() {
        reseed(SEED);
        // The cache is cleared after each reseed so that values cached on the thread by an earlier
        // test are not reused.
        ThreadCache.clear();
        list = open("fidm_modulerepositorylist", "fidm");
    }

    /**
     * Builds the show parameter with dmmodelid 1 and the given app id, then creates and starts the
     * view.
     */
    private static IFormView open(String formId, String appId) {
        Map<String, Object> params = new HashMap<>();
        params.put("dmmodelid", "1");
        FormShowParameter parameter = FormRuntime.parameter(formId, params);
        parameter.setAppId(appId);
        return FormRuntime.start(FormRuntime.create(parameter));
    }

    /**
     * Reads a catalog's stored sequence, which the reordering checks compare.
     */
    private static int sequence(long catalogId) {
        return Store.find("fidm_modulecatalog", catalogId).getInt("sequence");
    }

    @Test
    void addRenameMoveAndDeleteCatalogs() {
        FormRuntime.treeNodeClick(list, "catalog", "10");
        // With the root selected, the new catalog gets the root as its parent and sequence 3, one
        // after the root's two children.
        FormRuntime.click(list, "btn_addnew");
        IFormView edit = child();
        FormRuntime.setValue(edit, "number", "C3", -1);
        FormRuntime.setValue(edit, "name", "Notes", -1);
        FormRuntime.invokeOperation(edit, "save");
        DynamicObject added = Store.rows("fidm_modulecatalog").stream().filter(c -> "C3".equals(c.getString("number")))
                .findFirst().orElse(null);
        assertNotNull(added);
        assertEquals(10L, added.getLong("parent"));
        assertEquals(3, added.getInt("sequence"));

        FormRuntime.treeNodeClick(list, "catalog", "11");
        FormRuntime.click(list, "btn_modify");
        edit = child();
        FormRuntime.setValue(edit, "name", "Statements", -1);
        FormRuntime.invokeOperation(edit, "save");
        assertEquals("Statements", Store.find("fidm_modulecatalog", 11L).getString("name"));

        FormRuntime.treeNodeClick(list, "catalog", "12");
        // Moving 12 up swaps its sequence with 11's, so 12 becomes 1 and 11 becomes 2; moving it
        // down swaps them back.
        FormRuntime.click(list, "btn_up");
        assertEquals(1, sequence(12));
        assertEquals(2, sequence(11));
        FormRuntime.treeNodeClick(list, "catalog", "12");
        FormRuntime.click(list, "btn_down");
        assertEquals(2, sequence(12));
        assertEquals(1, sequence(11));

        // Deleting catalog 11 moves its component 20 up to the parent catalog, root 10.
        FormRuntime.treeNodeClick(list, "catalog", "11");
        FormRuntime.click(list, "btn_delete");
        FormRuntime.confirm(list, MessageBoxResult.Yes);
        assertNull(Store.find("fidm_modulecatalog", 11L));
        assertEquals(10L, Store.find("fidm_modulerepository", 20L).getLong("catalog"));
        assertTrue(printed("success: 删除成功。"));
    }

    @Test
    void rootCatalogCannotBeDeletedOrMoved() {
        FormRuntime.treeNodeClick(list, "catalog", "10");
        // Pressing delete and then up on the root only prints a tip each time, and the root row
        // stays.
        FormRuntime.click(list, "btn_delete");
        FormRuntime.click(list, "btn_up");
        assertTrue(printed("tip: 根节点不能删除。"));
        assertTrue(printed("tip: 根节点不能移动。"));
        assertNotNull(Store.find("fidm_modulecatalog", 10L));
    }

    @Test
    void enableDisablePublishSearchAndDeleteComponents() {
        FormRuntime.treeNodeClick(list, "catalog", "11");
        // Selecting catalog 11 prints the apply-type names shown for that catalog.
        assertTrue(printed("applytype=披露报告,分析看板"));
        FormRuntime.selectRows(list, "billlistap", 20L);
        FormRuntime.itemClick(list, "toolbarap", "bar_enable");
        assertEquals("1", Store.find("fidm_modulerepository", 20L).getString("status"));
        assertTrue(printed("success: 启用成功。"));
        FormRuntime.selectRows(list, "billlistap", 20L);
        FormRuntime.itemClick(list, "toolbarap", "bar_disable");
        assertEquals("0", Store.find("fidm_modulerepository", 20L).getString("status"));

        // Publishing to the app home sets the component's publishapphome field to 1.
        FormRuntime.selectRows(list, "billlistap", 21L);
        FormRuntime.itemClick(list, "toolbarap", "publishapphome");
        assertEquals(1, Store.find("fidm_modulerepository", 21L).getInt("publishapphome"));

        // Searching "pie" matches only component 21; an empty search followed by a refresh brings
        // back both of catalog 11's components.
        FormRuntime.search(list, "searchap", "pie");
        assertEquals(1, ((kd.bos.list.BillList) list.getControl("billlistap")).getRows().size());
        FormRuntime.search(list, "searchap", "");
        FormRuntime.itemClick(list, "toolbarap", "bar_refresh");
        assertEquals(2, ((kd.bos.list.BillList) list.getControl("billlistap")).getRows().size());

        // Component 21 is enabled, so deleting 20 and 21 together removes only 20 and reports one
        // deletion plus a tip naming 21.
        FormRuntime.selectRows(list, "billlistap", 20L, 21L);
        FormRuntime.itemClick(list, "toolbarap", "bar_delete");
        FormRuntime.confirm(list, MessageBoxResult.Yes);
        assertNull(Store.find("fidm_modulerepository", 20L));
        assertNotNull(Store.find("fidm_modulerepository", 21L));
        assertTrue(printed("tip: 组件”Cost pie”已启用，不可删除。"));
        assertTrue(printed("success: 成功删除1条数据。"));
    }

    @Test
    void componentSavedFromItsForm() {
        FormRuntime.treeNodeClick(list, "catalog", "11");
        // The number hyperlink opens the edit form loaded with component 20; saving it reports
        // success on the list.
        FormRuntime.hyperLinkClick(list, "billlistap", 20L, "number");
        IFormView edit = child();
        assertEquals(20L, ((DynamicObject) edit.getModel().getDataEntity()).getLong("id"));
        FormRuntime.setValue(edit, "name", "Revenue by segment", -1);
        FormRuntime.invokeOperation(edit, "save");
        assertEquals("Revenue by segment", Store.find("fidm_modulerepository", 20L).getString("name"));
        assertTrue(printed("[fidm_modulerepositorylist] success: 保存成功。"));
    }

    @Test
    void syncBringsTheBudgetModelsReportSections() {
        // Disclosure model 2 has modeltype 2 and links to budget model 2, which has one report
        // section.
        Store.seedJson("{\"epm_model\": [{\"id\": 2, \"number\": \"EB01\", \"shownumber\": \"EB01\", \"name\": \"Budget\"}],"
                + "\"fidm_model\": [{\"id\": 2, \"number\": \"DM02\", \"name\": \"Budget disclosure\", \"status\": \"1\", \"modeltype\": \"2\", \"model\": 2}],"
                + "\"eb_reportsection\": [{\"id\": 30, \"model\": 2, \"number\": \"RS1\", \"name\": \"Income section\"}]}");
        ThreadCache.clear();
        Map<String, Object> params = new HashMap<>();
        params.put("dmmodelid", "2");
        // Forms.open is used here instead of the local helper because this list must open on model
        // 2, not model 1.
        IFormView budgetList = Forms.open("fidm_modulerepositorylist", params);
        FormRuntime.itemClick(budgetList, "toolbarap", "bar_sync");
        assertTrue(printed("success: 预算体系的报表切片同步完毕。"));
        // The report section becomes a component of model 2 with the same number and type 15.
        assertTrue(Store.rows("fidm_modulerepository").stream().anyMatch(m -> "RS1".equals(m.getString("number"))
                && m.getLong("model.id") == 2L && "15".equals(m.getString("type"))));
    }

    @Test
    void previewOpensTheDisclosurePreview() {
        FormRuntime.treeNodeClick(list, "catalog", "11");
        // Preview needs exactly one selected component; selecting two only gives a tip.
        FormRuntime.selectRows(list, "billlistap", 20L, 21L);
        FormRuntime.itemClick(list, "toolbarap", "bar_preview");
        assertTrue(printed("tip: 只能选择一个“组件”。"));
        FormRuntime.selectRows(list, "billlistap", 20L);
        FormRuntime.itemClick(list, "toolbarap", "bar_preview");
        assertTrue(printed("show fidm_report_preview"));
    }

    @Test
    void previewInTheAnalysisAppOpensTheModulePreview() {
        ThreadCache.clear();
        // Under app far, the same list previews catalog 12's component 22 through a different
        // preview form.
        IFormView farList = open("fidm_modulerepositorylist", "far");
        FormRuntime.treeNodeClick(farList, "catalog", "12");
        FormRuntime.selectRows(farList, "billlistap", 22L);
        FormRuntime.itemClick(farList, "toolbarap", "bar_preview");
        assertTrue(printed("show far_module_preview"));
    }
}
