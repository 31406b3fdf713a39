/*
 * Exercises the template designer by sending it custom-control events with JSON payloads and
 * toolbar clicks, then checks chapter rows in Store, stored files through DisclosureFileHelper,
 * and echoed lines. Every test reseeds, so the designer opens model 10 and template 200 with
 * chapters 300 and 301. Content saved with EVENT_SAVE goes to a file whose address lands in the
 * chapter's url field, and chapter switches and previews read it back from there. A preview form
 * comes from behindLicence; clicking it echoes a show line carrying a previewUrl, which the tests
 * cut out with a regex.
 */
package kd.epm.far.formplugin.disclosure;

import static kd.bos.standin.Forms.behindLicence;
import static kd.bos.standin.Forms.open;
import static kd.bos.standin.Forms.printed;
import static kd.bos.standin.Forms.reseed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.FormRuntime;
import kd.bos.standin.Store;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;

/** The template designer and chapter preview, begun behind the licence check. */
class DesignJobsTest {

    /**
     * This is the EVENT_SAVE payload: pageConfig.id names the chapter (300) the content belongs
     * to, and the text is what the switch and preview tests look for afterwards.
     */
    private static final String CONTENT = "{\"pageConfig\":{\"id\":\"300\"},\"content\":{\"text\":\"Revenue rose.\"}}";

    @BeforeEach
    void seed() {
        reseed(DisclosureTestSupport.SEED);
        FormRuntime.setEcho(true);
    }

    /**
     * Opens the designer on model 10 and template 200. Calling it twice in one test opens two
     * pages on the same chapter.
     */
    private static IFormView designer() {
        return open("fidm_webdesign", "KEY_MODEL_ID", 10L, "templateId", 200L);
    }

    @Test
    void designerLoadsTheFirstChapterAndSavesItsContent() {
        IFormView design = designer();
        // On opening, the designer is expected to load the first chapter by sequence, Overview
        // (300).
        assertTrue(printed("\"name\":\"Overview\""));
        FormRuntime.customEvent(design, "customcontrolap", "EVENT_SAVE", CONTENT);
        assertTrue(printed("保存成功。"));
        String url = Store.find("fidm_chapter", 300L).getString("url");
        assertEquals(CONTENT, new String(DisclosureFileHelper.getFileBytes(url, false), StandardCharsets.UTF_8));

        // Switching away to 301 and back to 300 makes the designer load 300 again, so the printed
        // text proves the saved file was read back and not merely kept on the page.
        FormRuntime.customEvent(design, "customcontrolap", "EVENT_CHAPTER_SWITCH", "{\"id\":\"301\"}");
        FormRuntime.customEvent(design, "customcontrolap", "EVENT_CHAPTER_SWITCH", "{\"id\":\"300\"}");
        assertTrue(printed("Revenue rose."));
    }

    @Test
    void chapterIsAddedMovedAndDeleted() {
        IFormView design = designer();
        // The add event opens the chapter edit form. Saving CH3 is expected to place it after the
        // two seeded chapters (sequence 3) and to send the refreshed chapter tree.
        FormRuntime.customEvent(design, "customcontrolap", "EVENT_CHAPTER_ADD", "{\"primaryKey\":\"tree\"}");
        IFormView add = behindLicence();
        assertEquals("fidm_chapter", add.getFormShowParameter().getFormId());
        FormRuntime.setValue(add, "number", "CH3", -1);
        FormRuntime.setValue(add, "name", "Risks", -1);
        FormRuntime.invokeOperation(add, "save");
        DynamicObject added = Store.rows("fidm_chapter").stream().filter(c -> "CH3".equals(c.getString("number"))).findFirst().get();
        assertEquals(3, added.getInt("sequence"));
        assertTrue(printed("DATA_CHAPTER_TREE"));

        // Moving 301 onto 300 swaps their sequences: 301 goes from 2 to 1 and 300 from 1 to 2.
        FormRuntime.customEvent(design, "customcontrolap", "EVENT_CHAPTER_MOVE", "{\"id\":\"301\",\"toId\":\"300\"}");
        assertEquals(1, Store.find("fidm_chapter", 301L).getInt("sequence"));
        assertEquals(2, Store.find("fidm_chapter", 300L).getInt("sequence"));

        String addedId = "{\"id\":\"" + added.getLong("id") + "\"}";
        // The delete waits for the confirm box. Answering Yes removes only the chapter named in
        // the payload, and the check on 300 confirms that.
        FormRuntime.customEvent(design, "customcontrolap", "EVENT_CHAPTER_DELETE", addedId);
        FormRuntime.confirm(design, MessageBoxResult.Yes);
        assertNull(Store.find("fidm_chapter", added.getLong("id")));
        assertNotNull(Store.find("fidm_chapter", 300L));
        assertTrue(printed("删除成功。"));
    }

    @Test
    void datasetPickerOfAVariableOffersItsDatasetTypes() {
        // The two datasets of model 10 differ only in type, so which one passes the picker's
        // filter shows whether the filter keys on type.
        Store.seedJson("{\"fidm_dataset\": [{\"id\": 600, \"number\": \"DS1\", \"type\": \"1\", \"status\": \"1\", \"discmodel\": 10},"
                + " {\"id\": 602, \"number\": \"DS2\", \"type\": \"2\", \"status\": \"1\", \"discmodel\": 10}]}");
        IFormView design = designer();
        List<ListShowParameter> shown = new ArrayList<>();
        ((BasedataEdit) design.getControl("dataset_basedata")).addBeforeF7SelectListener(e -> shown.add((ListShowParameter) e.getFormShowParameter()));
        // The event asks for type 1, so only DS1 (600) should pass the filter and DS2, of type 2,
        // should not.
        FormRuntime.customEvent(design, "customcontrolap", "EVENT_DS_F7", "{\"primaryKey\":\"k1\",\"type\":\"1\"}");
        QFilter filter = shown.get(0).getListFilterParameter().getFilter();
        assertEquals(List.of(600L), QueryServiceHelper.query("fidm_dataset", "id", filter.toArray()).stream()
                .map(r -> r.getLong("id")).collect(Collectors.toList()));
    }

    @Test
    void chapterIsCommittedSentBackDisabledAndEnabled() {
        IFormView design = designer();
        // The toolbar acts on the chapter the designer holds, 300. Committing sets commitstatus to
        // "1", after which a save is refused with the committed-chapter message.
        FormRuntime.itemClick(design, "toolbarap", "btn_commit_item");
        assertEquals("1", Store.find("fidm_chapter", 300L).getString("commitstatus"));
        FormRuntime.customEvent(design, "customcontrolap", "EVENT_SAVE", CONTENT);
        assertTrue(printed("章节已提交，不能保存。"));
        // Sending back resets commitstatus to "0", and disable then enable flips enable from "1"
        // to "0" and back.
        FormRuntime.itemClick(design, "toolbarap", "btn_sendback_item");
        assertEquals("0", Store.find("fidm_chapter", 300L).getString("commitstatus"));
        FormRuntime.itemClick(design, "toolbarap", "btn_disable_item");
        assertEquals("0", Store.find("fidm_chapter", 300L).getString("enable"));
        FormRuntime.itemClick(design, "toolbarap", "btn_enable_item");
        assertEquals("1", Store.find("fidm_chapter", 300L).getString("enable"));
    }

    @Test
    void chapterIsLockedWhileAnotherPageEditsIt() {
        // The second designer opens the same chapter while the first page is still open, and it is
        // expected to fall back to view-only with the in-use message.
        designer();
        designer();
        assertTrue(printed("章节正在被其他用户编辑，当前只能查看。"));
    }

    @Test
    void imageUploadReturnsItsAddress() {
        IFormView design = designer();
        // The payload carries the image as a base64 data URL. The reply is a DATA_UPLOAD_IMAGE
        // message holding a download address under /fidm/.
        FormRuntime.customEvent(design, "customcontrolap", "EVENT_UPLOAD_IMAGE",
                "{\"id\":\"img1\",\"base64\":\"data:image/png;base64,iVBORw0KGgo=\",\"primaryKey\":\"p\"}");
        assertTrue(printed("DATA_UPLOAD_IMAGE"));
        assertTrue(printed("attachment/download.do?path=/fidm/"));
    }

    @Test
    void chapterPreviewIsProduced() {
        IFormView design = designer();
        // Content is saved first so that the preview has text to show.
        FormRuntime.customEvent(design, "customcontrolap", "EVENT_SAVE", CONTENT);
        FormRuntime.itemClick(design, "toolbarap", "btn_preview");
        IFormView preview = behindLicence();
        assertEquals("fidm_report_preview", preview.getFormShowParameter().getFormId());
        FormRuntime.click(preview, "btnpreview");
        assertTrue(printed("show fidm_webpreview"));
        // The previewUrl is cut out of the echoed show line by a regex that keeps the http address
        // between the quotes. getFileBytes is called with true for this address form, whereas
        // chapter urls use false.
        String line = FormRuntime.lines().stream().filter(l -> l.contains("show fidm_webpreview")).findFirst().get();
        String url = line.replaceAll(".*\"previewUrl\":\"(http://[^\"]+)\".*", "$1");
        String doc = new String(DisclosureFileHelper.getFileBytes(url, true), StandardCharsets.UTF_8);
        assertTrue(doc.contains("Revenue rose."));
    }

    @Test
    void wpsDesignerLoadsAndSavesItsChapter() {
        // The WPS designer, opened on the same template, is expected to report wordType 2 and to
        // store a non-empty url on save. Its preview answers with DATA_OPENDOC.
        IFormView design = open("fidm_wpsplugindesign", "KEY_MODEL_ID", 10L, "templateId", 200L);
        assertTrue(printed("\"wordType\":\"2\""));
        FormRuntime.customEvent(design, "customcontrolap", "EVENT_SAVE", CONTENT);
        assertTrue(printed("保存成功。"));
        assertTrue(!Store.find("fidm_chapter", 300L).getString("url").isEmpty());
        FormRuntime.itemClick(design, "toolbarap", "btn_preview");
        FormRuntime.click(behindLicence(), "btnpreview");
        assertTrue(printed("DATA_OPENDOC"));
    }

    @Test
    void designerToolsOpenTheirEditorsAndListMembersAndDatasets() {
        IFormView design = designer();
        // Each event is expected either to show its editor or to reply with its list: the variable
        // editor, the dataset type choice, the members of the Entity dimension (the seed's E01,
        // named Org 1), and the datasets.
        FormRuntime.customEvent(design, "customcontrolap", "EVENT_VAR_ADD", "{\"primaryKey\":\"v\"}");
        assertTrue(printed("show fidm_disc_variable"));
        FormRuntime.customEvent(design, "customcontrolap", "EVENT_DS_ADD", "{\"primaryKey\":\"d\"}");
        assertTrue(printed("show fidm_selectaddchaptertype"));
        FormRuntime.customEvent(design, "customcontrolap", "EVENT_DIM_MEMBER_LIST", "{\"dimNumber\":\"Entity\",\"key\":\"E0\"}");
        assertTrue(printed("DATA_DIM_MEMBER_LIST"));
        assertTrue(printed("Org 1"));
        FormRuntime.customEvent(design, "customcontrolap", "EVENT_DS_LIST", "{}");
        assertTrue(printed("DATA_DS_LIST"));
    }

    @Test
    void previewOfATemplateWithAParameterDimensionNeedsItsMember() {
        // Making dimension 30 (Org) a parameter dimension of template 200 means the preview must
        // be given an Org member before it runs.
        DynamicObject template = Store.find("fidm_template", 200L);
        DynamicObject param = template.getDynamicObjectCollection("parammembentry").addNew();
        param.set("paramdimension", 30L);
        Store.save(template);
        // Cube rows of consolidation model 2 hold 120 for E01 and 53 for E02. Dataset 600 reads
        // FMONEY from model 2 through the expression E.$Cur.
        Store.seedJson("{\"bcm_cubedata\": [{\"id\": 1, \"model\": 2, \"entity\": \"E01\", \"fmoney\": 120},"
                + " {\"id\": 2, \"model\": 2, \"entity\": \"E02\", \"fmoney\": 53}],"
                + "\"fidm_dataset\": [{\"id\": 600, \"number\": \"DS1\", \"name\": \"Revenue\", \"type\": \"1\", \"discmodel\": 10}],"
                + "\"fidm_dataset_single\": [{\"id\": 601, \"dataset\": 600, \"datasrctype\": \"1\", \"datasrcid\": 2,"
                + " \"expression\": \"E.$Cur\", \"value\": \"FMONEY\"}]}");
        IFormView design = designer();
        // This time the chapter content binds item it1 to dataset 600.
        FormRuntime.customEvent(design, "customcontrolap", "EVENT_SAVE",
                "{\"pageConfig\":{\"id\":\"300\"},\"items\":[{\"itemId\":\"it1\",\"dataset\":{\"id\":\"600\"}}]}");
        FormRuntime.itemClick(design, "toolbarap", "btn_preview");
        IFormView preview = behindLicence();
        FormRuntime.click(preview, "btnpreview");
        // The first preview, with no entity chosen, is refused with the empty-Org message. After
        // member 31 (E01) is picked, the preview data holds 120, E01's value, and not 53.
        assertTrue(printed("Org不能为空。"));
        FormRuntime.setValue(preview, "entity", 31L, -1);
        FormRuntime.click(preview, "btnpreview");
        String line = FormRuntime.lines().stream().filter(l -> l.contains("show fidm_webpreview")).findFirst().get();
        String url = line.replaceAll(".*\"previewUrl\":\"(http://[^\"]+)\".*", "$1");
        assertTrue(new String(DisclosureFileHelper.getFileBytes(url, true), StandardCharsets.UTF_8).contains("\"data\":120"));
    }
}
