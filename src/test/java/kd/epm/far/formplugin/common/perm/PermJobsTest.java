/*
 * Drives the user list, role and role-list forms, role assignment, the model permission console
 * and the function-permission form of the disclosure app, checking printed runtime lines and the
 * rows left in the Store. Each test starts from SEED after seed() clears the runtime, the thread
 * cache and the Store. Forms are opened through open(), which takes the behindLicence view when
 * the licence check refuses a form. Several tests change rows first, for example by deleting the
 * modelperm row or adding a role, to reach a different branch.
 */
package kd.epm.far.formplugin.common.perm;

import static kd.bos.standin.Forms.behindLicence;
import static kd.bos.standin.Forms.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.FormRuntime;
import kd.bos.standin.Forms;
import kd.bos.standin.Store;

/**
 * Function permissions, the model permission console, roles, users' grants.
 */
class PermJobsTest {

    /**
     * Users 1 and 2 are both entries of model 10's permission, whose username joins their names.
     * User 2 holds a fidm grant (40), a bcm grant (42) and role 50 on model 10, while user 3 holds
     * only a fidm grant (41). The role numbered FIDM_ADMIN_QRY is the one that cannot be disabled.
     */
    static final String SEED = "{"
            + "\"bcm_model\": [{\"id\": 20, \"number\": \"CM1\", \"name\": \"Consolidation\"}],"
            + "\"fidm_model\": [{\"id\": 10, \"number\": \"M1\", \"name\": \"Model 1\", \"model\": 20, \"status\": \"1\"}],"
            + "\"bos_user\": [{\"id\": 1, \"number\": \"admin\", \"name\": \"Admin\"},"
            + " {\"id\": 2, \"number\": \"u2\", \"name\": \"User2\"}, {\"id\": 3, \"number\": \"u3\", \"name\": \"User3\"}],"
            + "\"bcm_modelperm\": [{\"id\": 30, \"fidmmodel\": 10, \"app\": \"fidm\", \"username\": \"Admin、User2\","
            + " \"modelpermentry\": [{\"id\": 31, \"eusers\": 1}, {\"id\": 32, \"eusers\": 2}]}],"
            + "\"perm_userperm\": [{\"id\": 40, \"user\": 2, \"dimtype\": \"fidm_model\", \"dim\": 10, \"app\": \"fidm\", \"entity\": \"fidm_auth\"},"
            + " {\"id\": 41, \"user\": 3, \"dimtype\": \"fidm_model\", \"dim\": 10, \"app\": \"fidm\", \"entity\": \"fidm_auth\"},"
            + " {\"id\": 42, \"user\": 2, \"dimtype\": \"bcm_model\", \"dim\": 20, \"app\": \"bcm\", \"entity\": \"bcm_x\"}],"
            + "\"perm_role\": [{\"id\": 1100000000000000001, \"number\": \"FIDM_ADMIN_QRY\", \"name\": \"Admin query\", \"enable\": true},"
            + " {\"id\": 50, \"number\": \"R1\", \"name\": \"Role 1\", \"enable\": true}],"
            + "\"perm_userrole\": [{\"id\": 60, \"user\": 2, \"role\": 50, \"dimtype\": \"fidm_model\", \"dim\": 10, \"app\": \"fidm\"}]"
            + "}";

    @BeforeEach
    void seed() {
        FormRuntime.reset();
        ThreadCache.clear();
        Store.clear();
        Store.seedJson(SEED);
    }

    /** Opens a form as the platform does; one that the licence check refuses is started behind it. */
    static IFormView open(String formId, Map<String, Object> params) {
        // A null view means the licence check refused the form.
        IFormView view = FormRuntime.open(formId, params);
        if (view == null) {
            view = behindLicence();
        }
        // Values cached while the form was opening are dropped, so later queries read the Store.
        ThreadCache.clear();
        return view;
    }

    @Test
    void clearPermRemovesTheUsersGrants() {
        // With one user selected, the clear action asks once for confirmation before running.
        IFormView view = open("fidm_usergroup_user", new HashMap<>());
        FormRuntime.selectRows(view, "billlistap", 2L);
        FormRuntime.itemClick(view, "toolbarap", "btn_clearperm");
        assertTrue(printed("清除用户权限数据后将无法复原，继续操作？"));
        FormRuntime.confirm(view, MessageBoxResult.Yes);

        assertTrue(printed("执行成功。"));
        // Only user 2's fidm grant (40) is removed. User 3's grant and user 2's bcm grant remain,
        // in Store order.
        List<Long> users = QueryServiceHelper.query("perm_userperm", "user", new QFilter[0]).stream()
                .map(r -> r.getLong("user")).toList();
        assertEquals(List.of(3L, 2L), users);
        // User 2 is also removed from the model's permission entries and from the joined username,
        // leaving Admin.
        DynamicObject perm = BusinessDataServiceHelper.loadSingle(30L, "bcm_modelperm");
        assertEquals(1, perm.getDynamicObjectCollection("modelpermentry").size());
        assertEquals("Admin", perm.getString("username"));
    }

    @Test
    void clearPermWithoutSelectionAndCopyPerm() {
        IFormView view = open("fidm_usergroup_user", new HashMap<>());
        // Both the clear action and the copy action show a selection prompt when no user is
        // selected.
        FormRuntime.itemClick(view, "toolbarap", "btn_clearperm");
        assertTrue(printed("请选择要执行的数据。"));
        FormRuntime.itemClick(view, "toolbarap", "btn_copyperm");
        assertTrue(printed("请先勾选“用户”。"));
        FormRuntime.selectRows(view, "billlistap", 2L);
        FormRuntime.itemClick(view, "toolbarap", "btn_copyperm");
        assertTrue(printed("show fidm_copyperm (Modal)"));
        // The copy form opened by the click is returned as the child view.
        IFormView copy = Forms.child();
        FormRuntime.setValue(copy, "users", new Object[]{3L}, -1);
        FormRuntime.click(copy, "btnok");
        assertTrue(printed("[fidm_copyperm] success: 执行成功。"));
        // Copying from user 2 to user 3 gives user 3 role 50. It also copies the fidm grant on
        // model 10 next to user 3's own, giving two dims of 10. The bcm grant on dim 20 is not
        // copied.
        assertEquals(50L, QueryServiceHelper.queryOne("perm_userrole", "role", new QFilter[]{new QFilter("user", "=", 3L)}).getLong("role"));
        assertEquals(List.of(10L, 10L), QueryServiceHelper.query("perm_userperm", "dim", new QFilter[]{new QFilter("user", "=", 3L)})
                .stream().map(r -> r.getLong("dim")).toList());
    }

    @Test
    void clearPermForSeveralUsersAsksTwice() {
        IFormView view = open("fidm_usergroup_user", new HashMap<>());
        // Selecting two users brings up a different prompt about clearing several users' data
        // permissions. Answering No leaves all three grants in place.
        FormRuntime.selectRows(view, "billlistap", 2L, 3L);
        FormRuntime.itemClick(view, "toolbarap", "btn_clearperm");
        assertTrue(printed("确定清除多个用户的数据权限吗？"));
        FormRuntime.confirm(view, MessageBoxResult.No);
        assertEquals(3, QueryServiceHelper.query("perm_userperm", "id", new QFilter[0]).size());
    }

    @Test
    void disablingTheAdminRoleIsRefused() {
        Map<String, Object> params = new HashMap<>();
        params.put("pkId", 1100000000000000001L);
        // Disabling the admin query role is refused with a message, and its enable flag stays
        // true. An ordinary role (50) is disabled normally.
        IFormView admin = open("fidm_perm_role", params);
        FormRuntime.invokeOperation(admin, "disable");
        assertTrue(printed("禁止禁用\"体系管理员-查询-披露管理\"角色"));
        assertTrue(BusinessDataServiceHelper.loadSingle(1100000000000000001L, "perm_role").getBoolean("enable"));

        params.put("pkId", 50L);
        IFormView role = open("fidm_perm_role", params);
        FormRuntime.invokeOperation(role, "disable");
        assertFalse(BusinessDataServiceHelper.loadSingle(50L, "perm_role").getBoolean("enable"));
    }

    @Test
    void roleFormsOpenWithTheRoleParameters() {
        // Opening the role permission list only prints the form parameters it passes on, such as
        // the left assignment form and the special-user flag.
        open("fidm_rolepermlist", new HashMap<>());
        assertTrue(printed("formShowParm_RoleAssignFormName_left=fidm_roleorguser"));
        assertTrue(printed("FormShowParam_ShowForSpecialUser=true"));

        IFormView list = open("fidm_perm_role_list", new HashMap<>());
        // Clicking a role number opens the role form as a modal, with the right assignment form
        // and the app number as parameters.
        FormRuntime.hyperLinkClick(list, "billlistap", 50L, "number");
        assertTrue(printed("show fidm_perm_role (Modal)"));
        assertTrue(printed("formShowParm_RoleAssignFormName_right=fidm_roleuserorg"));
        assertTrue(printed("FormShowParam_appNum=fidm"));

        // After the first modal is closed, btn_new opens another one, so the show line appears
        // twice in total.
        FormRuntime.closeWithData(FormRuntime.current(), null);
        FormRuntime.itemClick(list, "toolbarap", "btn_new");
        assertEquals(2, FormRuntime.lines().stream().filter(l -> l.contains("show fidm_perm_role (Modal)")).count());
    }

    @Test
    void nonAdminGetsNoRoleForm() {
        // Without the modelperm row the current user is not a model admin, so btn_new prints a
        // refusal and no role form is shown.
        Store.delete("bcm_modelperm", List.of(30L));
        IFormView list = open("fidm_perm_role_list", new HashMap<>());
        FormRuntime.itemClick(list, "toolbarap", "btn_new");
        assertTrue(printed("该用户不是体系管理员，无权限操作。"));
        assertFalse(printed("show fidm_perm_role"));
    }

    @Test
    void assignRolesToAUser() {
        Map<String, Object> params = new HashMap<>();
        params.put("paramUserId", "3");
        // The user id is passed as the string "3".
        IFormView view = open("fidm_user_assignrole", params);
        FormRuntime.setValue(view, "model", 10L, -1);
        // Adding a role opens the list picker. Closing the picker with role 50 selected adds that
        // role, and btnok saves it for user 3 on model 10.
        FormRuntime.click(view, "btn_addrole");
        assertTrue(printed("show bos_listf7 (Modal)"));
        IFormView picker = FormRuntime.current();
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        rows.add(new kd.bos.entity.datamodel.ListSelectedRow(50L));
        FormRuntime.closeWithData(picker, rows);
        FormRuntime.click(view, "btnok");
        assertTrue(printed("保存成功。"));
        DynamicObject row = QueryServiceHelper.queryOne("perm_userrole", "role.id,dim,dimtype",
                new QFilter[]{new QFilter("user", "=", 3L)});
        assertEquals(50L, row.getLong("role.id"));
        assertEquals(10L, row.getLong("dim"));
    }

    @Test
    void consoleShowsTheUserGroupList() {
        // Opening the console prints the assign-role form and the fidm_model dimension parameters,
        // and shows the user-group assignment button on the list.
        open("fidm_modelpermlist", new HashMap<>());
        assertTrue(printed("formShowParam_formName_assignRole=fidm_user_assignrole"));
        assertTrue(printed("FormShowParam_dimension=fidm_model"));
        assertTrue(printed("[bos_list] visible true: btn_userassignusrgrp"));
    }

    @Test
    void functionPermissionsForm() {
        // Gives user 1 a role on model 11, which is not a seeded model. The form's scope parameter
        // then lists both 10 and 11; the test sorts them because their order is not fixed.
        Store.seedJson("{\"perm_userrole\": [{\"id\": 61, \"user\": 1, \"role\": 50, \"dimtype\": \"fidm_model\", \"dim\": 11, \"app\": \"fidm\"}]}");
        IFormView view = open("fidm_funperm", new HashMap<>());
        assertNotNull(view);
        String scope = view.getFormShowParameter().getCustomParam("FormShowParam_dimensionObjIds");
        assertEquals(List.of("10", "11"), List.of(scope.split(",")).stream().sorted().toList());
        // The last two checks only look for baritem_save after a user is picked and btn_addnode
        // after an org row is clicked.
        FormRuntime.setValue(view, "user", 2L, -1);
        assertTrue(printed("baritem_save"));
        FormRuntime.entryRowClick(view, "orglist", 0);
        assertTrue(printed("btn_addnode"));
    }
}
