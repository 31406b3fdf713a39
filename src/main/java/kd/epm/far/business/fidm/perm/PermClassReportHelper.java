/*
 * Permission lookups for reports, their chapters and the my-reports tree, each going through
 * PermClassBaseHelper.getPerm for the current user. The map methods call it once per id and keep
 * insertion order. The tree method reuses PermClassTemplateHelper's catalog list and appends the
 * templates under it, so catalog nodes come first, followed by template nodes in sequence order.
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
 * 报告与报告下章节的权限
 */
public class PermClassReportHelper {

    public static String getReportChapterPerm(Long modelId, Long reportId, Long chapterId) {
        return PermClassBaseHelper.getPerm("fidm_chapter", chapterId, modelId);
    }

    /**
     * 报告的权限；报告不存在时为无权限
     */
    public static String getReportPerm(Long reportId) {
        // A null id or missing report yields the no-access value; otherwise the model is read from
        // the report row rather than passed in.
        DynamicObject report = reportId == null ? null
                : QueryServiceHelper.queryOne("fidm_report", "id,model", new QFilter[]{new QFilter("id", "=", reportId)});
        if (report == null) {
            return DataTypeEnum.NO.getIndex();
        }
        return PermClassBaseHelper.getPerm("fidm_report", reportId, report.getLong("model"));
    }

    public static Map<Long, String> getReportPermMap(Long modelId, List<Long> reportIds) {
        Map<Long, String> perms = new LinkedHashMap<>();
        for (Long id : reportIds) {
            perms.put(id, PermClassBaseHelper.getPerm("fidm_report", id, modelId));
        }
        return perms;
    }

    /**
     * 报告下各章节的权限（章节 id -> 权限）
     */
    public static Map<Long, String> getChapterPermMapByReport(Long modelId, Long reportId) {
        Map<Long, String> perms = new LinkedHashMap<>();
        for (DynamicObject chapter : QueryServiceHelper.query("fidm_chapter", "id",
                new QFilter[]{new QFilter("report", "=", reportId)})) {
            perms.put(chapter.getLong("id"), getReportChapterPerm(modelId, reportId, chapter.getLong("id")));
        }
        return perms;
    }

    /**
     * 我的报告的目录树：模板分类及其下有权限的模板（模板节点类型为 template）
     */
    public static List<DisclosureTreeDto> getReportTreeList(Long modelId, String catalogType) {
        List<DisclosureTreeDto> dtos = PermClassTemplateHelper.getTemplateCatalogList(modelId, catalogType);
        List<String> catalogIds = new ArrayList<>(dtos.size());
        for (DisclosureTreeDto dto : dtos) {
            // toDto leaves the type unset, so catalog nodes are tagged here; their ids are
            // collected as strings to match templatecatalog below.
            dto.setType("catalog");
            catalogIds.add(dto.getId());
        }
        // Templates are read for the whole model, not just this catalog type; the catalog check
        // below limits them to the requested type.
        for (DynamicObject row : QueryServiceHelper.query("fidm_template", "id,templatecatalog,number,name,sequence",
                new QFilter("model", "=", modelId).toArray(), "sequence")) {
            String perm = PermClassBaseHelper.getPerm("fidm_template", row.getLong("id"), modelId);
            // A template is shown only when its catalog survived the permission filter and the
            // template is not marked no-access; a readable template under a dropped no-access
            // catalog is therefore hidden.
            if (!catalogIds.contains(row.getString("templatecatalog")) || PermClassBaseHelper.isNoPerm(perm)) {
                continue;
            }
            DisclosureTreeDto dto = new DisclosureTreeDto();
            dto.setId(row.getString("id"));
            dto.setParentId(row.getString("templatecatalog"));
            dto.setNumber(row.getString("number"));
            dto.setName(row.getString("name"));
            dto.setSequence(row.getInt("sequence"));
            dto.setPermClassType(perm);
            dto.setType("template");
            dtos.add(dto);
        }
        return dtos;
    }
}
