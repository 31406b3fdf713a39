/*
 * Drives the permission-class list and the data-permission form of disclosure model 10 through
 * FormRuntime, then checks printed runtime lines, downloaded text and rows queried back from the
 * Store. Before each test, seed() rebuilds the runtime and the Store from SEED. Each test then
 * opens its form with openBehindLicence and clicks toolbar items in the same order a user would.
 * runImport writes a tab-separated file to the JUnit temporary folder and fills in the import
 * start page, so it must run right after the toolbar click that opened that page. numbers() and
 * auths() return stored values in a fixed order so that whole lists can be compared.
 */
package kd.epm.far.formplugin.common.perm;

import static kd.bos.standin.Forms.behindLicence;
import static kd.bos.standin.Forms.downloaded;
import static kd.bos.standin.Forms.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.ProgressBar;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.FormRuntime;
import kd.bos.standin.Store;

/**
 * Permission classes and data permissions, with their imports and exports.
 */
class PermClassJobsTest {

    /**
     * Model 10 (M1) belongs to consolidation model 20, and user 1 is its admin through the
     * modelperm entry. Both auth rows, for user 2 and for group 7, point at class 101 (P02). That
     * is why 101 counts as referenced and cannot be deleted, while class 100 (P01) can.
     */
    static final String SEED = "{"
            + "\"bcm_model\": [{\"id\": 20, \"number\": \"CM1\", \"name\": \"Consolidation\"}],"
            + "\"fidm_model\": [{\"id\": 10, \"number\": \"M1\", \"name\": \"Model 1\", \"model\": 20, \"status\": \"1\", \"modeltype\": \"1\"}],"
            + "\"bos_user\": [{\"id\": 1, \"number\": \"admin\", \"name\": \"Admin\"}, {\"id\": 2, \"number\": \"u2\", \"name\": \"User2\"}],"
            + "\"bos_usergroup\": [{\"id\": 7, \"number\": \"g1\", \"name\": \"Group1\"}],"
            + "\"bcm_modelperm\": [{\"id\": 30, \"fidmmodel\": 10, \"app\": \"fidm\", \"username\": \"Admin\","
            + " \"modelpermentry\": [{\"id\": 31, \"eusers\": 1}]}],"
            + "\"bcm_permissionclass\": [{\"id\": 100, \"number\": \"P01\", \"name\": \"Class 1\", \"fidmmodel\": 10, \"app\": \"fidm\"},"
            + " {\"id\": 101, \"number\": \"P02\", \"name\": \"Class 2\", \"fidmmodel\": 10, \"app\": \"fidm\"}],"
            + "\"bcm_auth_info\": [{\"id\": 200, \"fidmmodel\": 10, \"users\": 2, \"username\": \"User2\", \"usertype\": \"bos_user\", \"authclass\": 101, \"data_auth\": \"3\"},"
            + " {\"id\": 201, \"fidmmodel\": 10, \"users\": 7, \"username\": \"Group1\", \"usertype\": \"bos_usergroup\", \"authclass\": 101, \"data_auth\": \"2\"}]"
            + "}";

    /**
     * JUnit gives each test a fresh folder, so the import.txt written by runImport never carries
     * over between tests.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void seed() {
        // The runtime, the thread cache and the Store are all emptied before seeding. Forms,
        // cached values or rows left by an earlier test would otherwise change row counts and
        // printed lines.
        FormRuntime.reset();
        ThreadCache.clear();
        Store.clear();
        Store.seedJson(SEED);
    }

    /**
     * Passes the model id as the string "10" under dmmodelid. The assertion requires
     * FormRuntime.open to return null, which means the licence check refused the form, so the view
     * under test always comes from behindLicence.
     */
    static IFormView openBehindLicence(String formId) {
        Map<String, Object> params = new HashMap<>();
        params.put("dmmodelid", "10");
        assertNull(FormRuntime.open(formId, params));
        IFormView view = behindLicence();
        // Clears values cached while the form was opening, so the test's own queries read the
        // Store afresh.
        ThreadCache.clear();
        return view;
    }

    /**
     * Returns the numbers of every stored permission class, sorted by number. For example, after
     * P01 is deleted and P03 added, it returns [P02, P03].
     */
    static List<String> numbers() {
        return QueryServiceHelper.query("bcm_permissionclass", "number", new QFilter[0], "number").stream()
                .map(r -> r.getString("number")).toList();
    }

    /** Picks the file in the start page of an import and runs it; the importing page's progress is shown. */
    String runImport(String lines, String type) throws IOException {
        // The current view here is the import start page opened by the caller's toolbar click;
        // calling this at any other time would fill in the wrong form.
        IFormView start = FormRuntime.current();
        Path file = dir.resolve("import.txt");
        Files.writeString(file, lines, StandardCharsets.UTF_8);
        FormRuntime.setValue(start, "filepath", file.toString(), -1);
        FormRuntime.setValue(start, "importtype", type, -1);
        // Rows of the file are matched to existing records by number.
        FormRuntime.setValue(start, "keyfields", "number", -1);
        FormRuntime.click(start, "btnok");
        IFormView importing = FormRuntime.current();
        ((ProgressBar) importing.getControl("progressbarap")).tick();
        // The lines are joined with newlines so callers can search for entries such as "text
        // success: 1".
        return String.join("\n", FormRuntime.lines());
    }

    @Test
    void permissionClassList() throws IOException {
        // Adding a class from the list opens the class form as a modal that receives fidmmodel=10.
        // Saving P03 there reports success on the list, which then shows three rows.
        IFormView view = openBehindLicence("fidm_permclass_list");
        FormRuntime.itemClick(view, "toolbarap", "btn_add");
        assertTrue(printed("show bcm_permissionclass (Modal)"));
        assertTrue(printed("fidmmodel=10"));
        IFormView added = FormRuntime.current();
        FormRuntime.setValue(added, "number", "P03", -1);
        FormRuntime.invokeOperation(added, "save");
        assertTrue(printed("[fidm_permclass_list] success: 保存成功。"));
        assertTrue(printed("list billlistap: 3 rows"));

        // Deleting with no row selected only shows a prompt asking the user to select a row.
        FormRuntime.itemClick(view, "toolbarap", "btn_delete");
        assertTrue(printed("请选中操作行。"));
        // Class 101 is used by both seeded auth rows, so even after the user confirms, the
        // deletion is refused with a "referenced" message.
        FormRuntime.selectRows(view, "billlistap", 101L);
        FormRuntime.itemClick(view, "toolbarap", "btn_delete");
        FormRuntime.confirm(view, MessageBoxResult.Yes);
        assertTrue(printed("权限类已被引用不能删除。"));
        // Class 100 has no auth rows, so a confirmation is asked for and, after Yes, only P02 and
        // P03 remain.
        FormRuntime.selectRows(view, "billlistap", 100L);
        FormRuntime.itemClick(view, "toolbarap", "btn_delete");
        assertTrue(printed("您确认删除该权限类吗？"));
        FormRuntime.confirm(view, MessageBoxResult.Yes);
        assertTrue(printed("删除成功。"));
        assertEquals(List.of("P02", "P03"), numbers());

        // The export writes the model number, class number and name tab-separated, so a row for
        // P02 reads M1, P02, Class 2.
        FormRuntime.itemClick(view, "toolbarap", "btn_export");
        assertTrue(downloaded().contains("M1\tP02\tClass 2"));

        // Clicking a number opens that class in edit mode.
        FormRuntime.hyperLinkClick(view, "billlistap", 101L, "number");
        assertTrue(printed("edit=edit"));
    }

    @Test
    void importPermissionClasses() throws IOException {
        IFormView view = openBehindLicence("fidm_permclass_list");
        FormRuntime.itemClick(view, "toolbarap", "btn_import");
        // The file has four data rows and only the first succeeds. P01 already exists, and M2 is
        // not a seeded model. The second P03 repeats the first row's number, so three rows fail.
        String out = runImport("fidmmodel.number\tnumber\tname\tremark\n"
                + "M1\tP03\tClass 3\tthird\n"
                + "M1\tP01\tClass 1\t\n"
                + "M2\tP04\tClass 4\t\n"
                + "M1\tP03\tClass 3\t\n", "new");
        assertEquals(List.of("P01", "P02", "P03"), numbers());
        assertTrue(out.contains("text success: 1"), out);
        assertTrue(out.contains("text failed: 3"), out);
        // The file has no app column, yet the new class is stored with app fidm and attached to
        // model M1 by its number.
        DynamicObject p03 = QueryServiceHelper.queryOne("bcm_permissionclass", "app,remark,fidmmodel.number",
                new QFilter[]{new QFilter("number", "=", "P03")});
        assertEquals("fidm", p03.getString("app"));
        assertEquals("M1", p03.getString("fidmmodel.number"));

        // Refreshing the list shows the imported class next to the two seeded ones.
        FormRuntime.itemClick(view, "toolbarap", "btn_refresh");
        assertTrue(printed("list billlistap: 3 rows"));
    }

    @Test
    void dataPermissions() throws IOException {
        IFormView view = openBehindLicence("fidm_auth");
        // The grid loads both seeded auth rows of model 10, with User2 in row 0.
        assertEquals(2, view.getModel().getEntryEntity("entryentity").size());
        assertEquals("User2", view.getModel().getValue("user", 0));

        // A batch action with no rows selected only shows a prompt.
        FormRuntime.itemClick(view, "toolbarap", "batch_readonly");
        assertTrue(printed("请选择要批量操作的数据。"));
        // With both rows selected, batch_noperm sets both to "1". The Store already holds the new
        // values before any bar_save, so the batch action writes straight through.
        view.<kd.bos.form.control.EntryGrid>getControl("entryentity").selectRows(new int[]{0, 1});
        FormRuntime.itemClick(view, "toolbarap", "batch_noperm");
        assertEquals(List.of("1", "1"), auths(), String.join("\n", FormRuntime.lines()));

        // After row 1 is changed to "3" and the form saved, the Store holds one "1" and one "3".
        FormRuntime.setValue(view, "data_auth", "3", 1);
        FormRuntime.itemClick(view, "toolbarap", "bar_save");
        assertTrue(printed("保存成功。"));
        assertEquals(List.of("1", "3"), auths());

        FormRuntime.itemClick(view, "toolbarap", "bar_export");
        String file = downloaded();
        // The export shows users and classes by number (u2, g1, P02) rather than by id.
        assertTrue(file.contains("u2") && file.contains("g1") && file.contains("P02"), file + FormRuntime.lines());

        view.<kd.bos.form.control.EntryGrid>getControl("entryentity").selectRows(new int[0]);
        FormRuntime.itemClick(view, "toolbarap", "bar_del");
        assertTrue(printed("请先选择需要删除的数据。"));
        // Row 0 (User2, "1" after the batch action) is deleted after confirmation, leaving only
        // the group's "3" in the Store and one row in the grid.
        view.<kd.bos.form.control.EntryGrid>getControl("entryentity").selectRows(new int[]{0});
        FormRuntime.itemClick(view, "toolbarap", "bar_del");
        FormRuntime.confirm(view, MessageBoxResult.Yes);
        assertTrue(printed("删除成功。"), String.join("\n", FormRuntime.lines()));
        assertEquals(List.of("3"), auths());
        assertEquals(1, view.getModel().getEntryEntity("entryentity").size());

        // A row added directly to the Store shows up in the grid only after bar_refresh, which
        // brings the count back to two.
        Store.seedJson("{\"bcm_auth_info\": [{\"id\": 202, \"fidmmodel\": 10, \"users\": 1, \"username\": \"Admin\","
                + " \"usertype\": \"bos_user\", \"authclass\": 100, \"data_auth\": \"2\"}]}");
        FormRuntime.itemClick(view, "toolbarap", "bar_refresh");
        assertEquals(2, view.getModel().getEntryEntity("entryentity").size());

        // The new-grant modal takes a list of group ids, a class and a level. On btnok its result
        // is appended to the grid as row 2, showing the group name.
        FormRuntime.itemClick(view, "toolbarap", "bar_new");
        assertTrue(printed("show bcm_data_auth_new (Modal)"));
        IFormView added = FormRuntime.current();
        FormRuntime.setValue(added, "usergroups", new Object[]{7L}, -1);
        FormRuntime.setValue(added, "authclass", 100L, -1);
        FormRuntime.setValue(added, "data_auth", "3", -1);
        FormRuntime.click(added, "btnok");
        assertEquals(3, view.getModel().getEntryEntity("entryentity").size());
        assertEquals("Group1", view.getModel().getValue("user", 2));
    }

    @Test
    void importDataPermissions() throws IOException {
        IFormView view = openBehindLicence("fidm_auth");
        FormRuntime.itemClick(view, "toolbarap", "bar_import");
        // Imported with overridenew. The admin row is added, and the u2/P02 row overrides User2's
        // existing grant with "1". The u9 row fails because u9 is not a seeded user, and the P09
        // row fails because P09 is not a seeded class. The Store then holds "1", "2" and "2".
        String out = runImport("model_number\tusers.number\tusername\tusertype\tauth\tdata_auth\n"
                + "M1\tadmin\tAdmin\tbos_user\tP01\t2\n"
                + "M1\tu2\tUser2\tbos_user\tP02\t1\n"
                + "M1\tu9\tNobody\tbos_user\tP01\t2\n"
                + "M1\tg1\tGroup1\tbos_usergroup\tP09\t2\n", "overridenew");
        assertTrue(out.contains("text success: 2"), out);
        assertTrue(out.contains("text failed: 2"), out);
        assertEquals(List.of("1", "2", "2"), auths());
        // The new row gets class P01, and model id 10 from the file's model number M1.
        DynamicObject added = QueryServiceHelper.queryOne("bcm_auth_info", "users,authclass.number,fidmmodel",
                new QFilter[]{new QFilter("users", "=", 1L)});
        assertEquals("P01", added.getString("authclass.number"));
        assertEquals(10L, added.getLong("fidmmodel"));
        assertFalse(QueryServiceHelper.exists("bcm_auth_info", new QFilter[]{new QFilter("username", "=", "Nobody")}));
        // Closing the import page with no data makes the grid reload, so it now shows the three
        // stored rows.
        FormRuntime.closeWithData(FormRuntime.current(), null);
        assertEquals(3, view.getModel().getEntryEntity("entryentity").size());
    }

    @Test
    void exportedDataPermissionsImportAgain() throws IOException {
        IFormView view = openBehindLicence("fidm_auth");
        FormRuntime.itemClick(view, "toolbarap", "bar_export");
        // The grant that ends with data_auth "3" (User2's) is changed to "1" in the exported text.
        // This relies on data_auth being the last column of each line.
        String file = downloaded().replace("\t3\n", "\t1\n");
        FormRuntime.itemClick(view, "toolbarap", "bar_import");
        // Both exported rows already exist, so override updates them both, giving "successall: 2"
        // and the levels "1" and "2".
        String out = runImport(file, "override");
        assertTrue(out.contains("text successall: 2"), out);
        assertEquals(List.of("1", "2"), auths());
    }

    /**
     * Data-permission levels of every auth row, sorted, so that comparisons ignore row order. For
     * example, ["3", "2"] becomes ["2", "3"].
     */
    static List<String> auths() {
        return QueryServiceHelper.query("bcm_auth_info", "data_auth", new QFilter[0], "id").stream()
                .map(r -> r.getString("data_auth")).sorted().toList();
    }
}
