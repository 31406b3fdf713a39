/*
 * Drives the parameter-settings forms end to end against seeded store rows. Each test reseeds,
 * then opens the setting list or an editor and acts through FormRuntime. It then checks the stored
 * fidm_configsetting rows, the printed lines or the state of controls. An editor is reached either
 * through behindLicence after a list row click, or directly through openEditor. The seed grants
 * user 1 permission row 20 on model 2, and the last test deletes that row to show that saving gets
 * disabled.
 */
package kd.epm.far.formplugin.common.config;

import static kd.bos.standin.Forms.behindLicence;
import static kd.bos.standin.Forms.open;
import static kd.bos.standin.Forms.printed;
import static kd.bos.standin.Forms.reseed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.FormRuntime;
import kd.bos.standin.Store;

/** Parameter settings, begun behind the licence check. */
class ConfigJobsTest {

    /**
     * Seeds user 1, model 2 in both model tables and permission row 20, whose entry names user 1.
     * No fidm_configsetting rows are seeded here, yet the list shows three rows.
     */
    private static final String SEED = "{"
            + "\"bos_user\": [{\"id\": 1, \"number\": \"admin\", \"name\": \"Administrator\"}],"
            + "\"bcm_model\": [{\"id\": 2, \"number\": \"CM01\", \"shownumber\": \"CM01\", \"name\": \"Consolidation\"}],"
            + "\"fidm_model\": [{\"id\": 2, \"number\": \"CM01\", \"name\": \"Model\", \"apptype\": \"1\", \"status\": \"1\", \"modeltype\": \"1\", \"model\": 2}],"
            + "\"bcm_modelperm\": [{\"id\": 20, \"fidmmodel\": 2, \"app\": \"fidm\", \"modelpermentry\": [{\"id\": 21, \"etype\": \"user\", \"eusers\": 1}]}]"
            + "}";

    @BeforeEach
    void seed() {
        // Reseeding before every test keeps a save in one test from leaking into the next.
        reseed(SEED);
    }

    /**
     * Picks the editor by parameter number. FIDM01 opens fidm_configedit, and any other number
     * opens fidm_configedit_ plus the lower-cased number, so FIDM02 gives fidm_configedit_fidm02.
     */
    private static IFormView openEditor(String number) {
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", 0L);
        params.put("paramNumber", number);
        return open(number.equals("FIDM01") ? "fidm_configedit" : "fidm_configedit_" + number.toLowerCase(), params);
    }

    /**
     * Returns the first stored setting row with the given number. get() throws
     * NoSuchElementException when there is none, which fails the calling test.
     */
    private static DynamicObject param(String number) {
        return Store.rows("fidm_configsetting").stream().filter(r -> number.equals(r.getString("number"))).findFirst().get();
    }

    @Test
    void rowClickOpensEditorThatSavesAndRefreshesTheList() {
        IFormView list = open("fidm_configsettinglist", new HashMap<>());
        assertEquals(3, list.getModel().getEntryRowCount("entryentity"));
        assertEquals("网页编辑", list.getModel().getEntryRowEntity("entryentity", 0).getString("configname"));
        // The row click's editor is refused by the licence check, so behindLicence opens it with
        // the show parameter the list built.
        FormRuntime.entryRowClick(list, "entryentity", 0);
        IFormView editor = behindLicence();
        assertEquals("fidm_configedit", editor.getFormShowParameter().getFormId());
        FormRuntime.setValue(editor, "config", "2", 0);
        FormRuntime.click(editor, "btnsave");
        // The saved value reaches the store, the list prints its success line, and its first row
        // then shows the name of the new value. So the editor's save refreshes the list that
        // opened it.
        assertEquals("2", param("FIDM01").getString("config"));
        assertTrue(printed("[fidm_configsettinglist] success: 保存成功。"));
        assertEquals("金山WPS客户端", list.getModel().getEntryRowEntity("entryentity", 0).getString("configname"));
    }

    @Test
    void tabSwitchListsTheModelsOwnParameters() {
        Map<String, Object> params = new HashMap<>();
        params.put("dmmodelid", "2");
        IFormView list = open("fidm_configsettinglist", params);
        // On the local tab the model field is shown and the grid is empty, because no
        // model-specific parameter is seeded. Going back to the global tab restores the three
        // rows.
        FormRuntime.selectTab(list, "tabap", "localparameter");
        assertTrue(((FormView) list).isVisible("model"));
        assertEquals(0, list.getModel().getEntryRowCount("entryentity"));
        FormRuntime.selectTab(list, "tabap", "globalparameter");
        assertEquals(3, list.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void saveWithoutValueGivesTheCodesMessage() {
        open("fidm_configsettinglist", new HashMap<>());
        IFormView editor = openEditor("FIDM01");
        // A null value must print the required-value message and leave the editor open instead of
        // closing it.
        FormRuntime.setValue(editor, "config", null, 0);
        FormRuntime.click(editor, "btnsave");
        assertTrue(printed("请选择参数值"));
        assertFalse(((FormView) editor).isClosed());
    }

    @Test
    void onlineDocumentEditorSavesConnectionJson() {
        open("fidm_configsettinglist", new HashMap<>());
        IFormView editor = openEditor("FIDM02");
        assertEquals("https://wwo.wps.cn/office/", editor.getModel().getValue("domain"));
        // The padded appid " app1 " is stored trimmed as "app1" in the configtext JSON. The preset
        // domain is saved unchanged.
        FormRuntime.setValue(editor, "appid", " app1 ", 0);
        FormRuntime.setValue(editor, "appsecrect", "s", 0);
        FormRuntime.click(editor, "btnsave");
        JSONObject saved = JSON.parseObject(param("FIDM02").getString("configtext"));
        assertEquals("app1", saved.getString("appid"));
        assertEquals("https://wwo.wps.cn/office/", saved.getString("domain"));
    }

    @Test
    void aiEditorSavesPromptsAndShowsThemAgain() {
        open("fidm_configsettinglist", new HashMap<>());
        IFormView editor = openEditor("FIDM04");
        FormRuntime.setValue(editor, "textprompt", "explain", 0);
        FormRuntime.setValue(editor, "moduleprompt", "chart", 0);
        FormRuntime.click(editor, "btnsave");
        assertEquals("chart", JSON.parseObject(param("FIDM04").getString("configtext")).getString("moduleprompt"));
        // A second editor on FIDM04 reads the stored configtext back into its text fields.
        assertEquals("explain", openEditor("FIDM04").getModel().getValue("textprompt"));
    }

    @Test
    void saveIsDisabledForUsersWhoAdministerNoModel() {
        // Deleting permission row 20 leaves user 1 with no model to administer, so the save button
        // must come up disabled.
        Store.delete("bcm_modelperm", java.util.Collections.singletonList(20L));
        open("fidm_configsettinglist", new HashMap<>());
        IFormView editor = openEditor("FIDM01");
        assertFalse(((FormView) editor).isEnable("btnsave"));
    }
}
