/*
 * Unzips an in-memory OOXML package and returns the text of each XML part lying directly under
 * word/ or xl/, keyed by its file name without folder or extension, in archive order.
 */
package kd.epm.far.business.fidm.excel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 读取 Office 文件（OOXML 包）中的 XML 部件
 */
public class ExcelDemoHelper {

    /**
     * 包中 word/、xl/ 下一层的 XML 部件：部件名（不含扩展名） -> XML 文本
     */
    public static Map<String, String> openXML(byte[] fileDatas) {
        Map<String, String> parts = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(fileDatas))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                String name = entry.getName();
                // Only top-level parts match: xl/workbook.xml is taken, while
                // xl/worksheets/sheet1.xml (extra slash) and [Content_Types].xml (no folder) are
                // skipped.
                if (name.matches("(word|xl)/[^/]+\\.xml")) {
                    // For "xl/styles.xml" the key is "styles": the text after the first slash,
                    // minus the 4-character ".xml".
                    String key = name.substring(name.indexOf('/') + 1, name.length() - 4);
                    // readAllBytes reads only the current entry; a later entry with the same key,
                    // such as word/styles.xml and xl/styles.xml, replaces the earlier one.
                    parts.put(key, new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return parts;
    }
}
