/*
 * Permission lookups for templates, their chapters and template catalogs, all made through
 * PermClassBaseHelper.getPerm for the current user. The single lookup reads the owning model from
 * the template, while the map lookups take the model from the caller and query once per id. The
 * catalog list turns visible catalog rows into tree DTOs through toDto, which the chapter
 * repository helper also uses.
 */
package kd.epm.far.business.fidm.perm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.fidm.base.dto.DisclosureTreeDto;
import kd.epm.far.common.common.enums.Permission.DataTypeEnum;

/**
 * 报告模板、模板分类与模板下章节的权限
 */
public class PermClassTemplateHelper {

    /**
     * 模板的权限；模板不存在时为无权限
     */
    public static String getTemplatePerm(Long templateId) {
        // A null id or missing template gives the no-access value instead of an error.
        DynamicObject template = templateId == null ? null
                : QueryServiceHelper.queryOne("fidm_template", "id,model", new QFilter[]{new QFilter("id", "=", templateId)});
        if (template == null) {
            return DataTypeEnum.NO.getIndex();
        }
        return PermClassBaseHelper.getPerm("fidm_template", templateId, template.getLong("model"));
    }

    public static Map<Long, String> getTemplatePermMap(Long modelId, List<Long> templateIds) {
        Map<Long, String> perms = new LinkedHashMap<>();
        for (Long id : templateIds) {
            perms.put(id, PermClassBaseHelper.getPerm("fidm_template", id, modelId));
        }
        return perms;
    }

    /**
     * 模板下各章节的权限（章节 id -> 权限）
     */
    public static Map<Long, String> getChapterPermMap(Long modelId, Long templateId) {
        Map<Long, String> perms = new LinkedHashMap<>();
        // Chapters are found by template id alone; modelId is used only for the permission lookup.
        for (DynamicObject chapter : QueryServiceHelper.query("fidm_chapter", "id",
                new QFilter[]{new QFilter("template", "=", templateId)})) {
            perms.put(chapter.getLong("id"), PermClassBaseHelper.getPerm("fidm_chapter", chapter.getLong("id"), modelId));
        }
        return perms;
    }

    /**
     * 体系下某类模板分类，去掉无权限的（根节点除外）
     */
    public static List<DisclosureTreeDto> getTemplateCatalogList(Long modelId, String catalogType) {
        QFilter filter = new QFilter("model", "=", modelId).and("catalogtype", "=", catalogType);
        List<DisclosureTreeDto> dtos = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("fidm_tmplcatalog", "id,parent,number,name,sequence",
                filter.toArray(), "sequence")) {
            String perm = PermClassBaseHelper.getPerm("fidm_tmplcatalog", row.getLong("id"), modelId);
            // Roots are always kept; a non-root catalog is dropped only when its permission is
            // exactly no-access, so read-only and uncontrolled ones stay.
            boolean root = row.getLong("parent") == 0L;
            if (!root && PermClassBaseHelper.isNoPerm(perm)) {
                continue;
            }
            dtos.add(toDto(row, perm));
        }
        return dtos;
    }

    static DisclosureTreeDto toDto(DynamicObject row, String perm) {
        DisclosureTreeDto dto = new DisclosureTreeDto();
        dto.setId(row.getString("id"));
        // Parent 0 marks a root and is sent as an empty parent id: parent 0 gives "", and parent
        // 1001 gives "1001".
        dto.setParentId(row.getLong("parent") == 0L ? "" : row.getString("parent"));
        dto.setNumber(row.getString("number"));
        dto.setName(row.getString("name"));
        dto.setSequence(row.getInt("sequence"));
        dto.setPermClassType(perm);
        return dto;
    }
}
