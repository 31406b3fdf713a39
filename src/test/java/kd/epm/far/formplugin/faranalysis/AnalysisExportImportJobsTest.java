/*
 * Exports a board to a file and imports that file as a new board. exportBoard saves one component
 * through the shared designer, exports template 200 from the board list and reads the download url
 * back out of the printed lines. The import test passes that url to the import dialog's upload
 * listeners, names the new board B09, and checks its chapter, its datasets and the import log. The
 * extra seed gives the board its own datasets, one of which shares its number with a model-wide
 * dataset, so the import has something to log. A second test checks that the dialog refuses to
 * import before any file is uploaded.
 */
package kd.epm.far.formplugin.faranalysis;

import static kd.bos.standin.Forms.open;
import static kd.bos.standin.Forms.printed;
import static kd.bos.standin.Forms.reseed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.standin.FormRuntime;
import kd.bos.standin.Store;

/** A board exported to a file and imported from it, with its import log. */
class AnalysisExportImportJobsTest {

    /** The board's own datasets: DS03, and DS01 whose number a model-wide dataset already has. */
    private static final String BOARD_DATASETS = "{"
            + "\"fidm_chapter\": [{\"id\": 300, \"model\": 10, \"template\": 200, \"number\": \"DefaultChapter\","
            + " \"name\": \"DefaultChapter\"}],"
            + "\"fidm_dataset\": [{\"id\": 420, \"number\": \"DS01\", \"name\": \"Same number\", \"type\": \"2\","
            + " \"discmodel\": 10, \"chapterid\": 300, \"scope\": \"2\"},"
            + " {\"id\": 430, \"number\": \"DS03\", \"name\": \"Board only\", \"type\": \"2\", \"discmodel\": 10,"
            + " \"chapterid\": 300, \"scope\": \"2\"}],"
            + "\"fidm_dataset_single\": [{\"id\": 421, \"dataset\": 420, \"datasrctype\": \"1\", \"datasrcid\": 2,"
            + " \"expression\": \"E.$All\", \"value\": \"FMONEY\"},"
            + " {\"id\": 431, \"dataset\": 430, \"datasrctype\": \"1\", \"datasrcid\": 2, \"expression\": \"A.$All\", \"value\": \"FMONEY\"}]"
            + "}";

    @BeforeEach
    void seed() {
        // Seeds are layered in order: the board seed, then the component data with model-wide
        // dataset 400, then chapter 300 with its board-only datasets.
        reseed(AnalysisBoardJobsTest.SEED, AnalysisComponentDataTest.DATA, BOARD_DATASETS);
    }

    /** Saves one component on the board, then exports the board from the list; returns the file's url. */
    private static String exportBoard() {
        // Saving first puts component 9001 with dataset 400 on the board, so the export carries
        // three entries.
        IFormView designer = AnalysisDesignJobsTest.openDesigner();
        FormRuntime.customEvent(designer, "customcontrolap", "EVENT_SAVE", "{\"itemList\": [{\"id\": \"9001\", \"number\": \"9001\","
                + " \"name\": \"Sales\", \"type\": \"analysis_bar_chart_bar_chart\", \"dataset\": {\"id\": \"400\", \"request\": {}}}],"
                + " \"queryConfig\": {\"id\": \"9002\", \"type\": \"analysis_query\", \"dimList\": []},"
                + " \"pageConfig\": {\"id\": \"9003\", \"type\": \"analysis_page\"}}");
        IFormView list = open("far_analysis_list", AnalysisBoardJobsTest.modelParams());
        // 200 is the board's template id, as opened by the designer.
        FormRuntime.selectRows(list, "billlistap", 200L);
        FormRuntime.itemClick(list, "toolbarap", "bar_export");
        assertTrue(printed("分析看板 “B01” 导出成功。"));
        // Scanning from the last printed line backwards finds the newest download link, so a link
        // printed earlier in the run is skipped.
        List<String> lines = FormRuntime.lines();
        for (int i = lines.size() - 1; i >= 0; i--) {
            int at = lines.get(i).indexOf("http://");
            if (lines.get(i).contains("download") && at >= 0) {
                return lines.get(i).substring(at).trim();
            }
        }
        // Reached only when no printed line holds both "download" and an http url.
        throw new AssertionError("no download printed");
    }

    @Test
    void exportedBoardIsImportedAsANewBoardWithItsLog() {
        String url = exportBoard();
        Map<String, Object> params = new HashMap<>();
        params.put("dmmodelid", 10L);
        // templateCatalogId 100 tells the import which template catalog the new board goes into.
        params.put("templateCatalogId", 100L);
        IFormView dialog = open("far_analysisdesignimport", params);
        Map<String, Object> file = new HashMap<>();
        file.put("url", url);
        file.put("type", "json");
        AttachmentPanel panel = dialog.getControl("attachmentpanelap");
        // Each upload listener is called directly with a file map holding the url and the json
        // type, the same way an upload from the client would reach them.
        panel.getUploadListeners().forEach(l -> l.afterUpload(new UploadEvent(panel, new Object[]{file}, null)));
        FormRuntime.setValue(dialog, "number", "B09", 0);
        FormRuntime.setValue(dialog, "name", "Imported", 0);
        FormRuntime.click(dialog, "btnok");
        // The new board is found by the number typed into the dialog.
        DynamicObject board = Store.rows("fidm_template").stream().filter(t -> "B09".equals(t.getString("number"))).findFirst().get();
        DynamicObject chapter = Store.rows("fidm_chapter").stream().filter(c -> c.getLong("template.id") == board.getLong("id"))
                .findFirst().get();
        // Three entries: the saved item plus the query and page objects.
        assertEquals(3, chapter.getDynamicObjectCollection("entryentity").size());
        // DS03 exists only on the exported board, so it is created again under the new board's
        // chapter.
        assertTrue(Store.rows("fidm_dataset").stream()
                .anyMatch(d -> "DS03".equals(d.getString("number")) && d.getLong("chapterid") == chapter.getLong("id")));
        // DS01's number is already taken by a model-wide dataset, so the first log row names DS01
        // and the new board's number.
        DynamicObject log = Store.rows("far_analysis_importlog").get(0);
        assertEquals("DS01", log.getString("objectnumber"));
        assertEquals("B09", log.getString("templatenumber"));
        assertTrue(log.getString("result").contains("DS01"));

        Map<String, Object> logParams = new HashMap<>();
        logParams.put("modelId", 10L);
        // Opening the log list for model 10 only checks that it opens without an error.
        open("far_analysisimportloglist", logParams);
    }

    @Test
    void importWithoutAFileIsRefused() {
        Map<String, Object> params = new HashMap<>();
        params.put("dmmodelid", 10L);
        IFormView dialog = open("far_analysisdesignimport", params);
        FormRuntime.setValue(dialog, "number", "B09", 0);
        FormRuntime.setValue(dialog, "name", "Imported", 0);
        // No file has been uploaded, so OK prints the upload-first message.
        FormRuntime.click(dialog, "btnok");
        assertTrue(printed("请先上传导入数据。"));
    }
}
