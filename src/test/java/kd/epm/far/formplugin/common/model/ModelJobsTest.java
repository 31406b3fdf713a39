/*
 * Drives the disclosure model guide, the model list's toolbar actions and the same-source system
 * list through the form runtime, asserting on stored rows and printed lines. Each test starts from
 * the same seed, with the far.allPerm system property cleared. Guide tests follow the guide's step
 * order: choose a source kind and model type, press next to show a picker list, select a row,
 * press next to create the model, then press next again for the closing confirmation. List tests
 * select rows on billlistap before each toolbar click because the actions act on the current
 * selection.
 */
package kd.epm.far.formplugin.common.model;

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

/** The model guide, list actions and same-source systems, begun behind the licence check. */
class ModelJobsTest {

    /**
     * The fidm_model ids 2 and 3 equal the ids of the consolidation models they link to. Models 2,
     * 3 and 4 all share data source 5, which the same-source test counts on.
     */
    private static final String SEED = "{"
            + "\"bos_user\": [{\"id\": 1, \"number\": \"admin\", \"name\": \"Administrator\"}],"
            + "\"bcm_datasource\": [{\"id\": 5, \"number\": \"DS\", \"name\": \"Source\"}],"
            + "\"bcm_model\": [{\"id\": 2, \"number\": \"CM01\", \"shownumber\": \"CM01\", \"name\": \"Consolidation\", \"datasource\": 5},"
            + " {\"id\": 3, \"number\": \"CM02\", \"shownumber\": \"CM02\", \"name\": \"Sister\", \"datasource\": 5}],"
            + "\"epm_model\": [{\"id\": 4, \"number\": \"EB01\", \"shownumber\": \"EB01\", \"name\": \"Budget\", \"datasource\": 5}],"
            + "\"fidm_model\": ["
            + " {\"id\": 2, \"number\": \"CM01\", \"name\": \"Enabled\", \"apptype\": \"1\", \"status\": \"1\", \"modeltype\": \"1\", \"model\": 2},"
            + " {\"id\": 3, \"number\": \"CM02\", \"name\": \"Disabled\", \"apptype\": \"1\", \"status\": \"0\", \"modeltype\": \"1\", \"model\": 3}],"
            + "\"bcm_modelperm\": [{\"id\": 20, \"fidmmodel\": 2, \"app\": \"fidm\", \"username\": \"Administrator\"},"
            + " {\"id\": 21, \"fidmmodel\": 3, \"app\": \"fidm\", \"username\": \"Administrator\"}]"
            + "}";

    @BeforeEach
    void seed() {
        reseed(SEED);
        // The property is cleared here as well as in the test that sets it, so a failing test
        // cannot leave it set for the next one.
        System.clearProperty("far.allPerm");
    }

    @Test
    void guideCreatesModelAndAdminRowFromConsolidationModel() {
        // Consolidation model 6 has no fidm_model row yet, so the guide can create one from it.
        Store.seedJson("{\"bcm_model\": [{\"id\": 6, \"number\": \"CM06\", \"shownumber\": \"CM06\", \"name\": \"New source\"}]}");
        IFormView list = open("fidm_model", new HashMap<>());
        // The list's new button only shows the guide; the guide is then opened on its own so the
        // test can drive it.
        FormRuntime.itemClick(list, "toolbarap", "btn_addnew");
        assertTrue(printed("show fidm_modelguide"));
        IFormView guide = open("fidm_modelguide", new HashMap<>());
        // modelfrom 1 with existmodel 1 picks the consolidation source, whose picker is
        // billlistap1; existmodel 2 in the next test uses billlistap2 for budget models.
        FormRuntime.setValue(guide, "modelfrom", "1", 0);
        FormRuntime.setValue(guide, "existmodel", "1", 0);
        FormRuntime.click(guide, "btnnext");
        assertTrue(printed("visible true: billlistap1"));
        FormRuntime.selectRows(guide, "billlistap1", 6L);
        FormRuntime.click(guide, "btnnext");
        // The created disclosure model takes the source model's id, 6, and its number, CM06.
        DynamicObject model = Store.find("fidm_model", 6L);
        assertNotNull(model);
        assertEquals("CM06", model.getString("number"));
        assertEquals("bcm_model", model.getString("modelsourcetype"));
        // The guide also writes a permission row for the new model that has exactly one entry row.
        assertTrue(Store.rows("bcm_modelperm").stream().anyMatch(p -> p.getLong("fidmmodel") == 6L
                && p.getDynamicObjectCollection("modelpermentry").size() == 1));
        FormRuntime.click(guide, "btnnext");
        // The third press of next asks whether to leave the guide, and answering yes closes it.
        assertTrue(printed("向导已完成，是否退出本页?"));
        FormRuntime.confirm(guide, MessageBoxResult.Yes);
        assertTrue(((kd.bos.mvc.form.FormView) guide).isClosed());
    }

    @Test
    void guideCreatesModelFromBudgetModel() {
        IFormView guide = open("fidm_modelguide", new HashMap<>());
        FormRuntime.setValue(guide, "modelfrom", "1", 0);
        FormRuntime.setValue(guide, "existmodel", "2", 0);
        FormRuntime.click(guide, "btnnext");
        FormRuntime.selectRows(guide, "billlistap2", 4L);
        FormRuntime.click(guide, "btnnext");
        DynamicObject model = Store.find("fidm_model", 4L);
        assertEquals("epm_model", model.getString("modelsourcetype"));
        // A model made from a budget model gets modeltype 2 and source type epm_model.
        assertEquals("2", model.getString("modeltype"));
    }

    @Test
    void guideRefusesASystemLinkedTwiceAndAnEmptySelection() {
        IFormView guide = open("fidm_modelguide", new HashMap<>());
        FormRuntime.setValue(guide, "modelfrom", "1", 0);
        FormRuntime.setValue(guide, "existmodel", "1", 0);
        FormRuntime.click(guide, "btnnext");
        // Pressing next with nothing selected prints the choose-system prompt and stays on the
        // picker.
        FormRuntime.click(guide, "btnnext");
        assertTrue(printed("请选择体系。"));
        // Consolidation model 3 already has fidm_model row 3, so picking it is refused as a system
        // linked twice.
        FormRuntime.selectRows(guide, "billlistap1", 3L);
        FormRuntime.click(guide, "btnnext");
        assertTrue(printed("同一个体系只能关联生成一次"));
    }

    @Test
    void enableAndDisableSaveStatus() {
        IFormView list = open("fidm_model", new HashMap<>());
        FormRuntime.selectRows(list, "billlistap", 3L);
        FormRuntime.itemClick(list, "toolbarap", "btn_enable");
        // Model 3 starts with status 0, and enabling it stores 1.
        assertEquals("1", Store.find("fidm_model", 3L).getString("status"));
        assertTrue(printed("已启用。"));
        // The selection is set again before each click; a second enable on the already enabled
        // model only prints the already-enabled message.
        FormRuntime.selectRows(list, "billlistap", 3L);
        FormRuntime.itemClick(list, "toolbarap", "btn_enable");
        assertTrue(printed("体系已启用。"));
        FormRuntime.selectRows(list, "billlistap", 3L);
        FormRuntime.itemClick(list, "toolbarap", "btn_disable");
        assertEquals("0", Store.find("fidm_model", 3L).getString("status"));
    }

    @Test
    void deleteIsRefusedWhileAVariableExistsThenDeletes() {
        // A variable that points at model 3 blocks deleting the model.
        Store.seedJson("{\"fidm_disc_variable\": [{\"id\": 30, \"number\": \"V1\", \"name\": \"Var\", \"model\": 3}]}");
        IFormView list = open("fidm_model", new HashMap<>());
        FormRuntime.selectRows(list, "billlistap", 3L);
        FormRuntime.itemClick(list, "toolbarap", "btn_delete");
        FormRuntime.confirm(list, MessageBoxResult.Yes);
        assertTrue(printed("该体系下存在变量，不可删除。"));
        assertNotNull(Store.find("fidm_model", 3L));
        // Once the variable is gone, the same delete removes the model and also its permission row
        // 21.
        Store.delete("fidm_disc_variable", java.util.Collections.singletonList(30L));
        FormRuntime.itemClick(list, "toolbarap", "btn_delete");
        FormRuntime.confirm(list, MessageBoxResult.Yes);
        assertTrue(printed("删除成功。"));
        assertNull(Store.find("fidm_model", 3L));
        assertNull(Store.find("bcm_modelperm", 21L));
    }

    @Test
    void deletingAModelOfBothAppsNarrowsIt() {
        // Model 7 has apptype 3, so deleting it here changes apptype to 2 instead of removing the
        // row.
        Store.seedJson("{\"fidm_model\": [{\"id\": 7, \"number\": \"CM07\", \"name\": \"Both\", \"apptype\": \"3\", \"status\": \"0\"}]}");
        IFormView list = open("fidm_model", new HashMap<>());
        FormRuntime.selectRows(list, "billlistap", 7L);
        FormRuntime.itemClick(list, "toolbarap", "btn_delete");
        FormRuntime.confirm(list, MessageBoxResult.Yes);
        assertEquals("2", Store.find("fidm_model", 7L).getString("apptype"));
    }

    @Test
    void distributeEnsuresAdminRowAndShowsIt() {
        // Removing permission row 21 leaves model 3 without one, so distribute has to create the
        // row before it shows the bcm_modelperm form.
        Store.delete("bcm_modelperm", java.util.Collections.singletonList(21L));
        IFormView list = open("fidm_model", new HashMap<>());
        FormRuntime.selectRows(list, "billlistap", 3L);
        FormRuntime.itemClick(list, "toolbarap", "btn_distribute");
        assertTrue(Store.rows("bcm_modelperm").stream().anyMatch(p -> p.getLong("fidmmodel") == 3L));
        assertEquals("bcm_modelperm", FormRuntime.current().getFormShowParameter().getFormId());
    }

    @Test
    void enteringAModelIsRefusedForNonAdmins() {
        // User 1 holds a role on model 2 only through perm_userrole, and the only permission entry
        // naming user 1 belongs to model 3.
        Store.seedJson("{\"perm_userrole\": [{\"id\": 60, \"user\": 1, \"role\": 50, \"dimtype\": \"fidm_model\", \"dim\": 2, \"app\": \"fidm\"}],"
                + "\"bcm_modelperm\": [{\"id\": 22, \"fidmmodel\": 3, \"app\": \"fidm\", \"modelpermentry\": [{\"eusers\": 1}]}]}");
        // With far.allPerm set to false, both models are still listed, but entering model 2 is
        // refused with the not-an-administrator message.
        System.setProperty("far.allPerm", "false");
        try {
            IFormView list = open("fidm_model", new HashMap<>());
            assertEquals(2, ((kd.bos.list.BillList) list.getControl("billlistap")).getRows().size());
            FormRuntime.selectRows(list, "billlistap", 2L);
            FormRuntime.hyperLinkClick(list, "billlistap", 2L, "number");
            assertTrue(printed("您不是该体系管理员,无法操作。"));
            // After the refusal, no fidm_model form is shown.
            assertTrue(FormRuntime.lines().stream().noneMatch(l -> l.contains("show fidm_model")));
        } finally {
            System.clearProperty("far.allPerm");
        }
    }

    @Test
    void sameSourceSystemsAreListed() {
        Map<String, Object> params = new HashMap<>();
        // Model 2's source system is on data source 5, which models 2, 3 and 4 share, so three
        // entry rows are expected.
        params.put("dmmodelid", "2");
        IFormView view = open("fidm_isomodellist", params);
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
        // Refresh rebuilds the entries without adding duplicates, so the count stays at three.
        FormRuntime.itemClick(view, "toolbarap", "btn_refresh");
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
    }
}
