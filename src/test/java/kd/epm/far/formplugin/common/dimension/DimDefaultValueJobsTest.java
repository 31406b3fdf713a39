/*
 * Tests the dimension default-value list far_default_dim_list and its editor. Each test reseeds
 * SEED, opens the list for model "2" through openList, and reads grid rows back by index with row.
 * The edit path goes from the list's btn_edit, through the parameters the list tried to open with,
 * to the editor view returned by behindLicence, and ends with a save that is checked both in the
 * stored far_default_dim_value rows and in the still-open list. Another test shows that a model
 * change is written to far_usermemory and is picked up by the next list opened without a model
 * parameter.
 */
package kd.epm.far.formplugin.common.dimension;

import static kd.bos.standin.Forms.behindLicence;
import static kd.bos.standin.Forms.open;
import static kd.bos.standin.Forms.printed;
import static kd.bos.standin.Forms.reseed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.standin.FormRuntime;
import kd.bos.standin.Store;
import kd.epm.far.business.far.model.DimDefaultValueVo;

/** Dimension default values (the list) and the remembered model, begun behind the licence check. */
class DimDefaultValueJobsTest {

    /**
     * Dimension 39 belongs to model 4, so only dimensions 40 and 41 show up for model 2. The only
     * stored default is row 50 for CY; its defaultcurs entries, CNY with range 10 and EC with
     * range 20, are shown on the list as CNY,EC.Children. Member ids 60 and 61 have no currency
     * member rows; only 62 (USD) and 63 (E1) exist to be picked.
     */
    private static final String SEED = "{"
            + "\"bos_user\": [{\"id\": 1, \"number\": \"admin\", \"name\": \"Administrator\"}],"
            + "\"bcm_model\": [{\"id\": 2, \"number\": \"CM01\", \"shownumber\": \"CM01\", \"name\": \"Consolidation\"},"
            + " {\"id\": 3, \"number\": \"CM02\", \"shownumber\": \"CM02\", \"name\": \"Other\"}],"
            + "\"fidm_model\": [{\"id\": 2, \"number\": \"CM01\", \"name\": \"Model\", \"apptype\": \"1\", \"status\": \"1\", \"modeltype\": \"1\", \"model\": 2},"
            + " {\"id\": 3, \"number\": \"CM02\", \"name\": \"Other\", \"apptype\": \"1\", \"status\": \"1\", \"modeltype\": \"1\", \"model\": 3}],"
            + "\"bcm_dimension\": [{\"id\": 39, \"model\": 4, \"number\": \"Org\", \"name\": \"组织\", \"shortnumber\": \"ET\", \"membermodel\": \"bcm_entitymembertree\", \"dseq\": 1},"
            + " {\"id\": 40, \"model\": 2, \"number\": \"Entity\", \"name\": \"组织\", \"shortnumber\": \"ET\", \"membermodel\": \"bcm_entitymembertree\", \"dseq\": 1},"
            + " {\"id\": 41, \"model\": 2, \"number\": \"Currency\", \"name\": \"币种\", \"shortnumber\": \"CY\", \"membermodel\": \"bcm_currencymembertree\", \"dseq\": 2}],"
            + "\"bcm_currencymembertree\": [{\"id\": 62, \"model\": 2, \"dimension\": 41, \"number\": \"USD\", \"name\": \"Dollar\"}],"
            + "\"bcm_entitymembertree\": [{\"id\": 63, \"model\": 2, \"dimension\": 40, \"number\": \"E1\", \"name\": \"Org 1\"}],"
            + "\"far_default_dim_value\": [{\"id\": 50, \"model\": 2, \"dataset\": \"\", \"number\": \"CY\", \"defaultvalue\": \"CNY\", \"memberid\": 60, \"modifior\": 1,"
            + " \"defaultcurs\": \"[{\\\"id\\\":60,\\\"number\\\":\\\"CNY\\\",\\\"range\\\":10},{\\\"id\\\":61,\\\"number\\\":\\\"EC\\\",\\\"range\\\":20}]\"}]"
            + "}";

    @BeforeEach
    void seed() {
        reseed(SEED);
    }

    private static IFormView openList() {
        Map<String, Object> params = new HashMap<>();
        // The model id is passed as a string under dmmodelid.
        params.put("dmmodelid", "2");
        return open("far_default_dim_list", params);
    }

    private static DynamicObject row(IFormView view, int i) {
        // With this seed, row 0 is the Entity dimension and row 1 is Currency.
        return view.getModel().getEntryRowEntity("entryentity", i);
    }

    @Test
    void listShowsEachDimensionsDefault() {
        IFormView list = openList();
        // Two rows, one for each dimension of model 2, Entity and Currency.
        assertEquals(2, list.getModel().getEntryRowCount("entryentity"));
        assertEquals("组织(ET)", row(list, 0).getString("name"));
        // Entity has no stored default, and the list shows the dimension number Entity in its
        // place.
        assertEquals("Entity", row(list, 0).getString("defaultvalue"));
        assertEquals("CNY", row(list, 1).getString("defaultvalue"));
        assertEquals("CNY,EC.Children", row(list, 1).getString("defaultcurs"));
        // modifior id 1 is shown as the bos_user name rather than as the id.
        assertEquals("Administrator", row(list, 1).getString("modifior"));
    }

    @Test
    void editorSavesTheChosenDefaultsAndTheListShowsThem() {
        // assumeTrue skips the test instead of failing it when the editor plugin class is not on
        // the classpath.
        assumeTrue(built("kd.epm.far.formplugin.common.dimension.DimDefaultValuePlugin"));
        IFormView list = openList();
        ((EntryGrid) list.getControl("entryentity")).selectRows(new int[] {0, 1});
        FormRuntime.itemClick(list, "toolbarap", "btn_edit");
        // FormRuntime.refused() hands back the parameter the list tried to open; its dimVos custom
        // parameter carries the selected dimensions as a JSON array.
        List<DimDefaultValueVo> vos = JSON.parseArray((String) FormRuntime.refused().getCustomParams().get("dimVos"),
                DimDefaultValueVo.class);
        // Index 1 is the Currency row, whose two defaultcurs entries survive the trip into the
        // editor's input.
        assertEquals(2, vos.get(1).getDefaultCurs().size());
        IFormView editor = behindLicence();
        // Editor fields are named by dimension shortnumber and take member ids: 62 is USD for CY,
        // 63 is E1 for ET.
        FormRuntime.setValue(editor, "CY", 62L, -1);
        FormRuntime.setValue(editor, "ET", 63L, -1);
        FormRuntime.click(editor, "btnok");
        // Row 50 is updated in place with the new number and member id, while ET, which had no
        // row, gets a new one that is found by scanning all rows.
        DynamicObject currency = Store.find("far_default_dim_value", 50L);
        assertEquals("USD", currency.getString("defaultvalue"));
        assertEquals(62L, currency.getLong("memberid"));
        assertTrue(Store.rows("far_default_dim_value").stream().anyMatch(v -> "ET".equals(v.getString("number"))
                && "E1".equals(v.getString("defaultvalue"))));
        // The list, never reopened, already shows the saved values.
        assertEquals("USD", row(list, 1).getString("defaultvalue"));
        assertEquals("E1", row(list, 0).getString("defaultvalue"));
    }

    private static boolean built(String className) {
        try {
            // Class.forName also initialises the class; only ClassNotFoundException turns into
            // false, and any other error propagates.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Test
    void editNeedsASelectedRow() {
        IFormView list = openList();
        FormRuntime.itemClick(list, "toolbarap", "btn_edit");
        // With no row selected, edit prints a prompt instead of opening the editor.
        assertTrue(printed("请选择至少一条数据。"));
    }

    @Test
    void changingTheModelIsRememberedForTheNextForm() {
        IFormView list = openList();
        FormRuntime.setValue(list, "model", 3L, -1);
        // Model 3 has no dimensions in SEED, so the grid empties.
        assertEquals(0, list.getModel().getEntryRowCount("entryentity"));
        // The chosen model is stored as the first far_usermemory row.
        DynamicObject memory = Store.rows("far_usermemory").get(0);
        assertEquals(3L, memory.getLong("modelid"));
        FormRuntime.reset();
        // This form gets no dmmodelid, so the model it shows, 3, can only come from the stored
        // memory.
        IFormView next = open("far_default_dim_list", new HashMap<>());
        assertEquals(3L, ((DynamicObject) next.getModel().getValue("model")).getLong("id"));
    }
}
