/*
 * Works the template list (a catalog tree beside a bill list), the template edit form, the catalog
 * and value-type dialogs and the template preview, then checks the rows left in Store and the
 * echoed lines. Each test reseeds: root catalog 100 holds Annual 101 (sequence 1) and Quarterly
 * 102 (sequence 2), and template T1 (200) sits under 101 with chapters 300 and 301. List actions
 * use the focused tree node or the selected rows, so tests click or select before each action.
 * File uploads go through uploadSplit and then saveAndListChapters.
 */
package kd.epm.far.formplugin.disclosure;

import static kd.bos.standin.Forms.behindLicence;
import static kd.bos.standin.Forms.open;
import static kd.bos.standin.Forms.printed;
import static kd.bos.standin.Forms.reseed;
import static kd.epm.far.formplugin.disclosure.DisclosureTestSupport.docx;
import static kd.epm.far.formplugin.disclosure.DisclosureTestSupport.upload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.standin.FormRuntime;
import kd.bos.standin.Store;

/** Template catalogs and templates, begun behind the licence check. */
class TemplateJobsTest {

    @BeforeEach
    void seed() {
        reseed(DisclosureTestSupport.SEED);
        FormRuntime.setEcho(true);
    }

    /**
     * The list takes the model id as a string under dmmodelid, while the template edit form takes
     * a Long under modelId.
     */
    private static IFormView templateList() {
        return open("fidm_templatelist", "dmmodelid", "10");
    }

    @Test
    void catalogIsAddedUnderTheFocusedNodeMovedAndDeleted() {
        IFormView list = templateList();
        // The new catalog takes its parent from the focused node, 101.
        FormRuntime.treeNodeClick(list, "templatecatalog", "101");
        FormRuntime.click(list, "btn_addnew");
        IFormView edit = FormRuntime.current();
        assertEquals("fidm_tmplcatalog", edit.getFormShowParameter().getFormId());
        FormRuntime.setValue(edit, "number", "A1", -1);
        FormRuntime.setValue(edit, "name", "Annual notes", -1);
        FormRuntime.invokeOperation(edit, "save");
        DynamicObject added = Store.rows("fidm_tmplcatalog").stream().filter(c -> "A1".equals(c.getString("number"))).findFirst().get();
        assertEquals(101L, added.getLong("parent"));
        // The tree is expected to show the new node at once, without reopening the list.
        assertNotNull(((kd.bos.form.control.TreeView) list.getControl("templatecatalog")).findNode(added.getString("id")));

        FormRuntime.treeNodeClick(list, "templatecatalog", "102");
        // Moving 102 up swaps its sequence with 101's: 102 goes from 2 to 1 and 101 from 1 to 2.
        FormRuntime.click(list, "btn_up");
        assertEquals(1, Store.find("fidm_tmplcatalog", 102L).getInt("sequence"));
        assertEquals(2, Store.find("fidm_tmplcatalog", 101L).getInt("sequence"));

        FormRuntime.treeNodeClick(list, "templatecatalog", "101");
        // Deleting 101 after Yes moves what it held up to its parent: both template 200 and the
        // new catalog A1 end up under root 100.
        FormRuntime.click(list, "btn_delete");
        FormRuntime.confirm(list, MessageBoxResult.Yes);
        assertNull(Store.find("fidm_tmplcatalog", 101L));
        assertEquals(100L, Store.find("fidm_template", 200L).getLong("templatecatalog.id"));
        assertEquals(100L, Store.find("fidm_tmplcatalog", added.getLong("id")).getLong("parent"));
    }

    @Test
    void rootCatalogCannotBeDeleted() {
        IFormView list = templateList();
        // Root 100 (parent 0) cannot be deleted, and the refusal comes before any confirm box.
        FormRuntime.treeNodeClick(list, "templatecatalog", "100");
        FormRuntime.click(list, "btn_delete");
        assertTrue(printed("根节点不能删除。"));
    }

    @Test
    void catalogSelectDialogReturnsTheChosenCatalog() {
        // The dialog returns a map of the chosen node, echoed as "return data: {" with id=102
        // inside it.
        IFormView select = open("fidm_tmplcatalogselect", "modelId", 10L);
        FormRuntime.treeNodeClick(select, "treeviewap", "102");
        FormRuntime.click(select, "btn_confirm");
        assertTrue(printed("return data: {"));
        assertTrue(printed("id=102"));
    }

    @Test
    void blankTemplateIsSavedThroughItsSaveOperation() {
        IFormView list = templateList();
        FormRuntime.treeNodeClick(list, "templatecatalog", "102");
        // Add is expected to show the template form modally, passing the model and the focused
        // catalog 102. The test then opens that form itself with the same parameters.
        FormRuntime.itemClick(list, "toolbarap", "bar_add");
        assertTrue(printed("show fidm_template (Modal) {classname=kd.epm.far.formplugin.disclosure.template.DiscTemplateListPlugin, modelId=10, templateCatalogId=102}"));
        IFormView edit = open("fidm_template", "modelId", 10L, "templateCatalogId", 102L);
        FormRuntime.setValue(edit, "number", "T2", -1);
        FormRuntime.setValue(edit, "name", "Quarter report", -1);
        // addnew adds a row to the report-name rule entry, and fieldname and breakcombo fill row 0
        // so that the save passes.
        FormRuntime.itemClick(edit, "advcontoolbarap", "addnew");
        FormRuntime.entryRowClick(edit, "reportnamedefined", 0);
        FormRuntime.setValue(edit, "fieldname", "tnm", 0);
        FormRuntime.setValue(edit, "breakcombo", "_", 0);
        // The saved template is expected to sit under catalog 102 with exactly one rule row.
        FormRuntime.invokeOperation(edit, "save");
        DynamicObject saved = Store.rows("fidm_template").stream().filter(t -> "T2".equals(t.getString("number"))).findFirst().get();
        assertEquals(102L, saved.getLong("templatecatalog.id"));
        assertEquals(1, saved.getDynamicObjectCollection("reportnamedefined").size());
        assertTrue(printed("return data: " + saved.getLong("id")));
    }

    @Test
    void templateNumberLinkOpensTheDesigner() {
        IFormView list = templateList();
        FormRuntime.treeNodeClick(list, "templatecatalog", "101");
        FormRuntime.hyperLinkClick(list, "billlistap", 200L, "number");
        assertTrue(printed("show fidm_webdesign"));
    }

    @Test
    void emptyNameRuleFieldGivesTheValidatorMessage() {
        IFormView edit = open("fidm_template", "modelId", 10L, "templateCatalogId", 102L);
        FormRuntime.setValue(edit, "number", "T3", -1);
        FormRuntime.setValue(edit, "name", "No rule", -1);
        FormRuntime.itemClick(edit, "advcontoolbarap", "addnew");
        // The rule row is left empty, so the required-field validator stops the save at row 1 and
        // no T3 row is written.
        FormRuntime.invokeOperation(edit, "save");
        assertTrue(printed("第1行存在必录项未录入。"));
        assertTrue(Store.rows("fidm_template").stream().noneMatch(t -> "T3".equals(t.getString("number"))));
    }

    /** Uploads a file into a new template, split at its headings, and goes to the next step. */
    private static IFormView uploadSplit(String fileName, byte[] content) {
        // isUploadTemplateFile "1" opens the form in upload mode. issplit asks for the file to be
        // cut into chapters at its headings when btnnext is clicked.
        IFormView edit = open("fidm_template", "modelId", 10L, "templateCatalogId", 102L, "isUploadTemplateFile", "1");
        ((AttachmentPanel) edit.getControl("attachmentpanelap")).getAttachmentData().add(upload(fileName, content));
        FormRuntime.setValue(edit, "issplit", true, -1);
        FormRuntime.click(edit, "btnnext");
        return edit;
    }

    /** Saves the template under the number and gives the names of its chapters. */
    private static List<String> saveAndListChapters(IFormView edit, String number) {
        // Only the number is set here; the name is left to the upload step. The template is then
        // found by number, and the chapters carrying its id are listed in Store's row order.
        FormRuntime.setValue(edit, "number", number, -1);
        FormRuntime.invokeOperation(edit, "save");
        long templateId = Store.rows("fidm_template").stream().filter(t -> number.equals(t.getString("number"))).findFirst().get().getLong("id");
        return Store.rows("fidm_chapter").stream().filter(c -> c.getLong("template.id") == templateId)
                .map(c -> c.getString("name")).collect(Collectors.toList());
    }

    @Test
    void templateFromAWordFileGetsAChapterPerHeading() throws Exception {
        IFormView edit = uploadSplit("Half year.docx", docx("Summary", "The half year went well.", "Outlook", "Steady."));
        // The template name is taken from the file name without its .docx ending.
        assertEquals("Half year", edit.getModel().getValue("name").toString());
        // The file has two Heading1 paragraphs, so two chapters named after them are expected, in
        // document order.
        assertEquals(List.of("Summary", "Outlook"), saveAndListChapters(edit, "T4"));
    }

    @Test
    void zipWithLocallyEncodedFileNamesGivesItsChapters() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The zip stores its entry names in GBK rather than UTF-8. The upload is expected to still
        // find the docx inside and to give its single heading as a chapter.
        try (ZipOutputStream zip = new ZipOutputStream(out, Charset.forName("GBK"))) {
            zip.putNextEntry(new ZipEntry("半年报.docx"));
            zip.write(docx("Summary", "The half year went well."));
        }
        assertEquals(List.of("Summary"), saveAndListChapters(uploadSplit("Reports.zip", out.toByteArray()), "T6"));
    }

    @Test
    void tableOfContentsLinesOfAWordFileAreNoHeadings() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XWPFDocument document = new XWPFDocument()) {
            // A TOC1 paragraph repeats the heading text ahead of the real heading. It is expected
            // not to count as a heading, and the result is a chapter named after the file, Half
            // year, followed by Summary.
            XWPFParagraph toc = document.createParagraph();
            toc.setStyle("TOC1");
            toc.createRun().setText("Summary");
            XWPFParagraph heading = document.createParagraph();
            heading.setStyle("Heading1");
            heading.createRun().setText("Summary");
            document.createParagraph().createRun().setText("The half year went well.");
            document.write(out);
        }
        assertEquals(List.of("Half year", "Summary"), saveAndListChapters(uploadSplit("Half year.docx", out.toByteArray()), "T5"));
    }

    @Test
    void templateIsCopiedDisabledEnabledAndDeleted() {
        IFormView list = templateList();
        FormRuntime.treeNodeClick(list, "templatecatalog", "101");
        FormRuntime.selectRows(list, "billlistap", 200L);
        // The copy is expected to be numbered T1copy and to carry copies of both of T1's chapters.
        FormRuntime.itemClick(list, "toolbarap", "bar_copy");
        DynamicObject copy = Store.rows("fidm_template").stream().filter(t -> "T1copy".equals(t.getString("number"))).findFirst().get();
        assertEquals(2, Store.rows("fidm_chapter").stream().filter(c -> c.getLong("template.id") == copy.getLong("id")).count());

        FormRuntime.selectRows(list, "billlistap", 200L);
        FormRuntime.itemClick(list, "toolbarap", "bar_disable");
        // Template status reads "0" when disabled and "1" when enabled, and each action needs the
        // row selected again.
        assertEquals("0", Store.find("fidm_template", 200L).getString("status"));
        FormRuntime.selectRows(list, "billlistap", 200L);
        FormRuntime.itemClick(list, "toolbarap", "bar_enable");
        assertEquals("1", Store.find("fidm_template", 200L).getString("status"));

        FormRuntime.selectRows(list, "billlistap", 200L);
        FormRuntime.itemClick(list, "toolbarap", "bar_delete");
        // Deleting after Yes removes the template together with every chapter of it, and the
        // message reports one row deleted.
        FormRuntime.confirm(list, MessageBoxResult.Yes);
        assertNull(Store.find("fidm_template", 200L));
        assertTrue(Store.rows("fidm_chapter").stream().noneMatch(c -> c.getLong("template.id") == 200L));
        assertTrue(printed("成功删除1条数据。"));
    }

    @Test
    void valueTypeDialogReturnsTheChosenType() {
        IFormView dialog = open("fidm_comboitem", "nametype", "dat");
        // Committing tree node 5 echoes the label of that value type, 年+月+日.
        FormRuntime.treeNodeClick(dialog, "treeviewap", "5");
        FormRuntime.click(dialog, "btn_commit");
        assertTrue(printed("年+月+日"));
    }

    @Test
    void baseInfoEditsTheTemplateAndKeepsItsParameterDimensionAndDefaultMember() {
        // A second dimension, Account (32) with member Cash (33), is seeded so the template can
        // hold a default member alongside parameter dimension 30.
        Store.seedJson("{\"bcm_dimension\": [{\"id\": 32, \"model\": 2, \"number\": \"Account\", \"name\": \"Account\","
                + " \"shortnumber\": \"A\", \"membermodel\": \"bcm_accountmembertree\", \"dseq\": 2}],"
                + "\"bcm_accountmembertree\": [{\"id\": 33, \"model\": 2, \"dimension\": 32, \"number\": \"A01\", \"name\": \"Cash\"}]}");
        DynamicObject template = Store.find("fidm_template", 200L);
        template.getDynamicObjectCollection("parammembentry").addNew().set("paramdimension", 30L);
        DynamicObject member = template.getDynamicObjectCollection("defmembentry").addNew();
        member.set("defdimension", 32L);
        member.set("defmemberid", 33L);
        Store.save(template);
        IFormView list = templateList();
        FormRuntime.treeNodeClick(list, "templatecatalog", "101");
        FormRuntime.selectRows(list, "billlistap", 200L);
        // Base info opens the edit form on the selected template. Saving after a rename must keep
        // both the parameter-dimension row and the default-member row unchanged.
        FormRuntime.itemClick(list, "toolbarap", "bar_baseinfo");
        IFormView edit = behindLicence();
        assertEquals("Annual report", edit.getModel().getValue("name").toString());
        FormRuntime.setValue(edit, "name", "Annual report 2026", -1);
        FormRuntime.invokeOperation(edit, "save");
        DynamicObject saved = Store.find("fidm_template", 200L);
        assertEquals("Annual report 2026", saved.getString("name"));
        assertEquals(30L, saved.getDynamicObjectCollection("parammembentry").get(0).getLong("paramdimension"));
        assertEquals(33L, saved.getDynamicObjectCollection("defmembentry").get(0).getLong("defmemberid"));
    }

    @Test
    void templatePreviewFromTheListCoversItsChapters() {
        IFormView list = templateList();
        FormRuntime.treeNodeClick(list, "templatecatalog", "101");
        FormRuntime.selectRows(list, "billlistap", 200L);
        // The seeded chapters have no content file, so the preview is expected to open and to warn
        // that chapter Overview's content is empty.
        FormRuntime.itemClick(list, "toolbarap", "bar_preview");
        IFormView preview = behindLicence();
        assertEquals("fidm_report_preview", preview.getFormShowParameter().getFormId());
        FormRuntime.click(preview, "btnpreview");
        assertTrue(printed("[fidm_templatelist] show fidm_webpreview"));
        assertTrue(printed("章节“Overview”内容为空。"));
    }
}
