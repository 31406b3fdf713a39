/*
 * Checks how PermClassEntityHelper turns grants on permission classes into a permission level for
 * each record, and when it treats a class as in use. The seed makes user 2 a member of group 7 and
 * makes user 1 the admin of model 10. The datasets are tied to classes through
 * bcm_permclass_entity rows.
 */
package kd.epm.far.formplugin.common.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.common.collect.ArrayListMultimap;

import kd.bos.standin.Store;
import kd.epm.far.business.common.perm.PermissionHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;

/**
 * The data permission rules behind the permission classes: a user's own grant before the groups' best one, no grant
 * means no permission, model admins are not limited.
 */
class PermClassRulesTest {

    /**
     * User 2 has a grant of "2" on class 100. Group 7 has grants of "3" on classes 100 and 101.
     * Class 102 has no grant at all. Datasets 500, 501 and 503 belong to classes 100, 101 and 102.
     * Dataset 502 is linked to no class.
     */
    static final String SEED = "{"
            + "\"fidm_model\": [{\"id\": 10, \"number\": \"M1\", \"name\": \"Model 1\"}],"
            + "\"bos_user\": [{\"id\": 1, \"number\": \"admin\", \"name\": \"Admin\"}, {\"id\": 2, \"number\": \"u2\", \"name\": \"User2\"}],"
            + "\"bos_usergroup\": [{\"id\": 7, \"number\": \"g1\", \"name\": \"Group1\"}],"
            + "\"bos_usergroupuser\": [{\"id\": 8, \"usergroup\": 7, \"user\": 2}],"
            + "\"bcm_modelperm\": [{\"id\": 30, \"fidmmodel\": 10, \"app\": \"fidm\", \"modelpermentry\": [{\"id\": 31, \"eusers\": 1}]}],"
            + "\"bcm_permissionclass\": [{\"id\": 100, \"number\": \"P1\", \"fidmmodel\": 10, \"app\": \"fidm\"},"
            + " {\"id\": 101, \"number\": \"P2\", \"fidmmodel\": 10, \"app\": \"fidm\"}, {\"id\": 102, \"number\": \"P3\", \"fidmmodel\": 10, \"app\": \"fidm\"}],"
            + "\"bcm_auth_info\": [{\"id\": 200, \"fidmmodel\": 10, \"users\": 2, \"usertype\": \"bos_user\", \"authclass\": 100, \"data_auth\": \"2\"},"
            + " {\"id\": 201, \"fidmmodel\": 10, \"users\": 7, \"usertype\": \"bos_usergroup\", \"authclass\": 100, \"data_auth\": \"3\"},"
            + " {\"id\": 202, \"fidmmodel\": 10, \"users\": 7, \"usertype\": \"bos_usergroup\", \"authclass\": 101, \"data_auth\": \"3\"}],"
            + "\"bcm_permclass_entity\": [{\"id\": 400, \"entityname\": \"fidm_dataset\", \"entityid\": 500, \"permclass\": 100, \"fidmmodel\": 10, \"app\": \"fidm\"},"
            + " {\"id\": 401, \"entityname\": \"fidm_dataset\", \"entityid\": 501, \"permclass\": 101, \"fidmmodel\": 10, \"app\": \"fidm\"},"
            + " {\"id\": 402, \"entityname\": \"fidm_dataset\", \"entityid\": 503, \"permclass\": 102, \"fidmmodel\": 10, \"app\": \"fidm\"}]"
            + "}";

    @BeforeEach
    void seed() {
        Store.clear();
        Store.seedJson(SEED);
    }

    @Test
    void userGrantBeforeGroupGrantAndNoGrantIsNoPermission() {
        // The map is keyed by level. Dataset 500 gets the user's own "2" even though the group
        // grants "3". Dataset 501 has only the group grant, so it gets "3". Dataset 503 has a
        // class that nobody is granted, so it gets "1".
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getDiscPermissionMap("fidm_dataset", 10L, 2L, "fidm");
        assertEquals(List.of(503L), map.get("1"));
        assertEquals(List.of(500L), map.get("2"));
        assertEquals(List.of(501L), map.get("3"));
        // A record with no class row returns an empty string rather than a level.
        assertEquals("", PermClassEntityHelper.getSingleDiscPermission("fidm_dataset", 502L, 10L, 2L, "fidmmodel", "fidm"));
        // The single-record lookup agrees with the map for dataset 500.
        assertEquals("2", PermClassEntityHelper.getSingleFIDMPermission("fidm_dataset", 500L, 10L, 2L, "fidmmodel"));
    }

    @Test
    void modelAdminIsNotLimited() {
        // The model admin gets an empty map, and write permission even on dataset 503, which no
        // grant covers.
        assertTrue(PermClassEntityHelper.getDiscPermissionMap("fidm_dataset", 10L, 1L, "fidm").isEmpty());
        assertTrue(PermissionHelper.hasWritePerm(10L, "fidm_dataset", 503L));
    }

    @Test
    void savedClassIsReferencedAndCannotBeDeleted() {
        // Class 101 is referenced by dataset 501 in model 10, but nothing in model 11 references
        // it.
        assertFalse(PermClassEntityHelper.checkIsItReferenced(List.of(101L), 11L, "fidmmodel"));
        assertTrue(PermClassEntityHelper.checkIsItReferenced(List.of(101L), 10L, "fidmmodel"));
        // Class 100 has auth rows and class 102 has none, which decides checkDistribute.
        assertTrue(PermClassEntityHelper.checkDistribute(List.of(100L), 10L, "fidmmodel"));
        assertFalse(PermClassEntityHelper.checkDistribute(List.of(102L), 10L, "fidmmodel"));
    }
}
