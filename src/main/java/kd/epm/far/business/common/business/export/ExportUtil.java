package kd.epm.far.business.common.business.export;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 按引入模板导出数据到文件，返回文件的下载地址
 */
public class ExportUtil {

    /**
     * 每行一条数据，列为实体的字段（制表符分隔），首行为字段标识
     *
     * @param templateId 引入模板
     * @param routeAppId 路由应用
     */
    public static String export(DynamicObject[] dys, Object templateId, String routeAppId, String entityName, String fileName) {
        List<String> lines = new ArrayList<>(dys.length + 1);
        if (dys.length > 0) {
            List<String> header = new ArrayList<>();
            for (IDataEntityProperty property : dys[0].getDynamicObjectType().getProperties()) {
                header.add(property.getName());
            }
            lines.add(String.join("\t", header));
            for (DynamicObject dy : dys) {
                List<String> cells = new ArrayList<>(header.size());
                for (String field : header) {
                    Object value = dy.get(field);
                    cells.add(value instanceof DynamicObject ? ((DynamicObject) value).getString("number") : String.valueOf(value == null ? "" : value));
                }
                lines.add(String.join("\t", cells));
            }
        }
        try {
            Path dir = Files.createDirectories(Paths.get(System.getProperty("java.io.tmpdir"), "far-export", entityName));
            Path file = dir.resolve(fileName.replaceAll("[/\\\\]", "_"));
            Files.write(file, lines, StandardCharsets.UTF_8);
            return file.toUri().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
