/*
 * Tests for the analysis app home page and its cards, run against a seeded store. The home page
 * records the selected tab in the app cache. The publish form pins a module repository row to a
 * home card. The card form either shows the pinned module or, in design mode, opens the publish
 * form. seed() reseeds the store before every test, and allPerm() clears far.allPerm after every
 * test so the one test that denies rights does not affect the others. Results are read back from
 * Store rows and from the output lines in FormRuntime.lines().
 */
package kd.epm.far.formplugin.faranalysis.apphome;

import static kd.bos.standin.Forms.behindLicence;
import static kd.bos.standin.Forms.open;
import static kd.bos.standin.Forms.reseed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.FormRuntime;
import kd.bos.standin.Store;

/** The app home and its cards, begun behind the licence check. */
class AppHomeJobsTest {

    /**
     * The model with id 10 is linked to consolidation model 2 and owns two module rows. Row 30 has
     * applytype "17" and carries properties, which is JSON stored as a string inside the JSON,
     * hence the triple-escaped quotes. Row 31 has applytype "1" and no properties. The publish
     * test expects only row 30 to be listed.
     */
    private static final String SEED = "{"
            + "\"bos_user\": [{\"id\": 1, \"number\": \"admin\", \"name\": \"Administrator\"}],"
            + "\"bcm_model\": [{\"id\": 2, \"number\": \"CM01\", \"name\": \"Consolidation\"}],"
            + "\"fidm_model\": [{\"id\": 10, \"number\": \"DM01\", \"name\": \"Analysis\", \"apptype\": \"2\", \"status\": \"1\", \"model\": 2}],"
            + "\"fidm_modulerepository\": ["
            + " {\"id\": 30, \"number\": \"MOD1\", \"name\": \"Sales pie\", \"model\": 10, \"applytype\": \"17\",\"properties\": \"[{\\\"itemId\\\": \\\"i1\\\", \\\"type\\\": \\\"analysis_pie_chart_pie\\\"}]\"},"
            + " {\"id\": 31, \"number\": \"MOD2\", \"name\": \"Report only\", \"model\": 10, \"applytype\": \"1\"}]"
            + "}";

    @BeforeEach
    void seed() {
        // Every test starts from SEED, so pins written by one test, such as far_moduleandcard
        // rows, never reach the next.
        reseed(SEED);
    }

    @AfterEach
    void allPerm() {
        // This undoes the setProperty("far.allPerm", "false") in the rights test. Without it,
        // tests that run later would see the save right denied.
        System.clearProperty("far.allPerm");
    }

    private static String selectedTab() {
        // Reads key "1selectTab" from the "far" app cache. The tests expect it to hold the form id
        // of the tab the home page last saw selected.
        return AppCache.get("far").get("1selectTab", String.class);
    }

    @Test
    void appHomeRemembersTheSelectedTab() {
        IFormView home = open("far_apphome", new HashMap<>());
        // Opening the home page alone is enough to record its own form id.
        assertEquals("far_apphome", selectedTab());
        IFormView list = open("fidm_model", new HashMap<>());
        // The tab is selected by the list's page id, yet the cache is expected to hold the list's
        // form id, fidm_model.
        FormRuntime.selectTab(home, "_submaintab_", list.getPageId());
        assertEquals("fidm_model", selectedTab());
        // The key "appmiantab" is used exactly as spelled. Selecting it brings back far_apphome.
        FormRuntime.selectTab(home, "_submaintab_", "appmiantab");
        assertEquals("far_apphome", selectedTab());
    }

    /**
     * Card 501 and model "10" are passed as the form's custom parameters. The model id is a
     * string, as in the other tests' dmmodelid.
     */
    private static IFormView openPublish() {
        Map<String, Object> params = new HashMap<>();
        params.put("card", 501L);
        params.put("dmmodelid", "10");
        return open("far_publishcardcontent", params);
    }

    @Test
    void publishConfirmPinsTheChosenModuleToTheCard() {
        IFormView view = openPublish();
        // Choosing the analysis content type fills billlistap. Of the two seeded modules, only 30
        // is expected to qualify.
        FormRuntime.click(view, "moduleanalysis");
        List<DynamicObject> shown = ((BillList) view.getControl("billlistap")).getRows();
        assertEquals(1, shown.size());
        FormRuntime.selectRows(view, "billlistap", 30L);
        // Confirming with row 30 selected writes one pin, closes the form and returns the choice
        // to the caller.
        FormRuntime.click(view, "confirm");
        List<DynamicObject> rows = Store.rows("far_moduleandcard");
        assertEquals(1, rows.size());
        assertEquals(501L, rows.get(0).getLong("card"));
        assertEquals(30L, rows.get(0).getLong("modulerepository.id"));
        assertEquals("1", rows.get(0).getString("cardtype"));
        assertTrue(((FormView) view).isClosed());
        // Wrapping the return data in a TreeMap sorts the keys so the text is stable. Key "1" (the
        // card type) maps to module 30, alongside cardid 501 and dmmodel 10.
        assertEquals("{1=30, cardid=501, dmmodel=10}", String.valueOf(new TreeMap<>((Map<?, ?>) ((FormView) view).getReturnData())));
    }

    @Test
    void publishConfirmNeedsContentTypeRowAndRight() {
        IFormView view = openPublish();
        // Each confirm is refused for a different reason. The first has no content type. The
        // second has a type but no selected row. The third differs from the second only by the
        // denied right, so the third tip comes from it.
        FormRuntime.click(view, "confirm");
        FormRuntime.click(view, "moduleanalysis");
        FormRuntime.click(view, "confirm");
        System.setProperty("far.allPerm", "false");
        FormRuntime.click(view, "confirm");
        List<String> lines = FormRuntime.lines();
        assertTrue(lines.contains("[far_publishcardcontent] tip: 请先完善“发布到首页配置”。"));
        assertTrue(lines.contains("[far_publishcardcontent] tip: 请选择需要绑定的组件数据。"));
        assertTrue(lines.contains("[far_publishcardcontent] tip: 请配置“发布首页卡片”的保存权限。"));
        // None of the three refused confirms may write a pin.
        assertTrue(Store.rows("far_moduleandcard").isEmpty());
    }

    /**
     * Builds a show parameter whose parent page is the home page, so the card opens as the home
     * page's child. cardId, and ifDesignMode only when designMode is not null, go into the open
     * style's custom parameters.
     */
    private static IFormView openCard(IFormView home, String cardId, String designMode) {
        FormShowParameter parameter = FormRuntime.parameter("far_cardapphome", new HashMap<>());
        parameter.setParentPageId(home.getPageId());
        parameter.getOpenStyle().getCustParam().put("cardId", cardId);
        if (designMode != null) {
            parameter.getOpenStyle().getCustParam().put("ifDesignMode", designMode);
        }
        return FormRuntime.start(FormRuntime.create(parameter));
    }

    @Test
    void pinnedCardShowsItsModule() {
        // Pins module 30 to card 501 with cardtype "1" before the card opens.
        Store.seedJson("{\"far_moduleandcard\": [{\"id\": 40, \"card\": 501, \"modulerepository\": 30, \"cardtype\": \"1\"}]}");
        openCard(open("far_apphome", new HashMap<>()), "501", null);
        // The card's output must carry module 30's item id i1 and the card type "1" taken from the
        // pin.
        assertTrue(FormRuntime.lines().stream().anyMatch(l -> l.startsWith("[far_cardapphome] custom customcontrolap: ")
                && l.contains("\"itemId\":\"i1\"") && l.contains("\"cardType\":\"1\"")));
    }

    @Test
    void unknownCardInDesignModeOpensThePublishFormAndShowsWhatIsPinned() {
        // card 502 is no longer on the home page, card 503 still is
        Store.seedJson("{\"far_moduleandcard\": [{\"id\": 41, \"card\": 502, \"modulerepository\": 30, \"cardtype\": \"1\"},"
                + " {\"id\": 42, \"card\": 503, \"modulerepository\": 30, \"cardtype\": \"1\"}],"
                + "\"bos_mainpagecardconfig\": [{\"id\": 50, \"cardid\": 503}]}");
        IFormView home = open("far_apphome", new HashMap<>());
        // The home page cache maps card 501 to its multilingual name. The caption checked below
        // uses the zh_CN part of that name.
        home.getPageCache().put("cache_allCardConfig", "{\"501\": \"[zh_CN=销售, en_US=Sales]\"}");
        // In design mode, card 501 has no pin, so it shows the publish form modally with only
        // card=501 as its parameter.
        openCard(home, "501", "1");
        assertTrue(FormRuntime.lines().contains("[far_cardapphome] show far_publishcardcontent (Modal) {card=501}"));
        // refused() gives the show parameter the licence check turned back. Its caption names the
        // card.
        assertEquals("卡片“销售”的发布首页配置。", FormRuntime.refused().getCaption());
        IFormView publish = behindLicence();
        // The model has to be set by hand because this path passes only the card id to the publish
        // form.
        FormRuntime.setValue(publish, "dmmodel", 10L, -1);
        FormRuntime.click(publish, "moduleanalysis");
        FormRuntime.selectRows(publish, "billlistap", 30L);
        FormRuntime.click(publish, "confirm");
        assertTrue(FormRuntime.lines().stream().anyMatch(l -> l.startsWith("[far_cardapphome] custom customcontrolap: ")
                && l.contains("\"itemId\":\"i1\"")));
        // Card 502 has no bos_mainpagecardconfig row, so its pin is removed. Card 503 is still
        // configured and keeps its pin, and the new pin for 501 is added.
        assertEquals("[501, 503]", Store.rows("far_moduleandcard").stream().map(r -> r.getLong("card")).sorted().collect(Collectors.toList()).toString());
    }

    @Test
    void pinsOfCardsGoneFromTheHomePageGoWhenOnlyTheCurrentCardIsLeft() {
        // card 502 is no longer on the home page, card 501 is the only one left
        Store.seedJson("{\"far_moduleandcard\": [{\"id\": 41, \"card\": 502, \"modulerepository\": 30, \"cardtype\": \"1\"}],"
                + "\"bos_mainpagecardconfig\": [{\"id\": 50, \"cardid\": 501}]}");
        IFormView home = open("far_apphome", new HashMap<>());
        openCard(home, "501", "1");
        IFormView publish = behindLicence();
        FormRuntime.setValue(publish, "dmmodel", 10L, -1);
        FormRuntime.click(publish, "moduleanalysis");
        FormRuntime.selectRows(publish, "billlistap", 30L);
        FormRuntime.click(publish, "confirm");
        // Only the new pin for 501 remains after confirming.
        assertEquals("[501]", Store.rows("far_moduleandcard").stream().map(r -> r.getLong("card")).sorted().collect(Collectors.toList()).toString());
    }
}
