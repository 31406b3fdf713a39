/*
 * Checks the disclosure model list in two cases against a seeded store. Opening the form straight
 * through FormRuntime is cancelled, while opening it through the Forms helper lists this app's
 * models and fills the current-system and admin-name columns. The store is reseeded before each
 * test, so both tests start from the same rows.
 */
package kd.epm.far.formplugin.common.model;

import static kd.bos.standin.Forms.open;
import static kd.bos.standin.Forms.reseed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.standin.FormRuntime;

/** The model list, begun behind the licence check. */
class DiscModelListPluginTest {

    /**
     * Model 10 has apptype 3 and a permission row naming the admin with spaces around the name.
     * Model 11 has apptype 1 and model 12 has apptype 2.
     */
    private static final String SEED = "{"
            + "\"bos_user\": [{\"id\": 1, \"number\": \"admin\", \"name\": \"Administrator\"}],"
            + "\"bcm_model\": [{\"id\": 2, \"number\": \"CM01\", \"name\": \"Consolidation\"}],"
            + "\"fidm_model\": ["
            + " {\"id\": 10, \"number\": \"DM01\", \"name\": \"Both apps\", \"apptype\": \"3\", \"status\": \"1\", \"model\": 2},"
            + " {\"id\": 11, \"number\": \"DM02\", \"name\": \"This app\", \"apptype\": \"1\", \"status\": \"0\", \"model\": 2},"
            + " {\"id\": 12, \"number\": \"DM03\", \"name\": \"Other app\", \"apptype\": \"2\", \"status\": \"0\", \"model\": 2}],"
            + "\"bcm_modelperm\": [{\"id\": 20, \"fidmmodel\": 10, \"app\": \"fidm\", \"username\": \" Administrator \"}]"
            + "}";

    @BeforeEach
    void seed() {
        // reseed replaces the store's contents, so rows changed by one test never reach the next.
        reseed(SEED);
    }

    /**
     * Opens the list with the given custom parameters and returns its bill list control, whose
     * rows the assertions read.
     */
    private static BillList openList(Map<String, Object> params) {
        IFormView view = open("fidm_model", params);
        return view.getControl("billlistap");
    }

    @Test
    void licenceRefusesTheOpen() {
        // Opened through FormRuntime directly, the form is cancelled: null comes back and a cancel
        // line for fidm_model is printed.
        assertNull(FormRuntime.open("fidm_model", new HashMap<>()));
        assertTrue(FormRuntime.lines().stream().anyMatch(l -> l.startsWith("[fidm_model] cancel: ")));
    }

    @Test
    void listsThisAppsModelsWithCurrentAndAdminColumns() {
        Map<String, Object> params = new HashMap<>();
        // dmmodelid, passed as a string, marks model 10 as the current one.
        params.put("dmmodelid", "10");
        DynamicObjectCollection rows = openList(params).getRows();
        // Two rows come back, 10 (apptype 3) and 11 (apptype 1); model 12 with apptype 2 is left
        // out.
        assertEquals(2, rows.size());
        DynamicObject current = rows.stream().filter(r -> r.getLong("id") == 10L).findFirst().get();
        DynamicObject other = rows.stream().filter(r -> r.getLong("id") == 11L).findFirst().get();
        assertEquals("当前体系", current.getString("iscurrent"));
        // The permission row stores the name with surrounding spaces, and the column is expected
        // to hold it without them.
        assertEquals("Administrator", current.getString("adminname"));
        // Model 11 is not the current model and has no permission row, so both columns stay empty.
        assertTrue(StringUtils.isEmpty(other.getString("iscurrent")));
        assertTrue(StringUtils.isEmpty(other.getString("adminname")));
    }
}
