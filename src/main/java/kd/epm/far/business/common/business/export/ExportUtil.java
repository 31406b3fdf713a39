/*
 * Writes entity rows into a single-sheet Excel workbook laid out by an import template's column
 * list, saves the workbook under the system temp directory and returns the file's URI.
 */
package kd.epm.far.business.common.business.export;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按引入模板导出数据到文件，返回文件的下载地址
 */
public class ExportUtil {

    /**
     * 写成 Excel 工作簿：首行为引入模板的列（columns，如 number、model.number、entryentity），每行一条数据；
     * 引用按模板的列写其编码，多语言写当前语言的文本，分录写其行的 JSON 数组，即引入读取的格式
     *
     * @param templateId 引入模板
     * @param routeAppId 路由应用
     */
    public static String export(DynamicObject[] dys, Object templateId, String routeAppId, String entityName, String fileName) {
        DynamicObject template = QueryServiceHelper.queryOne("bos_importtemplate", "columns", new QFilter[]{new QFilter("id", "=", templateId)});
        // The template's columns text is split on commas, and each part serves as both a header
        // and the property name read from every row.
        String[] columns = template.getString("columns").split(",");
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet();
            // Row 0 holds the headers, so sheet row r shows dys[r - 1] and the loop runs up to
            // dys.length inclusive; for example, 3 records fill rows 0 to 3.
            for (int r = 0; r <= dys.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < columns.length; c++) {
                    row.createCell(c).setCellValue(r == 0 ? columns[c] : cell(dys[r - 1].get(columns[c])));
                }
            }
            // Files go to tmpdir/far-export/entityName. createDirectories does nothing when the
            // folder exists, and an existing file of the same name is overwritten.
            Path dir = Files.createDirectories(Paths.get(System.getProperty("java.io.tmpdir"), "far-export", entityName));
            // Slashes and backslashes in the name become underscores, so the name stays a single
            // path segment inside that folder.
            Path file = dir.resolve(fileName.replaceAll("[/\\\\]", "_"));
            try (OutputStream out = Files.newOutputStream(file)) {
                workbook.write(out);
            }
            return file.toUri().toString();
        } catch (IOException e) {
            // IO failures are rethrown unchecked, so the method declares no checked exception.
            throw new UncheckedIOException(e);
        }
    }

    private static String cell(Object value) {
        // An entry collection becomes a JSON array with one object per entry row, holding every
        // property of the entry type; referenced objects inside an entry are written as their
        // number.
        if (value instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            for (DynamicObject entry : (DynamicObjectCollection) value) {
                JSONObject row = new JSONObject();
                for (IDataEntityProperty property : entry.getDynamicObjectType().getProperties()) {
                    Object v = entry.get(property.getName());
                    row.put(property.getName(), v instanceof DynamicObject ? ((DynamicObject) v).getString("number") : v);
                }
                rows.add(row);
            }
            return rows.toJSONString();
        }
        // Any other value is written with toString, and null gives an empty cell.
        return value == null ? "" : value.toString();
    }
}
