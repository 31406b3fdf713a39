/*
 * Drives the disclosure report forms end to end against the in-memory Store: each test reseeds the
 * same data, opens a form by id with key/value parameters, fires clicks, value changes and custom
 * events through FormRuntime, then checks the rows left in the Store and the lines the runtime
 * printed. Child forms such as pickers, the generate dialog and the flow confirm dialog are
 * fetched with behindLicence right after the action that shows them. Downloads are found from the
 * last printed download line and read back as docx, PDF or zip bytes. Inside a test the steps must
 * run in order, since later ones read rows written by earlier ones.
 */
package kd.epm.far.formplugin.disclosure.report;

import static kd.bos.standin.Forms.behindLicence;
import static kd.bos.standin.Forms.open;
import static kd.bos.standin.Forms.printed;
import static kd.bos.standin.Forms.reseed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.BillList;
import kd.bos.standin.FormRuntime;
import kd.bos.standin.Store;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;

/** Reports listed, generated, edited, viewed and run through their flow, begun behind the licence check. */
class ReportJobsTest {

    /** Model 10 on consolidation model 2 (entity dimension 30), template 200 of two chapters, report 500 of two chapters, committed report 501. */
    private static final String SEED = "{"
            + "\"bos_user\": [{\"id\": 1, \"number\": \"admin\", \"name\": \"Administrator\"}],"
            + "\"bcm_model\": [{\"id\": 2, \"number\": \"CM01\", \"shownumber\": \"CM01\", \"name\": \"Consolidation\"}],"
            + "\"fidm_model\": [{\"id\": 10, \"number\": \"DM01\", \"name\": \"Disclosure\", \"apptype\": \"1\", \"status\": \"1\","
            + " \"modeltype\": \"1\", \"model\": 2}],"
            + "\"bcm_dimension\": [{\"id\": 30, \"model\": 2, \"number\": \"Entity\", \"name\": \"Org\", \"shortnumber\": \"E\","
            + " \"membermodel\": \"bcm_entitymembertree\", \"dseq\": 1}],"
            + "\"bcm_entitymembertree\": ["
            + " {\"id\": 31, \"model\": 2, \"dimension\": 30, \"number\": \"E\", \"name\": \"Group\", \"longnumber\": \"E\", \"level\": 1,"
            + " \"dseq\": 1, \"isleaf\": false, \"status\": \"C\"},"
            + " {\"id\": 33, \"model\": 2, \"dimension\": 30, \"number\": \"E01\", \"name\": \"Org 1\", \"parent\": 31, \"longnumber\": \"E!E01\","
            + " \"level\": 2, \"dseq\": 1, \"isleaf\": true, \"status\": \"C\"},"
            + " {\"id\": 34, \"model\": 2, \"dimension\": 30, \"number\": \"E02\", \"name\": \"Org 2\", \"parent\": 31, \"longnumber\": \"E!E02\","
            + " \"level\": 2, \"dseq\": 2, \"isleaf\": true, \"status\": \"C\"}],"
            + "\"fidm_tmplcatalog\": [{\"id\": 100, \"model\": 10, \"number\": \"root\", \"name\": \"Templates\", \"parent\": 0,"
            + " \"catalogtype\": \"1\", \"sequence\": 1},"
            + " {\"id\": 101, \"model\": 10, \"number\": \"A\", \"name\": \"Annual\", \"parent\": 100, \"catalogtype\": \"1\", \"sequence\": 1}],"
            + "\"fidm_template\": [{\"id\": 200, \"model\": 10, \"templatecatalog\": 101, \"number\": \"T1\", \"name\": \"Annual report\","
            + " \"status\": \"1\", \"savewordtype\": \"1\","
            + " \"parammembentry\": [{\"id\": 210, \"seq\": 1, \"paramdimension\": 30, \"paramdimtype\": \"bcm_dimension\"}],"
            + " \"reportnamedefined\": [{\"id\": 220, \"seq\": 1, \"fieldname\": \"tna\", \"breakcombo\": \"_\", \"desq\": 0},"
            + " {\"id\": 221, \"seq\": 2, \"fieldname\": \"dim/bcm_entitymembertree/entity_f7\", \"valuetype\": \"name\", \"desq\": 1}]}],"
            + "\"fidm_chapter\": [{\"id\": 300, \"model\": 10, \"template\": 200, \"number\": \"CH1\", \"name\": \"Overview\","
            + " \"sequence\": 1, \"commitstatus\": \"0\", \"savewordtype\": \"1\"},"
            + " {\"id\": 301, \"model\": 10, \"template\": 200, \"number\": \"CH2\", \"name\": \"Results\", \"sequence\": 2,"
            + " \"commitstatus\": \"0\", \"savewordtype\": \"1\"},"
            + " {\"id\": 510, \"model\": 10, \"report\": 500, \"number\": \"CH1\", \"name\": \"Overview\", \"sequence\": 1, \"commitstatus\": \"0\"},"
            + " {\"id\": 511, \"model\": 10, \"report\": 500, \"number\": \"CH2\", \"name\": \"Results\", \"sequence\": 2, \"commitstatus\": \"0\"},"
            + " {\"id\": 512, \"model\": 10, \"report\": 501, \"number\": \"CH1\", \"name\": \"Overview\", \"sequence\": 1, \"commitstatus\": \"1\"}],"
            + "\"fidm_report\": [{\"id\": 500, \"model\": 10, \"template\": 200, \"name\": \"Annual report_Org 1\", \"status\": \"0\","
            + " \"isarchived\": \"0\", \"isedit\": \"0\", \"ispreview\": false, \"bcmentity\": 33, \"creator\": 1},"
            + " {\"id\": 501, \"model\": 10, \"template\": 200, \"name\": \"Annual report_Org 2\", \"status\": \"1\","
            + " \"isarchived\": \"0\", \"isedit\": \"0\", \"ispreview\": false, \"bcmentity\": 34, \"creator\": 1}],"
            + "\"bcm_cubedata\": [{\"id\": 1, \"model\": 2, \"entity\": \"E01\", \"fmoney\": 120},"
            + " {\"id\": 2, \"model\": 2, \"entity\": \"E02\", \"fmoney\": 5678}],"
            + "\"fidm_dataset\": [{\"id\": 600, \"number\": \"DS1\", \"name\": \"Revenue\", \"type\": \"1\", \"status\": \"1\","
            + " \"scope\": \"1\", \"discmodel\": 10}],"
            + "\"fidm_dataset_single\": [{\"id\": 601, \"dataset\": 600, \"datasrctype\": \"1\", \"datasrcid\": 2,"
            + " \"expression\": \"E.$Cur\", \"value\": \"FMONEY\"}]"
            + "}";

    @BeforeEach
    void seed() {
        // Reseeding before every test means no test sees rows or files that another test changed;
        // the chapter files below are attached afresh each time.
        reseed(SEED);
        // Report chapter 510 gets a page whose html holds "Revenue rose.", which the editor, the
        // viewer and the Word and PDF downloads all expect to show.
        DynamicObject chapter = Store.find("fidm_chapter", 510L);
        chapter.set("url", DisclosureFileHelper.saveFile("ch.json",
                "{\"pageConfig\":{\"html\":\"<p>Revenue rose.</p>\"}}".getBytes(StandardCharsets.UTF_8)));
        Store.save(chapter);
        // Template chapter 300 gets two items, it1 of type 14 and it2 of type 2, both bound to
        // dataset 600; generation copies this chapter, and the generate test expects exactly one
        // data value in the copy.
        DynamicObject template = Store.find("fidm_chapter", 300L);
        template.set("url", DisclosureFileHelper.saveFile("t.json", ("{\"items\":[{\"itemId\":\"it1\",\"type\":\"14\",\"dataset\":{\"id\":\"600\"}},"
                + "{\"itemId\":\"it2\",\"type\":\"2\",\"dataset\":{\"id\":\"600\"}}]}").getBytes(StandardCharsets.UTF_8)));
        Store.save(template);
    }

    private static IFormView reportList() {
        // The list is always opened on disclosure model 10, passed as JSON through formInputParam.
        return open("fidm_myreportlist", "formInputParam", "{\"dmModelId\":10}");
    }

    private static List<Long> listed(IFormView list) {
        // Ids are sorted so the assertions do not depend on the order the list shows its rows.
        return ((BillList) list.getControl("billlistap")).getRows().stream().map(r -> r.getLong("id")).sorted()
                .collect(Collectors.toList());
    }

    private static String lastDownload() {
        // Only the last download line is kept, so a test that downloads several times reads its
        // newest file; with no download line printed, get fails with an index error.
        List<String> lines = FormRuntime.lines().stream().filter(l -> l.contains("action download: ")).collect(Collectors.toList());
        String line = lines.get(lines.size() - 1);
        // The offset 17 is the length of "action download: ", so the rest of the line is the file
        // url passed to DisclosureFileHelper.getFileBytes.
        return line.substring(line.indexOf("action download: ") + 17);
    }

    private static String wordText(byte[] docx) throws IOException {
        // try-with-resources closes the extractor and so the document it wraps.
        try (XWPFWordExtractor extractor = new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(docx)))) {
            return extractor.getText();
        }
    }

    private static List<DynamicObject> reportsNamed(String name) {
        // Names are matched exactly, which lets tests count duplicates of one name.
        return Store.rows("fidm_report").stream().filter(r -> name.equals(r.getString("name"))).collect(Collectors.toList());
    }

    @Test
    void listShowsTemplateTreeStatusCountsAndDeletes() {
        IFormView list = reportList();
        // The template name is printed by the template tree, and both seeded reports sit under
        // template 200.
        assertTrue(printed("Annual report"));
        assertEquals(List.of(500L, 501L), listed(list));
        // The counts use full-width parentheses: report 500 has status "0" and report 501 status
        // "1", so each label shows one.
        assertTrue(printed("text lab_uncommit: （1）"));
        assertTrue(printed("text lab_commited: （1）"));

        // Unchecking box_all with no other status box checked leaves nothing listed; checking
        // box_commited then shows only 501, the report with status "1".
        FormRuntime.setValue(list, "box_all", false, -1);
        assertEquals(List.of(), listed(list));
        FormRuntime.setValue(list, "box_commited", true, -1);
        assertEquals(List.of(501L), listed(list));

        // Clicking template node 200 shows both reports again before the entity filter is applied.
        FormRuntime.treeNodeClick(list, "treeview", "200");
        assertEquals(List.of(500L, 501L), listed(list));
        FormRuntime.click(list, "entity_f7");
        IFormView picker = behindLicence();
        // Picking member 33 narrows the list to report 500, whose bcmentity is 33; report 501 is
        // on member 34.
        FormRuntime.treeNodeClick(picker, "membertreeap", "33");
        FormRuntime.click(picker, "addoneb");
        FormRuntime.click(picker, "btnok");
        assertEquals(List.of(500L), listed(list));
        FormRuntime.selectRows(list, "billlistap", 500L);
        FormRuntime.itemClick(list, "toolbarap", "delete");
        // Deleting needs the Yes answer, and the report's chapter 510 is removed along with report
        // 500.
        FormRuntime.confirm(list, MessageBoxResult.Yes);
        assertNull(Store.find("fidm_report", 500L));
        assertNull(Store.find("fidm_chapter", 510L));
        assertTrue(printed("成功删除1条数据。"));
    }

    @Test
    void generateOneReportWithTheTypedName() {
        IFormView list = reportList();
        FormRuntime.treeNodeClick(list, "treeview", "200");
        FormRuntime.itemClick(list, "toolbarap", "generatereport");
        IFormView generate = behindLicence();
        assertEquals("fidm_report_generate", generate.getFormShowParameter().getFormId());
        // Entity 34 is E02, whose cube row holds fmoney 5678, the source of the value checked
        // below.
        FormRuntime.setValue(generate, "entity_f7", 34L, -1);
        FormRuntime.setValue(generate, "reportname", "Half-year", -1);
        FormRuntime.setValue(generate, "range", "14", -1);
        FormRuntime.setValue(generate, "unit", "1", -1);
        // With unit "1" and scale 2 the test expects 5678 to be stored as 5.68: 5678 / 1000 =
        // 5.678, rounded to two places.
        FormRuntime.setValue(generate, "isscale", true, -1);
        FormRuntime.setValue(generate, "scale", 2, -1);
        FormRuntime.click(generate, "btn_generate");
        assertTrue(printed("生成成功。"));
        DynamicObject report = reportsNamed("Half-year").get(0);
        assertEquals(34L, report.getDynamicObject("bcmentity").getLong("id"));
        assertEquals("0", report.getString("status"));
        // The new report's chapters are copied from template 200's two chapters and sorted by
        // sequence, so index 0 is the copy of chapter 300 that carries the dataset items.
        List<DynamicObject> chapters = Store.rows("fidm_chapter").stream().filter(c -> report.getLong("id") == c.getLong("report"))
                .sorted(Comparator.comparing(c -> c.getInt("sequence"))).collect(Collectors.toList());
        assertEquals(2, chapters.size());
        String content = new String(DisclosureFileHelper.getFileBytes(chapters.get(0).getString("url"), false), StandardCharsets.UTF_8);
        // indexOf equal to lastIndexOf means the copied chapter holds exactly one "data" key; the
        // content is the failure message.
        assertTrue(content.contains("\"data\":5.68") && content.indexOf("\"data\"") == content.lastIndexOf("\"data\""), content);
    }

    @Test
    void batchGeneratesOneReportPerEntityNamedByTheRule() {
        // Both seeded reports are removed first, so the rule-built names cannot already exist.
        Store.delete("fidm_report", List.of(500L, 501L));
        IFormView list = reportList();
        FormRuntime.treeNodeClick(list, "treeview", "200");
        FormRuntime.itemClick(list, "toolbarap", "batchgeneratereport");
        IFormView generate = behindLicence();
        FormRuntime.click(generate, "entity_f7");
        IFormView picker = behindLicence();
        // Two members are added one at a time, each with addoneb, before confirming the picker.
        FormRuntime.treeNodeClick(picker, "membertreeap", "33");
        FormRuntime.click(picker, "addoneb");
        FormRuntime.treeNodeClick(picker, "membertreeap", "34");
        FormRuntime.click(picker, "addoneb");
        FormRuntime.click(picker, "btnok");
        FormRuntime.click(generate, "btn_generate");
        assertTrue(printed("生成成功。"));
        // The naming rule of template 200 joins the template name, "_" and the entity name, giving
        // one report per picked member, for example "Annual report_Org 1" for member 33.
        assertEquals(1, reportsNamed("Annual report_Org 1").size());
        assertEquals(1, reportsNamed("Annual report_Org 2").size());
    }

    @Test
    void checkedEditBoxGeneratesAnEditableReport() {
        IFormView list = reportList();
        FormRuntime.treeNodeClick(list, "treeview", "200");
        FormRuntime.itemClick(list, "toolbarap", "generatereport");
        IFormView generate = behindLicence();
        FormRuntime.setValue(generate, "entity_f7", 34L, -1);
        FormRuntime.setValue(generate, "reportname", "Editable", -1);
        FormRuntime.setValue(generate, "isedit", true, -1);
        FormRuntime.click(generate, "btn_generate");
        assertEquals("0", reportsNamed("Editable").get(0).getString("isedit"));
    }

    @Test
    void generatingWithoutATemplateChosenIsRefused() {
        IFormView list = reportList();
        // Node 101 is the "Annual" catalog rather than a template, so generation is refused and no
        // generate form is shown.
        FormRuntime.treeNodeClick(list, "treeview", "101");
        FormRuntime.itemClick(list, "toolbarap", "generatereport");
        assertTrue(printed("请选择一个模板。"));
        assertTrue(FormRuntime.lines().stream().noneMatch(l -> l.contains("show fidm_report_generate")));
    }

    @Test
    void typedNameMustBeNew() {
        IFormView list = reportList();
        FormRuntime.treeNodeClick(list, "treeview", "200");
        FormRuntime.itemClick(list, "toolbarap", "generatereport");
        IFormView generate = behindLicence();
        FormRuntime.setValue(generate, "entity_f7", 33L, -1);
        // This name already belongs to report 500, so the refusal leaves the count at one.
        FormRuntime.setValue(generate, "reportname", "Annual report_Org 1", -1);
        FormRuntime.click(generate, "btn_generate");
        assertTrue(printed("报告名称“Annual report_Org 1”已存在。"));
        assertEquals(1, reportsNamed("Annual report_Org 1").size());
    }

    private static IFormView editor() {
        // Report 500 is opened, so the editor starts on chapter 510 with its seeded page.
        return open("fidm_webreportedit", "KEY_MODEL_ID", 10L, "reportId", 500L);
    }

    @Test
    void chapterIsSavedFinalizedAndSetBackToDraft() {
        IFormView edit = editor();
        assertTrue(printed("Revenue rose."));
        // EVENT_SAVE carries the page JSON the client sends; saving rewrites the file behind
        // chapter 510's url, which is read back below.
        FormRuntime.customEvent(edit, "customcontrolap", "EVENT_SAVE", "{\"pageConfig\":{\"html\":\"<p>Profit fell.</p>\"}}");
        assertTrue(printed("保存成功。"));
        String url = Store.find("fidm_chapter", 510L).getString("url");
        assertTrue(new String(DisclosureFileHelper.getFileBytes(url, false), StandardCharsets.UTF_8).contains("Profit fell."));

        // Finalizing sets commitstatus to "1"; a later save is refused while it stays "1", and
        // setting back to draft resets it to "0".
        FormRuntime.itemClick(edit, "toolbarap", "btn_finalize");
        assertTrue(printed("定稿成功。"));
        assertEquals("1", Store.find("fidm_chapter", 510L).getString("commitstatus"));
        FormRuntime.customEvent(edit, "customcontrolap", "EVENT_SAVE", "{\"pageConfig\":{\"html\":\"<p>Late.</p>\"}}");
        assertTrue(printed("章节已定稿，不能保存。"));
        FormRuntime.itemClick(edit, "toolbarap", "btn_draft");
        assertTrue(printed("改为草稿。"));
        assertEquals("0", Store.find("fidm_chapter", 510L).getString("commitstatus"));
    }

    @Test
    void componentsAreRecalculatedAndChapterDownloads() throws IOException {
        IFormView edit = editor();
        // Resetting needs the Yes answer; the editor then prints DATA_MODULEDATARESET for the
        // client, and the client's reply is fed back as EVENT_MODULEDATARESET.
        FormRuntime.itemClick(edit, "toolbarap", "btn_reset");
        FormRuntime.confirm(edit, MessageBoxResult.Yes);
        assertTrue(printed("DATA_MODULEDATARESET"));
        // Item it1 is bound to dataset 600 and item "gone" points at module 901, which is not in
        // the seed.
        FormRuntime.customEvent(edit, "customcontrolap", "EVENT_MODULEDATARESET",
                "{\"pageConfig\":{\"html\":\"<p><span id='it1'></span></p>\"},\"items\":[{\"itemId\":\"it1\",\"dataset\":{\"id\":\"600\"}},"
                        + "{\"itemId\":\"gone\",\"moduleId\":\"901\"}]}");
        String refresh = FormRuntime.lines().stream().filter(l -> l.contains("DATA_MODULE_REFRESH")).findFirst().get();
        // Report 500 is on member 33, entity E01, whose cube row holds fmoney 120, so the refresh
        // for it1 carries data 120; no line mentions "gone".
        assertTrue(refresh.contains("\"itemId\":\"it1\"") && refresh.contains("\"success\":true") && refresh.contains("\"data\":120"), refresh);
        assertTrue(FormRuntime.lines().stream().noneMatch(l -> l.contains("\"itemId\":\"gone\"")));

        FormRuntime.itemClick(edit, "toolbarap", "btn_downloadword");
        // The Word download of the open chapter still holds the seeded text.
        assertTrue(wordText(DisclosureFileHelper.getFileBytes(lastDownload(), false)).contains("Revenue rose."));
        FormRuntime.itemClick(edit, "toolbarap", "btn_chapter_info");
        assertTrue(printed("show fidm_chapter"));
    }

    private static void flow(IFormView view, String button) {
        // Each flow button opens a confirm dialog; the button key is typed as its remark before
        // confirming, for a report view or a list with rows selected.
        FormRuntime.itemClick(view, "toolbarap", button);
        IFormView confirm = behindLicence();
        FormRuntime.setValue(confirm, "textareafield", button, -1);
        FormRuntime.click(confirm, "btnok");
    }

    @Test
    void reportRunsThroughItsFlowWithHistory() {
        IFormView view = open("fidm_webreportview", "KEY_MODEL_ID", 10L, "reportId", 500L);
        assertTrue(printed("Revenue rose."));
        // Each row is a button, the expected status and the expected isarchived value after it;
        // for example btn_back moves status "1" to "3", and btn_archiver keeps status "2" but sets
        // isarchived to "1".
        String[][] steps = {{"btn_submit", "1", "0"}, {"btn_back", "3", "0"}, {"btn_submit", "1", "0"}, {"btn_audit", "2", "0"},
            {"btn_unaudit", "1", "0"}, {"btn_audit", "2", "0"}, {"btn_archiver", "2", "1"}, {"btn_cancelarchiver", "2", "0"}};
        for (String[] step : steps) {
            flow(view, step[0]);
            DynamicObject report = Store.find("fidm_report", 500L);
            assertEquals(step[1], report.getString("status"), step[0]);
            assertEquals(step[2], report.getString("isarchived"), step[0]);
        }
        assertTrue(printed("流程操作成功。"));
        // Each of the eight steps writes one change log row.
        assertEquals(8, Store.rows("fidm_fieldchangelog").size());

        IFormView list = reportList();
        // Clicking the status link on report 500 opens its history list.
        FormRuntime.hyperLinkClick(list, "billlistap", 500L, "status");
        IFormView history = behindLicence();
        // Six rows match the six steps that changed status; the two archive steps change only
        // isarchived.
        assertEquals(6, ((BillList) history.getControl("billlistap")).getRows().size());
    }

    @Test
    void viewOfADeletedReportSaysSo() {
        // Report 999 is not in the seed.
        open("fidm_webreportview", "KEY_MODEL_ID", 10L, "reportId", 999L);
        assertTrue(printed("报告无权限或已删除。"));
    }

    @Test
    void flowStepNotAllowedIsReported() {
        IFormView list = reportList();
        // Report 500 has status "0" and report 501 status "1", so auditing both moves only 501 to
        // "2" and names 500 in the refusal.
        FormRuntime.selectRows(list, "billlistap", 500L, 501L);
        flow(list, "btn_audit");
        assertEquals("0", Store.find("fidm_report", 500L).getString("status"));
        assertEquals("2", Store.find("fidm_report", 501L).getString("status"));
        assertTrue(printed("操作成功1条") && printed("报告“Annual report_Org 1”当前为未提交，不能审核。"));
    }

    @Test
    void baseInfoIsSaved() {
        IFormView base = open("fidm_report_baseinfo", "modelId", 10L, "reportId", 500L);
        // The template name is read through the report's template 200.
        assertEquals("Annual report", base.getModel().getValue("report_templatename"));
        FormRuntime.setValue(base, "report_name", "Renamed", -1);
        FormRuntime.click(base, "btnok");
        assertEquals("Renamed", Store.find("fidm_report", 500L).getString("name"));
    }

    @Test
    void previewDownloadsAndMiddlePageBuildsTheUrl() {
        String url = DisclosureFileHelper.saveFile("p.json", "{\"title\":\"Preview\"}".getBytes(StandardCharsets.UTF_8));
        // The preview reads the JSON file at previewUrl and prints its content; the download then
        // hands back that same url.
        IFormView preview = open("fidm_webpreview", "previewResult", "{\"previewUrl\":\"" + url + "\",\"tempFile\":false}");
        assertTrue(printed("\"title\":\"Preview\""));
        FormRuntime.click(preview, "btndownload");
        assertEquals(url, lastDownload());

        // Parameters are key/value pairs: middlePagefields is "reportId" and reportId is "500",
        // and both are put into the printed url.
        open("fidm_wpspluginmiddle", "documentFormType", "2", "documentFormId", "fidm_wpspluginreportedit",
                "middlePagefields", "reportId", "reportId", "500");
        assertTrue(printed("/ierp/index.html?formId=fidm_wpspluginreportedit&reportId=500"));
    }

    @Test
    void listDownloadsAZipAndViewDownloadsAWordFile() throws IOException {
        IFormView list = reportList();
        FormRuntime.selectRows(list, "billlistap", 500L, 501L);
        FormRuntime.itemClick(list, "toolbarap", "btn_downloadword");
        List<String> names = new ArrayList<>();
        // Each entry name is collected; they are sorted before comparing because the zip's entry
        // order is not asserted.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(DisclosureFileHelper.getFileBytes(lastDownload(), false)))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        // One docx per selected report, named by the report name.
        assertEquals(List.of("Annual report_Org 1.docx", "Annual report_Org 2.docx"), names.stream().sorted().collect(Collectors.toList()));

        IFormView view = open("fidm_webreportview", "KEY_MODEL_ID", 10L, "reportId", 500L);
        FormRuntime.itemClick(view, "toolbarap", "btn_downloadword");
        String text = wordText(DisclosureFileHelper.getFileBytes(lastDownload(), false));
        // The viewer's Word file holds the report name, the chapter name and the chapter text.
        assertTrue(text.contains("Annual report_Org 1") && text.contains("Overview") && text.contains("Revenue rose."));
        DynamicObject chapter = Store.find("fidm_chapter", 510L);
        // A chapter name in Chinese characters is saved before the PDF download to check that such
        // text survives into the PDF's extracted text.
        chapter.set("name", "董事会报告");
        Store.save(chapter);
        FormRuntime.itemClick(view, "toolbarap", "btn_downloadpdf");
        try (PDDocument pdf = Loader.loadPDF(DisclosureFileHelper.getFileBytes(lastDownload(), false))) {
            assertTrue(new PDFTextStripper().getText(pdf).contains("董事会报告"));
        }
    }

    @Test
    void pdfDownloadWritesAParagraphHoldingATab() throws IOException {
        DynamicObject chapter = Store.find("fidm_chapter", 510L);
        // In the Java source "\\t" puts a JSON tab escape into the page, so the html holds a real
        // tab between the two words.
        chapter.set("url", DisclosureFileHelper.saveFile("ch.json",
                "{\"pageConfig\":{\"html\":\"<p>Revenue\\trose.</p>\"}}".getBytes(StandardCharsets.UTF_8)));
        Store.save(chapter);
        IFormView view = open("fidm_webreportview", "KEY_MODEL_ID", 10L, "reportId", 500L);
        FormRuntime.itemClick(view, "toolbarap", "btn_downloadpdf");
        try (PDDocument pdf = Loader.loadPDF(DisclosureFileHelper.getFileBytes(lastDownload(), false))) {
            // The tab is expected to come out of the PDF text as a single space.
            assertTrue(new PDFTextStripper().getText(pdf).contains("Revenue rose."));
        }
    }

    @Test
    void wpsClientPagesEditResetAndOpenTheMergedReport() throws IOException {
        IFormView edit = open("fidm_wpspluginreportedit", "KEY_MODEL_ID", 10L, "reportId", 500L);
        // The WPS edit page reports word type "2" to its client.
        assertTrue(printed("\"wordType\":\"2\""));
        FormRuntime.customEvent(edit, "customcontrolap", "EVENT_SAVE", "{\"pageConfig\":{\"html\":\"<p>Wps text.</p>\"}}");
        assertTrue(printed("保存成功。"));
        // A one-paragraph docx is built in memory and saved, standing for the file the client
        // uploads.
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        try (XWPFDocument doc = new XWPFDocument()) {
            doc.createParagraph().createRun().setText("Client text.");
            doc.write(docx);
        }
        String source = DisclosureFileHelper.saveFile("up.docx", docx.toByteArray());
        // saveUploadUrl points the reset event at the uploaded file, which then replaces chapter
        // 510's content.
        FormRuntime.customEvent(edit, "customcontrolap", "EVENT_MODULEDATARESET",
                "{\"pageConfig\":{\"saveUploadUrl\":\"" + source + "\"},\"items\":[]}");
        assertTrue(printed("DATA_MODULE_REFRESH"));
        String url = Store.find("fidm_chapter", 510L).getString("url");
        // The extractor ends each paragraph with a newline, so the single paragraph reads back as
        // "Client text.\n".
        assertEquals("Client text.\n", wordText(DisclosureFileHelper.getFileBytes(url, false)));

        // Opening the WPS view merges the chapters into one file stored in the report's docurl and
        // prints DATA_OPENDOC.
        open("fidm_wpspluginreportview", "KEY_MODEL_ID", 10L, "reportId", 500L);
        assertTrue(printed("DATA_OPENDOC"));
        String merged = wordText(DisclosureFileHelper.getFileBytes(Store.find("fidm_report", 500L).getString("docurl"), false));
        // The merged file holds the uploaded text and "Results", the name of the second chapter,
        // 511.
        assertTrue(merged.contains("Client text.") && merged.contains("Results"), merged);
    }

    @Test
    void reportListIsRefusedByTheLicenceCheck() {
        // Opened with no parameters and not through behindLicence, the list is cancelled, so open
        // returns null and prints the cancel line.
        assertNull(FormRuntime.open("fidm_myreportlist", new HashMap<>()));
        assertTrue(printed("[fidm_myreportlist] cancel: "));
    }
}
