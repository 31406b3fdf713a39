/*
 * Drives the chapter edit form, the designer's share-to-library event and the chapter library list
 * through FormRuntime, then checks the rows left in Store. Each test reseeds from
 * DisclosureTestSupport.SEED, so it starts with template 200 holding CH1 (id 300, sequence 1) and
 * CH2 (id 301, sequence 2), and with library root group 400. With echo on, form output becomes the
 * lines that printed searches, and messages and returned data are asserted that way.
 */
package kd.epm.far.formplugin.disclosure;

import static kd.bos.standin.Forms.behindLicence;
import static kd.bos.standin.Forms.open;
import static kd.bos.standin.Forms.printed;
import static kd.bos.standin.Forms.reseed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.standin.FormRuntime;
import kd.bos.standin.Store;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;

/** Chapters and the chapter library, begun behind the licence check. */
class ChapterJobsTest {

    @BeforeEach
    void seed() {
        // Reseeding before every test, rather than once per class, keeps numbers such as CH3 and
        // LIB1 free, because several tests save new rows.
        reseed(DisclosureTestSupport.SEED);
        // Echo is turned on before any form opens, so every message and return value asserted with
        // printed is captured.
        FormRuntime.setEcho(true);
    }

    /**
     * Finds a chapter by number across all templates and the library. It returns null when none
     * matches, so a save that never happened fails in the caller with a NullPointerException
     * rather than an assertion message.
     */
    private static DynamicObject chapter(String number) {
        return Store.rows("fidm_chapter").stream().filter(c -> number.equals(c.getString("number"))).findFirst().orElse(null);
    }

    @Test
    void chapterIsSavedAfterTheLastOneOfItsTemplate() {
        // The show parameters give the model (10) and the template (200) that the new chapter
        // belongs to.
        IFormView edit = open("fidm_chapter", "KEY_MODEL_ID", 10L, "templateId", 200L);
        FormRuntime.setValue(edit, "number", "CH3", -1);
        FormRuntime.setValue(edit, "name", "Risks", -1);
        FormRuntime.invokeOperation(edit, "save");
        DynamicObject saved = chapter("CH3");
        // Template 200 already uses sequences 1 and 2, so the new chapter is expected to get 3,
        // one past its template's last.
        assertEquals(3, saved.getInt("sequence"));
        assertEquals(200L, saved.getLong("template.id"));
        // The edit form hands the new row's id back to its caller, and it shows up as a "return
        // data" line.
        assertTrue(printed("return data: " + saved.getLong("id")));
    }

    @Test
    void chapterNumberMustBeNewInItsTemplate() {
        IFormView edit = open("fidm_chapter", "KEY_MODEL_ID", 10L, "templateId", 200L);
        FormRuntime.setValue(edit, "number", "CH1", -1);
        FormRuntime.setValue(edit, "name", "Again", -1);
        FormRuntime.invokeOperation(edit, "save");
        // A second CH1 in the same template is refused with the duplicate-number message prefixed
        // by the number. The count then confirms that no second CH1 row was written.
        assertTrue(printed("CH1: “编码” 已存在。"));
        assertEquals(1, Store.rows("fidm_chapter").stream().filter(c -> "CH1".equals(c.getString("number"))).count());
    }

    @Test
    void chapterIsSavedToTheLibraryWithItsContentAndEnabled() {
        // Chapter 300 is first given a stored JSON content file, so the library copy can be
        // compared against known bytes.
        DynamicObject source = Store.find("fidm_chapter", 300L);
        source.set("url", DisclosureFileHelper.saveFile("ch1.json", "{\"content\":{\"text\":\"hello\"}}".getBytes(StandardCharsets.UTF_8)));
        Store.save(source);
        IFormView design = open("fidm_webdesign", "KEY_MODEL_ID", 10L, "templateId", 200L);
        // The share event carries the source chapter id as JSON, and the save form it leads to is
        // taken from behindLicence.
        FormRuntime.customEvent(design, "customcontrolap", "EVENT_CHAPTER_SHARE", "{\"id\":\"300\"}");
        IFormView save = behindLicence();
        assertEquals("fidm_chaptersave", save.getFormShowParameter().getFormId());
        // The save form is prefilled from the source chapter, so it starts as CH1. It is renamed
        // LIB1 so the copy can be found apart from the source.
        assertEquals("CH1", save.getModel().getValue("number"));
        FormRuntime.setValue(save, "number", "LIB1", -1);
        FormRuntime.click(save, "btn_save");
        assertTrue(printed("[fidm_webdesign] success: 保存成功。"));
        DynamicObject library = chapter("LIB1");
        // A library chapter has no template (id 0) and hangs under a chapter group instead. Its
        // content file is expected to hold the same bytes as the source's.
        assertEquals(0L, library.getLong("template.id"));
        assertNotEquals(0L, library.getLong("group.id"));
        assertEquals("{\"content\":{\"text\":\"hello\"}}",
                new String(DisclosureFileHelper.getFileBytes(library.getString("url"), false), StandardCharsets.UTF_8));

        // Enable and disable act on the list's selected rows, so the row is selected again before
        // each toolbar click. The enable field holds the string "1" or "0".
        IFormView list = open("fidm_chapterepositorylist", "dmmodelid", "10");
        FormRuntime.selectRows(list, "billlistap", library.getLong("id"));
        FormRuntime.itemClick(list, "toolbarap", "bar_disable");
        assertEquals("0", Store.find("fidm_chapter", library.getLong("id")).getString("enable"));
        FormRuntime.selectRows(list, "billlistap", library.getLong("id"));
        FormRuntime.itemClick(list, "toolbarap", "bar_enable");
        assertEquals("1", Store.find("fidm_chapter", library.getLong("id")).getString("enable"));
    }

    @Test
    void libraryCatalogIsAddedUnderTheRoot() {
        IFormView list = open("fidm_chapterepositorylist", "dmmodelid", "10");
        // The new group takes its parent from the focused tree node, which here is library root
        // 400.
        FormRuntime.treeNodeClick(list, "catalog_tree", "400");
        FormRuntime.click(list, "btn_addnew");
        IFormView edit = FormRuntime.current();
        assertEquals("fidm_chaptergroup", edit.getFormShowParameter().getFormId());
        FormRuntime.setValue(edit, "number", "G1", -1);
        FormRuntime.setValue(edit, "name", "Notes", -1);
        FormRuntime.invokeOperation(edit, "save");
        assertTrue(Store.rows("fidm_chaptergroup").stream().anyMatch(g -> "G1".equals(g.getString("number"))
                && g.getLong("parent.id") == 400L));
    }
}
