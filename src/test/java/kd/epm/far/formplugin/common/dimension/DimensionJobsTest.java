/*
 * Tests the dimension manager form fidm_dimensionmanager over consolidation model 2, with model 3
 * and a budget model 4 reached by switching dmmodel. Before each test the store is reseeded and
 * the form is opened for model "2" into the view field, which all tests and helpers share. Tests
 * drive it with clicks on treeviewap (keyed by dimension id) and cslschemetree, with searches and
 * the up and down images, with grid expansion and with toolbar refresh. They then read back the
 * treeentryentity grid through column and focused, the member bill lists, and prompt lines through
 * printed. The grid holds only loaded rows: grandchildren appear only after an expansion, a search
 * hit or a step onto a hit.
 */
package kd.epm.far.formplugin.common.dimension;

import static kd.bos.standin.Forms.reseed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.IFormView;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.list.BillList;
import kd.bos.standin.FormRuntime;
import kd.bos.standin.Forms;
import kd.bos.standin.Store;

/** The dimension manager, begun behind the licence check. */
class DimensionJobsTest {

    /**
     * Dimensions of model 2 are Entity, Account, Scenario and InternalCompany in bcm_dimension,
     * plus Extends (105) in bcm_dimension_ext, which has no membermodel and whose rows come from
     * bcm_structofextend. Model 3 has only Year (106). Member rows point at their parent by id,
     * and longnumber joins the numbers from the root with "!", as in Account!BS!Cash. Entity
     * members Group and CompA carry cslscheme 202, while the root Entity has none. In the IC tree,
     * ICA sits under ICG under ICEntity, and ICNone is a second root.
     */
    static final String SEED = "{"
            + "\"bcm_model\": [{\"id\": 2, \"number\": \"CM01\", \"shownumber\": \"CM01\", \"name\": \"Consolidation\"},"
            + " {\"id\": 3, \"number\": \"CM02\", \"shownumber\": \"CM02\", \"name\": \"Second\"}],"
            + "\"fidm_model\": [{\"id\": 2, \"number\": \"CM01\", \"name\": \"Disclosure\", \"modeltype\": \"1\", \"status\": \"1\", \"apptype\": \"1\", \"model\": 2},"
            + " {\"id\": 3, \"number\": \"CM02\", \"name\": \"Second\", \"modeltype\": \"1\", \"status\": \"1\", \"apptype\": \"1\", \"model\": 3}],"
            + "\"bcm_fymembertree\": ["
            + " {\"id\": 6001, \"model\": 3, \"dimension\": 106, \"number\": \"Year\", \"name\": \"财年\", \"longnumber\": \"Year\", \"level\": 1, \"dseq\": 1, \"storagetype\": \"1\", \"status\": \"C\"},"
            + " {\"id\": 6002, \"model\": 3, \"dimension\": 106, \"number\": \"FY2026\", \"name\": \"2026\", \"parent\": 6001, \"longnumber\": \"Year!FY2026\", \"level\": 2, \"dseq\": 1, \"isleaf\": true, \"storagetype\": \"1\", \"status\": \"C\"}],"
            + "\"bcm_dimension\": ["
            + " {\"id\": 101, \"model\": 2, \"number\": \"Entity\", \"name\": \"组织\", \"shortnumber\": \"E\", \"membermodel\": \"bcm_entitymembertree\", \"dseq\": 1},"
            + " {\"id\": 102, \"model\": 2, \"number\": \"Account\", \"name\": \"科目\", \"shortnumber\": \"A\", \"membermodel\": \"bcm_accountmembertree\", \"dseq\": 2},"
            + " {\"id\": 103, \"model\": 2, \"number\": \"Scenario\", \"name\": \"情景\", \"shortnumber\": \"S\", \"membermodel\": \"bcm_scenemembertree\", \"dseq\": 3},"
            + " {\"id\": 104, \"model\": 2, \"number\": \"InternalCompany\", \"name\": \"往来组织\", \"shortnumber\": \"I\", \"membermodel\": \"bcm_icmembertree\", \"dseq\": 4},"
            + " {\"id\": 106, \"model\": 3, \"number\": \"Year\", \"name\": \"财年\", \"shortnumber\": \"Y\", \"membermodel\": \"bcm_fymembertree\", \"dseq\": 1}],"
            + "\"bcm_dimension_ext\": [{\"id\": 105, \"model\": 2, \"number\": \"Extends\", \"name\": \"扩展维\", \"shortnumber\": \"X\", \"dseq\": 5}],"
            + "\"bcm_icmembertree\": ["
            + " {\"id\": 4001, \"model\": 2, \"dimension\": 104, \"number\": \"ICEntity\", \"name\": \"往来组织\", \"longnumber\": \"ICEntity\", \"isleaf\": false, \"level\": 1, \"dseq\": 1, \"storagetype\": \"1\", \"status\": \"C\"},"
            + " {\"id\": 4004, \"model\": 2, \"dimension\": 104, \"number\": \"ICG\", \"name\": \"往来组\", \"parent\": 4001, \"longnumber\": \"ICEntity!ICG\", \"isleaf\": false, \"level\": 2, \"dseq\": 1, \"storagetype\": \"1\", \"status\": \"C\"},"
            + " {\"id\": 4002, \"model\": 2, \"dimension\": 104, \"number\": \"ICA\", \"name\": \"往来甲\", \"parent\": 4004, \"longnumber\": \"ICEntity!ICG!ICA\", \"level\": 3, \"dseq\": 1, \"isleaf\": true, \"storagetype\": \"1\", \"status\": \"C\"},"
            + " {\"id\": 4003, \"model\": 2, \"dimension\": 104, \"number\": \"ICNone\", \"name\": \"无往来\", \"longnumber\": \"ICNone\", \"level\": 1, \"dseq\": 2, \"isleaf\": true, \"storagetype\": \"1\", \"status\": \"C\"}],"
            + "\"bcm_structofextend\": ["
            + " {\"id\": 5001, \"model\": 2, \"number\": \"Ext\", \"name\": \"扩展\", \"level\": 1, \"dseq\": 1},"
            + " {\"id\": 5002, \"model\": 2, \"number\": \"Grp\", \"name\": \"分组\", \"parent\": 5001, \"level\": 2, \"dseq\": 1},"
            + " {\"id\": 5003, \"model\": 2, \"number\": \"Fld\", \"name\": \"字段\", \"parent\": 5002, \"level\": 3, \"dseq\": 1}],"
            + "\"fidm_cslscheme\": ["
            + " {\"id\": 201, \"model\": 2, \"number\": \"ALL\", \"name\": \"全部方案\", \"isenable\": true, \"nodetype\": 0},"
            + " {\"id\": 202, \"model\": 2, \"number\": \"S01\", \"name\": \"基础方案\", \"parent\": 201, \"isenable\": true, \"nodetype\": 1}],"
            + "\"bcm_entitymembertree\": ["
            + " {\"id\": 2001, \"model\": 2, \"dimension\": 101, \"number\": \"Entity\", \"name\": \"组织\", \"longnumber\": \"Entity\", \"level\": 1, \"dseq\": 1, \"storagetype\": \"1\", \"status\": \"C\"},"
            + " {\"id\": 2002, \"model\": 2, \"dimension\": 101, \"number\": \"Group\", \"name\": \"集团\", \"parent\": 2001, \"longnumber\": \"Entity!Group\", \"level\": 2, \"dseq\": 1, \"storagetype\": \"1\", \"status\": \"C\", \"cslscheme\": 202},"
            + " {\"id\": 2003, \"model\": 2, \"dimension\": 101, \"number\": \"CompA\", \"name\": \"公司甲\", \"parent\": 2002, \"longnumber\": \"Entity!Group!CompA\", \"level\": 3, \"dseq\": 1, \"isleaf\": true, \"storagetype\": \"1\", \"status\": \"C\", \"cslscheme\": 202}],"
            + "\"bcm_accountmembertree\": ["
            + " {\"id\": 1001, \"model\": 2, \"dimension\": 102, \"number\": \"Account\", \"name\": \"科目\", \"longnumber\": \"Account\", \"level\": 1, \"dseq\": 1, \"storagetype\": \"1\", \"status\": \"C\"},"
            + " {\"id\": 1002, \"model\": 2, \"dimension\": 102, \"number\": \"BS\", \"name\": \"资产负债\", \"parent\": 1001, \"longnumber\": \"Account!BS\", \"level\": 2, \"dseq\": 1, \"storagetype\": \"1\", \"status\": \"C\"},"
            + " {\"id\": 1003, \"model\": 2, \"dimension\": 102, \"number\": \"Cash\", \"name\": \"现金\", \"parent\": 1002, \"longnumber\": \"Account!BS!Cash\", \"level\": 3, \"dseq\": 1, \"isleaf\": true, \"storagetype\": \"1\", \"status\": \"C\"},"
            + " {\"id\": 1004, \"model\": 2, \"dimension\": 102, \"number\": \"Bank\", \"name\": \"银行存款\", \"parent\": 1002, \"longnumber\": \"Account!BS!Bank\", \"level\": 3, \"dseq\": 2, \"isleaf\": true, \"storagetype\": \"1\", \"status\": \"C\"},"
            + " {\"id\": 1005, \"model\": 2, \"dimension\": 102, \"number\": \"PL\", \"name\": \"损益\", \"parent\": 1001, \"longnumber\": \"Account!PL\", \"level\": 2, \"dseq\": 2, \"storagetype\": \"1\", \"status\": \"C\"},"
            + " {\"id\": 1006, \"model\": 2, \"dimension\": 102, \"number\": \"Revenue\", \"name\": \"收入\", \"parent\": 1005, \"longnumber\": \"Account!PL!Revenue\", \"level\": 3, \"dseq\": 1, \"isleaf\": true, \"storagetype\": \"1\", \"status\": \"C\"}],"
            + "\"bcm_scenemembertree\": ["
            + " {\"id\": 3001, \"model\": 2, \"dimension\": 103, \"number\": \"Scenario\", \"name\": \"情景\", \"longnumber\": \"Scenario\", \"level\": 1, \"dseq\": 1, \"storagetype\": \"1\", \"status\": \"C\"},"
            + " {\"id\": 3002, \"model\": 2, \"dimension\": 103, \"number\": \"Actual\", \"name\": \"实际\", \"parent\": 3001, \"longnumber\": \"Scenario!Actual\", \"level\": 2, \"dseq\": 1, \"isleaf\": true, \"storagetype\": \"1\", \"status\": \"C\"},"
            + " {\"id\": 3003, \"model\": 2, \"dimension\": 103, \"number\": \"Budget\", \"name\": \"预算\", \"parent\": 3001, \"longnumber\": \"Scenario!Budget\", \"level\": 2, \"dseq\": 2, \"isleaf\": true, \"storagetype\": \"1\", \"status\": \"C\"}]"
            + "}";

    /**
     * Rebuilt before every test by open, so no grid or search state carries between tests.
     */
    private IFormView view;

    @BeforeEach
    void open() {
        // The store is reseeded before the form opens so that the form loads this data and nothing
        // a previous test added.
        reseed(SEED);
        Map<String, Object> params = new HashMap<>();
        params.put("dmmodelid", "2");
        view = Forms.open("fidm_dimensionmanager", params);
    }

    static List<String> column(IFormView view, String field) {
        // Returns the field for every row currently in the grid, in grid order; members whose
        // parent is still collapsed do not appear.
        return view.getModel().getEntryEntity("treeentryentity").stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    @Test
    void browseDimensionsAndMembers() {
        // opens on the first dimension, Entity: its base scheme's members
        assertEquals(List.of("Group", "CompA"), column(view, "number"));
        // Clicking dimension 102 reloads the grid with the root Account and its direct children BS
        // and PL; Cash, Bank and Revenue are not loaded yet.
        FormRuntime.treeNodeClick(view, "treeviewap", "102");
        assertEquals(List.of("Account", "BS", "PL"), column(view, "number"));
        TreeEntryGrid grid = view.getControl("treeentryentity");
        // The call runs inside act so the form handles it as an event; argument 1 brings in BS's
        // children Cash and Bank right after BS.
        FormRuntime.act(view, () -> grid.queryTreeNodeChildren(1));
        assertEquals(List.of("Account", "BS", "Cash", "Bank", "PL"), column(view, "number"));
        FormRuntime.treeNodeClick(view, "treeviewap", "103");
        // Scenario's children are leaves, so the root and both children show at once.
        assertEquals(List.of("Scenario", "Actual", "Budget"), column(view, "number"));
        FormRuntime.setValue(view, "dmmodel", 3L, -1);
        // Switching to model 3 loads its first and only dimension, Year, without any tree click.
        assertEquals(List.of("Year", "FY2026"), column(view, "number"));
    }

    @Test
    void budgetModelShowsItsOwnDimensions() {
        // Model 4 is a budget model (modeltype "2") whose dimension and members live in the epm_
        // tables rather than the bcm_ ones.
        Store.seedJson("{\"epm_model\": [{\"id\": 4, \"number\": \"EB01\", \"shownumber\": \"EB01\", \"name\": \"Budget\"}],"
                + "\"fidm_model\": [{\"id\": 4, \"number\": \"EB01\", \"name\": \"Budget\", \"modeltype\": \"2\", \"status\": \"1\", \"model\": 4}],"
                + "\"epm_dimension\": [{\"id\": 401, \"model\": 4, \"number\": \"Version\", \"name\": \"版本\", \"shortnumber\": \"V\", \"membermodel\": \"epm_versionmembertree\", \"dseq\": 1}],"
                + "\"epm_versionmembertree\": ["
                + " {\"id\": 7001, \"model\": 4, \"dimension\": 401, \"number\": \"Version\", \"name\": \"版本\", \"longnumber\": \"Version\", \"level\": 1, \"dseq\": 1, \"storagetype\": \"1\", \"status\": \"C\"},"
                + " {\"id\": 7002, \"model\": 4, \"dimension\": 401, \"number\": \"V1\", \"name\": \"初版\", \"parent\": 7001, \"longnumber\": \"Version!V1\", \"level\": 2, \"dseq\": 1, \"vtype\": \"1\", \"isleaf\": true, \"storagetype\": \"1\", \"status\": \"C\"}]}");
        FormRuntime.setValue(view, "dmmodel", 4L, -1);
        assertEquals(List.of("Version", "V1"), column(view, "number"));
        // Row 1 is V1, and its vtype value "1" reaches the grid's vtype column.
        assertEquals("1", column(view, "vtype").get(1));
    }

    @Test
    void icAndExtensionDimensionsListTheirMembers() {
        FormRuntime.treeNodeClick(view, "treeviewap", "104");
        BillList icList = view.getControl("billlistap");
        // the click turns "include subordinates" on, so the list shows the node and all below it
        assertEquals(List.of("ICEntity", "ICEntity!ICG", "ICEntity!ICG!ICA"), icList.getRows().stream().map(r -> r.getString("longnumber")).collect(Collectors.toList()));
        // The extension dimension lists all three bcm_structofextend rows of model 2 in its own
        // list control, extdimbilllistap.
        FormRuntime.treeNodeClick(view, "treeviewap", "105");
        BillList extList = view.getControl("extdimbilllistap");
        assertEquals(List.of("Ext", "Grp", "Fld"), extList.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList()));
    }

    private String focused() {
        // Reads the number of the grid's current row, which is where a search or step leaves the
        // focus.
        int row = view.getModel().getEntryCurrentRowIndex("treeentryentity");
        return view.getModel().getEntryRowEntity("treeentryentity", row).getString("number");
    }

    private boolean printed(String line) {
        // Matches a whole printed line, which the runtime prefixes with the form id in brackets.
        return FormRuntime.lines().contains("[fidm_dimensionmanager] " + line);
    }

    @Test
    void searchFindsAndStepsThroughHits() {
        FormRuntime.treeNodeClick(view, "treeviewap", "102");
        // Lowercase "b" finds both BS and Bank, so the match ignores case; the first hit in tree
        // order, BS, gets the focus.
        FormRuntime.search(view, "searchap", "b");
        assertEquals("BS", focused());
        FormRuntime.click(view, "imagedown");
        // Stepping down moves to Bank, which was not loaded before, so the grid now also holds
        // BS's children.
        assertEquals("Bank", focused());
        assertEquals(List.of("Account", "BS", "Cash", "Bank", "PL"), column(view, "number"));
        FormRuntime.click(view, "imagedown");
        // A further step down after the last hit prints the no-more-matches tip.
        assertTrue(printed("tip: 已无其他匹配项。"));
        FormRuntime.click(view, "imageup");
        // Stepping up goes back to the earlier hit, BS.
        assertEquals("BS", focused());
    }

    @Test
    void searchEntityMembersOfAllSchemes() {
        FormRuntime.treeNodeClick(view, "cslschemetree", "201");
        // Scheme 201 (nodetype 0) shows the Entity root and Group, but not CompA until something
        // loads it.
        assertEquals(List.of("Entity", "Group"), column(view, "number"));
        FormRuntime.search(view, "searchap", "compa");
        assertEquals("CompA", focused());
        // The hit CompA, though unloaded before, is inserted under Group and focused.
        assertEquals(List.of("Entity", "Group", "CompA"), column(view, "number"));
    }

    @Test
    void searchWithoutHitShowsMessage() {
        FormRuntime.treeNodeClick(view, "treeviewap", "103");
        FormRuntime.search(view, "searchap", "zzz");
        // No Scenario member contains "zzz", so the not-found tip is printed.
        assertTrue(printed("tip: 未找到匹配项。"));
    }

    @Test
    void refreshKeepsExpandedNodes() {
        FormRuntime.treeNodeClick(view, "treeviewap", "102");
        TreeEntryGrid grid = view.getControl("treeentryentity");
        // Argument 2 here expands PL, adding Revenue after it.
        FormRuntime.act(view, () -> grid.queryTreeNodeChildren(2));
        assertEquals(List.of("Account", "BS", "PL", "Revenue"), column(view, "number"));
        // Cost is added under PL directly in the store while the form stays open.
        Store.seedJson("{\"bcm_accountmembertree\": [{\"id\": 1007, \"model\": 2, \"dimension\": 102, \"number\": \"Cost\","
                + " \"name\": \"成本\", \"parent\": 1005, \"longnumber\": \"Account!PL!Cost\", \"level\": 3, \"dseq\": 2,"
                + " \"isleaf\": true, \"storagetype\": \"1\", \"status\": \"C\"}]}");
        FormRuntime.itemClick(view, "toolbarap", "baritemrefresh");
        // Refresh reloads the members and keeps PL expanded, so the new Cost row appears after
        // Revenue without expanding again.
        assertEquals(List.of("Account", "BS", "PL", "Revenue", "Cost"), column(view, "number"));
        // Expanded nodes are kept by member id as a string, here "1005" for PL.
        assertTrue(grid.getExpandNodes().contains("1005"));
    }
}
