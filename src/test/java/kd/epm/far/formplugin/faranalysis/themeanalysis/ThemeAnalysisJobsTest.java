/*
 * Drives the theme analysis list, edit, publish, view and layout forms through scripted clicks,
 * typed values and dialog answers. It then checks the rows left in Store and the messages matched
 * with printed. Every test starts from the rows loaded by seed: the shared SEED of
 * MyAnalysisJobsTest plus THEME. openList and publishDialog open the forms most tests begin from.
 * boardsOf reads a theme's boards back through their themeanalysis reference. The assertions rely
 * on the ids fixed in THEME, such as 600 for the theme and 201 for the second board picked into a
 * new theme.
 */
package kd.epm.far.formplugin.faranalysis.themeanalysis;

import static kd.bos.standin.Forms.behindLicence;
import static kd.bos.standin.Forms.open;
import static kd.bos.standin.Forms.printed;
import static kd.bos.standin.Forms.reseed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.standin.FormRuntime;
import kd.bos.standin.Store;
import kd.epm.far.formplugin.faranalysis.myanalysis.MyAnalysisJobsTest;

/** Themes made from boards, a board published into a theme, the theme view and layout, copy and delete. */
class ThemeAnalysisJobsTest {

    /**
     * Rows loaded on top of the shared seed: template 201 with its default chapter, theme T01 with
     * id 600, and its pages 610 and 611 at sequences 1 and 2. Both pages carry
     * MyAnalysisJobsTest.VIEWDATA serialised to JSON. The tests depend on these ids and on there
     * being exactly two pages, so a page published into 600 is expected at sequence 3 and a copy
     * of 600 is expected to have two boards.
     */
    private static final String THEME = "{"
            + "\"fidm_template\": [{\"id\": 201, \"model\": 10, \"number\": \"B02\", \"name\": \"Second board\", \"templatecatalog\": 100,"
            + " \"status\": \"1\"}],"
            + "\"fidm_chapter\": [{\"id\": 301, \"model\": 10, \"template\": 201, \"number\": \"DefaultChapter\", \"name\": \"DefaultChapter\"}],"
            + "\"far_themeanalysis\": [{\"id\": 600, \"model\": 10, \"number\": \"T01\", \"name\": \"Theme\"}],"
            + "\"far_themeanalysisboard\": ["
            + " {\"id\": 610, \"model\": 10, \"number\": \"P1\", \"name\": \"Page one\", \"themeanalysis\": 600, \"sequence\": 1,"
            + " \"viewdata\": " + JSON.toJSONString(MyAnalysisJobsTest.VIEWDATA) + "},"
            + " {\"id\": 611, \"model\": 10, \"number\": \"P2\", \"name\": \"Page two\", \"themeanalysis\": 600, \"sequence\": 2,"
            + " \"viewdata\": " + JSON.toJSONString(MyAnalysisJobsTest.VIEWDATA) + "}]"
            + "}";

    @BeforeEach
    void seed() {
        // This runs before every test, so the exact counts asserted below (two boards, sequence 3,
        // two publish logs) are measured against SEED plus THEME only.
        reseed(MyAnalysisJobsTest.SEED, THEME);
    }

    /** The theme list opened in the app home. */
    private static IFormView openList() {
        IFormView home = open("far_apphome", new HashMap<>());
        FormShowParameter parameter = FormRuntime.parameter("far_themeanalysis_list", MyAnalysisJobsTest.modelParams());
        // The list is opened as a child of the app home, linked through the home view's page id.
        parameter.setParentPageId(home.getPageId());
        return FormRuntime.start(FormRuntime.create(parameter));
    }

    private static List<DynamicObject> boardsOf(long themeId) {
        // The path themeanalysis.id goes through the reference to the theme, so a board whose
        // reference is empty yields 0 and matches no theme id. The boards keep the order
        // Store.rows returns them in, and the name list asserted in themeIsMadeFromTwoBoards
        // depends on that order.
        return Store.rows("far_themeanalysisboard").stream()
                .filter(b -> b.getLong("themeanalysis.id") == themeId).collect(Collectors.toList());
    }

    @Test
    void themeIsMadeFromTwoBoards() {
        IFormView list = openList();
        FormRuntime.itemClick(list, "toolbarap", "btn_addnew");
        IFormView theme = behindLicence();
        // btn_add in the board entry toolbar opens a picker. Closing it with rows 200 and 201 is
        // what fills board_list with two rows.
        FormRuntime.itemClick(theme, "advcontoolbarap", "btn_add");
        IFormView picker = FormRuntime.current();
        FormRuntime.closeWithData(picker, new ListSelectedRowCollection(Arrays.asList(new ListSelectedRow(200L), new ListSelectedRow(201L))));
        assertEquals(2, theme.getModel().getEntryEntity("board_list").size());
        FormRuntime.setValue(theme, "number", "T02", 0);
        FormRuntime.setValue(theme, "name", "Sales theme", 0);
        FormRuntime.click(theme, "btn_save");
        // If the save produced no theme numbered T02, get() throws NoSuchElementException and the
        // test fails there.
        DynamicObject saved = Store.rows("far_themeanalysis").stream().filter(t -> "T02".equals(t.getString("number"))).findFirst().get();
        // Board 200 is expected to be named Board, so the new theme's boards must come out as the
        // two picked templates, in picking order.
        assertEquals(Arrays.asList("Board", "Second board"),
                boardsOf(saved.getLong("id")).stream().map(b -> b.getString("name")).collect(Collectors.toList()));
        // This counts every far_analysispublish_log row in the store, not only those of T02, so
        // log rows added to the seed would change the expected number.
        assertEquals(2, Store.rows("far_analysispublish_log").size());
        assertTrue(printed("[far_themeanalysis_list] success: 保存成功。"));
    }

    /** Board 200 chosen for publishing from the board list, its page number and name typed. */
    private static IFormView publishDialog() {
        IFormView boards = open("far_analysis_list", MyAnalysisJobsTest.modelParams());
        // Row 200 must be selected before subject_analysis is clicked, because the publish form
        // opened by that click works on the selected board.
        FormRuntime.selectRows(boards, "billlistap", 200L);
        FormRuntime.itemClick(boards, "toolbarap", "subject_analysis");
        IFormView publish = behindLicence();
        // The number P3 and name Page three are what the publish tests look for among the saved
        // boards.
        FormRuntime.setValue(publish, "number", "P3", 0);
        FormRuntime.setValue(publish, "name", "Page three", 0);
        return publish;
    }

    @Test
    void boardIsPublishedIntoATheme() {
        IFormView publish = publishDialog();
        // Setting themeanalysis to 600 makes the new page join the seeded theme. With pages
        // already at sequences 1 and 2, it is expected at sequence 3.
        FormRuntime.setValue(publish, "themeanalysis", 600L, 0);
        FormRuntime.click(publish, "btn_save");
        DynamicObject board = boardsOf(600L).stream().filter(b -> "P3".equals(b.getString("number"))).findFirst().get();
        assertEquals(3, board.getInt("sequence"));
        assertTrue(printed("发布成功。"));
    }

    @Test
    void boardIsPublishedWithoutATheme() {
        IFormView publish = publishDialog();
        // No theme is chosen here, so the check searches every board row rather than the boards of
        // one theme.
        FormRuntime.click(publish, "btn_save");
        assertTrue(Store.rows("far_themeanalysisboard").stream().anyMatch(b -> "P3".equals(b.getString("number"))));
        assertTrue(printed("发布成功。"));
    }

    @Test
    void viewAndLayoutOpenAndTheLayoutSaves() {
        IFormView list = openList();
        FormRuntime.selectRows(list, "billlistap", 600L);
        FormRuntime.click(list, "btn_preview");
        // The view returned here is not used further; the check is on the message recorded for the
        // view form's custom control.
        behindLicence();
        assertTrue(printed("[far_themeanalysisview] custom customcontrolap"));
        FormRuntime.selectRows(list, "billlistap", 600L);
        FormRuntime.click(list, "btn_edit");
        IFormView layout = behindLicence();
        // The toolbar save comes first; the layout data itself arrives afterwards through the
        // EVENT_THEME_SAVE custom event.
        FormRuntime.itemClick(layout, "toolbarap", "btn_save");
        // The payload keeps only page 611, renamed Second first, and names the page config Laid
        // out. Afterwards theme 600 must hold just that board, and its viewdata must contain the
        // page config.
        String save = "{\"pageConfig\": {\"id\": \"1\", \"type\": \"analysis_page\", \"name\": \"Laid out\"},"
                + " \"theme\": {\"id\": \"600\", \"pageList\": [{\"id\": \"611\", \"name\": \"Second first\", \"data_init\": "
                + MyAnalysisJobsTest.VIEWDATA + "}]}}";
        FormRuntime.customEvent(layout, "customcontrolap", "EVENT_THEME_SAVE", save);
        assertTrue(printed("[far_themeanalysislayout] success: 保存成功。"));
        // Page 610, left out of the payload, is expected to be gone from theme 600.
        assertEquals(Arrays.asList("Second first"), boardsOf(600L).stream().map(b -> b.getString("name")).collect(Collectors.toList()));
        assertTrue(Store.find("far_themeanalysis", 600L).getString("viewdata").contains("Laid out"));
    }

    @Test
    void themeIsCopiedAndDeleted() {
        IFormView list = openList();
        FormRuntime.selectRows(list, "billlistap", 600L);
        // With the number free, the copy is saved straight away as the original number plus _copy,
        // which gives T01_copy here.
        FormRuntime.itemClick(list, "toolbarap", "btn_copy");
        DynamicObject copy = Store.rows("far_themeanalysis").stream().filter(t -> "T01_copy".equals(t.getString("number"))).findFirst().get();
        assertEquals(2, boardsOf(copy.getLong("id")).size());

        FormRuntime.selectRows(list, "billlistap", copy.getLong("id"));
        FormRuntime.itemClick(list, "toolbarap", "btn_delete");
        // Delete asks for confirmation first, and only answering Yes goes on to remove the row.
        FormRuntime.confirm(list, MessageBoxResult.Yes);
        assertNull(Store.find("far_themeanalysis", copy.getLong("id")));
        assertTrue(printed("成功删除1条数据。"));
    }

    @Test
    void copyUnderATakenNumberGoesThroughTheRenameDialog() {
        // Theme 601 takes T01_copy in advance, so the copy asks first. Answering Yes opens a
        // dialog where a new number and name are typed.
        Store.seedJson("{\"far_themeanalysis\": [{\"id\": 601, \"model\": 10, \"number\": \"T01_copy\", \"name\": \"Taken\"}]}");
        IFormView list = openList();
        FormRuntime.selectRows(list, "billlistap", 600L);
        FormRuntime.click(list, "btn_copy");
        FormRuntime.confirm(list, MessageBoxResult.Yes);
        IFormView dialog = FormRuntime.current();
        FormRuntime.setValue(dialog, "number", "T03", 0);
        FormRuntime.setValue(dialog, "name", "Theme three", 0);
        FormRuntime.click(dialog, "btnok");
        DynamicObject copy = Store.rows("far_themeanalysis").stream().filter(t -> "T03".equals(t.getString("number"))).findFirst().get();
        assertEquals(2, boardsOf(copy.getLong("id")).size());
        assertTrue(printed("复制成功。"));
    }

    @Test
    void themeUsedByAHomeCardIsNotDeleted() {
        // A home card of cardtype 3 that refers to theme 600, plus a main page card config for
        // card 5000, is what makes the delete refuse.
        Store.seedJson("{\"far_moduleandcard\": [{\"id\": 5100, \"card\": 5000, \"cardtype\": \"3\", \"thematicanalysis\": 600}],"
                + "\"bos_mainpagecardconfig\": [{\"id\": 5200, \"cardid\": 5000}]}");
        IFormView list = openList();
        FormRuntime.selectRows(list, "billlistap", 600L);
        FormRuntime.itemClick(list, "toolbarap", "btn_delete");
        FormRuntime.confirm(list, MessageBoxResult.Yes);
        assertNotNull(Store.find("far_themeanalysis", 600L));
        assertTrue(printed("引用了主题分析【Theme】，不能被删除。"));
    }
}
