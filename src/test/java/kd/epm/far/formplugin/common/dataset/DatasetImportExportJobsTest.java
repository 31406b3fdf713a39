/*
 * Runs the dataset list's import and export buttons end to end. chooseImport picks the dataset
 * kind in far_dataset_import, and runImport fills the batch import start form, clicks btnok, ticks
 * progressbarap once and returns all output lines joined by newlines. The callers search that text
 * for success and failure counts. The export tests select rows in billlistap and read the
 * downloaded text or workbook. Some of them then delete the exported rows from Store, import the
 * download again and check that the rebuilt rows match what was exported.
 */
package kd.epm.far.formplugin.common.dataset;

import static kd.bos.standin.Forms.download;
import static kd.bos.standin.Forms.downloaded;
import static kd.bos.standin.Forms.printed;
import static kd.epm.far.formplugin.common.dataset.DatasetListJobsTest.openList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.ProgressBar;
import kd.bos.standin.FormRuntime;
import kd.bos.standin.Store;

/** Importing datasets from a file made here, and exporting them. */
class DatasetImportExportJobsTest {

    /**
     * JUnit gives each test its own directory; the text overload of runImport writes datasets.txt
     * into it.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void seed() {
        Store.clear();
        Store.seedJson(DatasetListJobsTest.SEED);
        // Reuses id 2, the model CM01 that the import rows name as datasrcnumber, this time with
        // reporttype "1".
        Store.seedJson("{\"bcm_model\": [{\"id\": 2, \"number\": \"CM01\", \"shownumber\": \"CM01\", \"name\": \"Consolidation\", \"reporttype\": \"1\"}]}");
        FormRuntime.reset();
    }

    /** The list's import button, then the kind of dataset (1 single/multi-row, 2 multi-valued) in its dialog. */
    private static void chooseImport(IFormView list, String kind) {
        FormRuntime.itemClick(list, "toolbarap", "btn_import");
        IFormView type = FormRuntime.current();
        // Fails at once if the import button opened some other form, before the kind is set.
        assertEquals("far_dataset_import", type.getFormShowParameter().getFormId());
        FormRuntime.setValue(type, "combofield", kind, -1);
        FormRuntime.invokeOperation(type, "btnok");
    }

    /**
     * Written as UTF-8 so the Chinese type names in the rows, such as 单值数据集, are kept, then handed
     * to the path overload.
     */
    private String runImport(String lines) throws IOException {
        Path file = dir.resolve("datasets.txt");
        Files.writeString(file, lines, StandardCharsets.UTF_8);
        return runImport(file);
    }

    /**
     * Imports in mode new keyed on number from whatever form is current, so it must follow
     * chooseImport. The returned text is every output line joined with newlines, and callers check
     * it with contains.
     */
    private String runImport(Path file) {
        IFormView start = FormRuntime.current();
        FormRuntime.setValue(start, "filepath", file.toString(), -1);
        FormRuntime.setValue(start, "importtype", "new", -1);
        FormRuntime.setValue(start, "keyfields", "number", -1);
        FormRuntime.click(start, "btnok");
        ((ProgressBar) FormRuntime.current().getControl("progressbarap")).tick();
        return String.join("\n", FormRuntime.lines());
    }

    @Test
    void importsSingleAndMultiRowDatasetsFromAFile() throws IOException {
        IFormView list = openList();
        chooseImport(list, "1");
        assertTrue(printed("show fidm_batchimportstart"));
        String out = runImport("dataset.number\tdataset.name\tdataset.type\tdatasrctype\tdatasrcnumber\texpression\tvalue\tdefvalue\tgroupby\torderby\tasc\ttop\tdimnum\tmembernum\textendsmodelnumber\n"
                + "IMP1\tImported one\t单值数据集\t1\tCM01\tENT.E1,ACC.A1\tFMONEY\t0\t\t\t\t\t\t\t\n"
                + "IMP2\tImported rows\t多行数据集\t1\tCM01\tENT.E1\tFMONEY\t\tENT\t\t\t\t\t\t\n"
                + "DS1\tEnabled\t单值数据集\t1\tCM01\tENT.E1\tFMONEY\t0\t\t\t\t\t\t\t\n"
                + "IMP3\tBad source\t单值数据集\t1\tXX\tENT.E1\tFMONEY\t0\t\t\t\t\t\t\t\n");
        assertTrue(out.contains("text success: 2"), out);
        assertTrue(out.contains("text failed: 2"), out);
        DynamicObject imp1 = Store.rows("fidm_dataset").stream().filter(d -> "IMP1".equals(d.getString("number"))).findFirst().get();
        assertEquals("1", imp1.getString("type"));
        assertEquals("1", imp1.getString("currentstyle"));
        DynamicObject single = Store.rows("fidm_dataset_single").stream()
                .filter(s -> s.getLong("dataset.id") == imp1.getLong("id")).findFirst().get();
        assertEquals(2L, single.getLong("datasrcid"));
        assertEquals("ENT.E1,ACC.A1", single.getString("expression"));
        assertTrue(Store.rows("fidm_dataset").stream().anyMatch(d -> "IMP2".equals(d.getString("number")) && "2".equals(d.getString("type"))));
    }

    @Test
    void importsADatasetSourcedFromTheCurrentModel() throws IOException {
        IFormView list = openList();
        chooseImport(list, "1");
        String out = runImport("dataset.number\tdataset.name\tdataset.type\tdatasrctype\tdatasrcnumber\texpression\tvalue\tdefvalue\tgroupby\torderby\tasc\ttop\tdimnum\tmembernum\textendsmodelnumber\n"
                + "IMP9\tCurrent model\t多行数据集\t9\tDM01\tENT.E1\tFMONEY\t\tENT\t\t\t5\t\t\t\n");
        assertTrue(out.contains("text successall: 1"), out);
        DynamicObject imp9 = Store.rows("fidm_dataset").stream().filter(d -> "IMP9".equals(d.getString("number"))).findFirst().get();
        DynamicObject single = Store.rows("fidm_dataset_single").stream()
                .filter(s -> s.getLong("dataset.id") == imp9.getLong("id")).findFirst().get();
        assertEquals(10L, single.getLong("datasrcid"));
    }

    @Test
    void importsAMultiValuedDatasetWhoseRowsUseEnabledSingleDatasets() throws IOException {
        IFormView list = openList();
        chooseImport(list, "2");
        String out = runImport("number\tname\tentryentity\n"
                + "MV1\tMulti\t[{\"formulanumber\": \"R1\", \"formulaname\": \"Row one\", \"formulatype\": \"1\", \"formulatext\": \"DS1\"},"
                + " {\"formulanumber\": \"R2\", \"formulaname\": \"Twice\", \"formulatype\": \"2\", \"formulatext\": \"DS1*2\"}]\n"
                + "MV2\tBad formula\t[{\"formulanumber\": \"R1\", \"formulaname\": \"Bad\", \"formulatype\": \"2\", \"formulatext\": \"XX+1\"}]\n");
        assertTrue(out.contains("text success: 1"), out);
        DynamicObject mv1 = Store.rows("fidm_dataset").stream().filter(d -> "MV1".equals(d.getString("number"))).findFirst().get();
        assertEquals("3", mv1.getString("type"));
        assertEquals(2, Store.rows("fidm_dataset_multivalue").stream().filter(r -> r.getLong("dataset.id") == mv1.getLong("id")).count());
    }

    /**
     * Flattens DS1's name and type, plus its single row's source type, source id, expression,
     * value and defvalue, into one space-separated string so a round trip is compared in one
     * assertion. With SEED this gives "Enabled 1 1 2 Entity.E1,Account.A1 FMONEY 0". orElseThrow
     * makes a missing row fail the test.
     */
    private static String ds1() {
        DynamicObject ds = Store.rows("fidm_dataset").stream().filter(d -> "DS1".equals(d.getString("number"))).findFirst().orElseThrow();
        DynamicObject single = Store.rows("fidm_dataset_single").stream().filter(s -> s.getLong("dataset.id") == ds.getLong("id")).findFirst().orElseThrow();
        return String.join(" ", ds.getString("name"), ds.getString("type"), single.getString("datasrctype"), String.valueOf(single.getLong("datasrcid")),
                single.getString("expression"), single.getString("value"), single.getString("defvalue"));
    }

    @Test
    void exportsTheSelectedDatasetsSourceRowsThatImportBackIntoAnEmptiedModel() throws IOException {
        IFormView list = openList();
        FormRuntime.treeNodeClick(list, "treeview_group", "101");
        FormRuntime.selectRows(list, "billlistap", 200L);
        FormRuntime.itemClick(list, "toolbarap", "btn_export");
        String file = downloaded();
        assertTrue(file.contains("DS1\tEnabled\t单值数据集\t1\tCM01\tEntity.E1,Account.A1\tFMONEY\t0"), file);
        assertEquals(2, file.lines().count(), file);
        String exported = ds1();
        Store.delete("fidm_dataset_single", List.of(300L, 301L, 302L));
        Store.delete("fidm_dataset", List.of(200L, 201L, 202L));
        chooseImport(list, "1");
        String out = runImport(download());
        assertTrue(out.contains("text successall: 1"), out);
        assertEquals(exported, ds1());
    }

    @Test
    void exportWithTheRootFocusedAndNoRowSelectedTakesEveryDatasetOfTheModel() throws IOException {
        IFormView list = openList();
        FormRuntime.itemClick(list, "toolbarap", "btn_export");
        String single = FormRuntime.lines().stream().filter(l -> l.contains("action download: ")).findFirst().orElseThrow();
        try (Workbook book = WorkbookFactory.create(Paths.get(URI.create(single.split("action download: ")[1])).toFile())) {
            List<String> numbers = new ArrayList<>();
            book.getSheetAt(0).forEach(row -> numbers.add(row.getCell(0).getStringCellValue()));
            assertEquals(List.of("DS1", "DS2", "DS3"), numbers.stream().skip(1).sorted().toList());
        }
    }

    @Test
    void exportsASelectedMultiValuedDatasetThatImportsBackIntoAnEmptiedModel() throws IOException {
        Store.seedJson("{\"fidm_dataset\": [{\"id\": 210, \"number\": \"MV1\", \"name\": \"Multi\", \"type\": \"3\", \"status\": \"0\", \"scope\": \"1\", \"discmodel\": 10, \"category\": 101}],"
                + "\"fidm_dataset_multivalue\": [{\"id\": 310, \"dataset\": 210, \"number\": \"R2\", \"name\": \"Twice\", \"formulatype\": \"2\", \"formulatext\": \"DS1*2\", \"desq\": 2},"
                + " {\"id\": 311, \"dataset\": 210, \"number\": \"R1\", \"name\": \"Row one\", \"formulatype\": \"1\", \"formulatext\": \"DS1\", \"single\": 300, \"desq\": 1}]}");
        IFormView list = openList();
        FormRuntime.treeNodeClick(list, "treeview_group", "101");
        FormRuntime.selectRows(list, "billlistap", 210L);
        FormRuntime.itemClick(list, "toolbarap", "btn_export");
        String file = downloaded();
        assertTrue(file.startsWith("number\tname\tentryentity\nMV1\tMulti\t["), file);
        assertTrue(file.indexOf("R1") < file.indexOf("R2"), file);
        Store.delete("fidm_dataset_multivalue", List.of(310L, 311L));
        Store.delete("fidm_dataset", List.of(210L));
        chooseImport(list, "2");
        String out = runImport(download());
        assertTrue(out.contains("text successall: 1"), out);
        // Sorted so the check does not depend on stored row order. Each rebuilt entry must keep
        // its number, name, formula type, formula text and desq.
        assertEquals(List.of("R1 Row one 1 DS1 1", "R2 Twice 2 DS1*2 2"), Store.rows("fidm_dataset_multivalue").stream()
                .map(r -> String.join(" ", r.getString("number"), r.getString("name"), r.getString("formulatype"), r.getString("formulatext"),
                        r.getString("desq"))).sorted().toList());
    }

    @Test
    void exportAsksFirstWhenAReportSliceIsSelected() {
        Store.seedJson("{\"fidm_dataset_single\": [{\"id\": 305, \"dataset\": 201, \"datasrctype\": \"8\", \"datasrcid\": 2}]}");
        IFormView list = openList();
        FormRuntime.treeNodeClick(list, "treeview_group", "101");
        FormRuntime.selectRows(list, "billlistap", 201L);
        FormRuntime.itemClick(list, "toolbarap", "btn_export");
        assertTrue(printed("confirm: 报表切片和按表取数数据集暂无法导出。"));
    }
}
