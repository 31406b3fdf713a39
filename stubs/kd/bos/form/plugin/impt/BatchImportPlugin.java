// Stand-in of the host platform: the batch import of a bill's rows from a file, run as a task in two steps:
// "resolveExcel" reads the file (the first sheet of an Excel workbook, else tab separated text; the first row
// holds the field keys, "a.b" keys and reference fields become maps such as {"number": ...}, multi-language
// fields {"zh_CN": ...}, entry entities a JSON array),
// "importData" saves the rows through save(...) and leaves the progress for the importing page in its page cache
// ("Cached_Import_Logger").
package kd.bos.form.plugin.impt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.IImportDataPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Meta;
import kd.bos.standin.Settings;

public class BatchImportPlugin implements IImportDataPlugin, Runnable {

    private ImportContext context;
    private List<String> steps = new ArrayList<>();
    private int next;
    private List<ImportBillData> rows = new ArrayList<>();

    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        this.context = ctx;
        this.steps = new ArrayList<>(startArgs);
        return this;
    }

    /** Runs the next step of the task. */
    @Override
    public synchronized void run() {
        if (next < steps.size()) {
            runStep(steps.get(next++));
        }
    }

    public void runStep(String step) {
        if ("resolveExcel".equals(step)) {
            rows = resolve(context.getUrl(), Meta.of(context.getBillFormId()));
        } else if ("importData".equals(step)) {
            ImportLogger logger = new ImportLogger();
            ApiResult result = save(rows, logger);
            int success = result.getData() instanceof Integer ? (Integer) result.getData() : 0;
            logger.getLogs().forEach(msg -> ImportLogHelper.append(context.getLogId(), msg));
            JSONObject info = new JSONObject();
            info.put("progress", 100);
            info.put("total", rows.size());
            info.put("failed", rows.size() - success);
            info.put("curRowNum", rows.size());
            info.put("totalRowNum", rows.size());
            context.getView().getPageCache().put("Cached_Import_Logger", info.toJSONString());
        }
    }

    /** Saves the rows as new bills of the import's bill form; the data of success rows counts them. */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        Meta meta = Meta.of(context.getBillFormId());
        List<DynamicObject> bills = new ArrayList<>();
        for (ImportBillData row : rowdatas) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(context.getBillFormId());
            for (Map.Entry<String, Object> e : row.getData().entrySet()) {
                String entity = meta == null ? null : meta.refEntity(e.getKey());
                Object value = e.getValue();
                if (entity != null && value instanceof Map) {
                    DynamicObject ref = QueryServiceHelper.queryOne(entity, "id", new QFilter[]{
                            new QFilter("number", "=", ((Map<?, ?>) value).get("number"))});
                    value = ref == null ? null : ref.getLong("id");
                } else if (value instanceof Map) {
                    value = ((Map<?, ?>) value).get(Settings.lang());
                }
                bill.set(e.getKey(), value);
            }
            bills.add(bill);
        }
        SaveServiceHelper.save(bills);
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setData(bills.size());
        return result;
    }

    private static List<ImportBillData> resolve(String url, Meta meta) {
        List<String[]> lines = new ArrayList<>();
        try (InputStream in = url.contains("configKey=")
                ? CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)
                : Files.newInputStream(url.startsWith("file:") ? Paths.get(URI.create(url)) : Paths.get(url))) {
            byte[] bytes = in.readAllBytes();
            if (FileMagic.valueOf(bytes) == FileMagic.OOXML) {
                try (Workbook book = WorkbookFactory.create(new ByteArrayInputStream(bytes))) {
                    DataFormatter formatter = new DataFormatter();
                    for (Row row : book.getSheetAt(0)) {
                        String[] cells = new String[Math.max(row.getLastCellNum(), 0)];
                        for (int c = 0; c < cells.length; c++) {
                            cells[c] = formatter.formatCellValue(row.getCell(c));
                        }
                        lines.add(cells);
                    }
                }
            } else {
                new String(bytes, StandardCharsets.UTF_8).lines().forEach(line -> lines.add(line.split("\t", -1)));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<ImportBillData> bills = new ArrayList<>();
        if (lines.isEmpty()) {
            return bills;
        }
        String[] keys = lines.get(0);
        for (int i = 1; i < lines.size(); i++) {
            String[] cells = lines.get(i);
            if (String.join("", cells).isBlank()) {
                continue;
            }
            JSONObject data = new JSONObject();
            for (int c = 0; c < keys.length; c++) {
                String value = c < cells.length ? cells[c] : "";
                String key = keys[c];
                String type = meta == null ? null : meta.fields.get(key);
                if (meta != null && meta.entries.containsKey(key)) {
                    data.put(key, value.isEmpty() ? new JSONArray() : JSON.parseArray(value));
                } else if (key.contains(".")) {
                    String[] path = key.split("\\.", 2);
                    ((Map<String, Object>) data.computeIfAbsent(path[0], k -> new HashMap<String, Object>())).put(path[1], value);
                } else if (type != null && type.contains("ref:")) {
                    Map<String, Object> ref = new HashMap<>();
                    ref.put("number", value);
                    data.put(key, ref);
                } else if ("multilang".equals(type)) {
                    Map<String, Object> text = new HashMap<>();
                    text.put(Settings.lang(), value);
                    data.put(key, text);
                } else {
                    data.put(key, value);
                }
            }
            bills.add(new ImportBillData(data, i, i, "Sheet1"));
        }
        return bills;
    }
}
