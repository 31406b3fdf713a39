package kd.bos.standin;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.form.IFormView;

/** Helpers the job tests share: a fresh store, forms opened behind the licence check, the printed lines. */
public final class Forms {

    private Forms() {
    }

    /** Empties the store, loads the seeds in turn and resets the form runtime. */
    public static void reseed(String... seeds) {
        Store.clear();
        for (String seed : seeds) {
            Store.seedJson(seed);
        }
        FormRuntime.reset();
    }

    /** Opens a form behind the licence check, as the runtime does after preOpenForm. */
    public static IFormView open(String formId, Map<String, Object> params) {
        return FormRuntime.start(FormRuntime.create(FormRuntime.parameter(formId, params)));
    }

    public static IFormView open(String formId, Object... keyValues) {
        return open(formId, params(keyValues));
    }

    public static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    /** The form the licence check refused to open, opened behind it with the same show parameter. */
    public static IFormView behindLicence() {
        return FormRuntime.start(FormRuntime.create(FormRuntime.refused()));
    }

    /** The child form the list showed last; when the licence check refused it, opened behind the check. */
    public static IFormView child() {
        IFormView shown = FormRuntime.current();
        String parent = shown == null ? null : shown.getFormShowParameter().getParentPageId();
        if (parent != null && !FormRuntime.MAIN_PAGE.equals(parent)) {
            return shown;
        }
        return behindLicence();
    }

    public static boolean printed(String text) {
        return FormRuntime.lines().stream().anyMatch(l -> l.contains(text));
    }

    /** The file the page sent to download last. */
    public static Path download() {
        String line = FormRuntime.lines().stream().filter(l -> l.contains("action download: ")).reduce((a, b) -> b).orElseThrow();
        return Paths.get(URI.create(line.substring(line.indexOf("action download: ") + 17)));
    }

    /** The first sheet of the workbook downloaded last, opened with POI: a line per row, cells tab separated. */
    public static String downloaded() throws IOException {
        StringBuilder text = new StringBuilder();
        try (Workbook book = WorkbookFactory.create(download().toFile())) {
            DataFormatter formatter = new DataFormatter();
            for (Row row : book.getSheetAt(0)) {
                row.forEach(cell -> text.append(cell.getColumnIndex() == 0 ? "" : "\t").append(formatter.formatCellValue(cell)));
                text.append('\n');
            }
        }
        return text.toString();
    }
}
