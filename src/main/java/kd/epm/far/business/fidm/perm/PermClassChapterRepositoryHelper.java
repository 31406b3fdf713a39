/*
 * Permission filtering for the chapter repository and its catalog groups. The catalog tree queries
 * every group of a model and asks PermClassBaseHelper for each row's permission. The filter
 * methods return QFilter lists for callers to add to their own queries, hiding no-access ids and,
 * for writing, read-only groups as well.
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

/**
 * 章节库（无模板的章节）与章节库分类的权限
 */
public class PermClassChapterRepositoryHelper {

    private static final String CATALOG = "fidm_chaptergroup";

    /**
     * 章节库分类树，去掉无权限的（根节点除外）
     */
    public static List<DisclosureTreeDto> getChapterRepositoryList(Long modelId) {
        List<DisclosureTreeDto> dtos = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(CATALOG, "id,parent,number,name,sequence",
                new QFilter[]{new QFilter("model", "=", modelId)}, "sequence")) {
            // One permission lookup per row, so cost grows with the number of groups.
            String perm = PermClassBaseHelper.getPerm(CATALOG, row.getLong("id"), modelId);
            // Roots (parent 0) are always kept. Each other row is judged on its own, so a child
            // with access stays even when its parent is dropped.
            if (row.getLong("parent") != 0L && PermClassBaseHelper.isNoPerm(perm)) {
                continue;
            }
            // Uses the template helper's mapping, which turns parent 0 into an empty parent id.
            dtos.add(PermClassTemplateHelper.toDto(row, perm));
        }
        return dtos;
    }

    public static String getChapterRepositoryPerm(Long modelId, Long chapterId) {
        return PermClassBaseHelper.getPerm("fidm_chapter", chapterId, modelId);
    }

    public static Map<Long, String> getChapterRepositoryPermMap(Long modelId, List<Long> chapterIds) {
        Map<Long, String> perms = new LinkedHashMap<>();
        // Ids keep their input order; a repeated id is looked up again and keeps a single entry.
        chapterIds.forEach(id -> perms.put(id, getChapterRepositoryPerm(modelId, id)));
        return perms;
    }

    /**
     * 可选的章节库章节：本体系、不属于模板、有权限
     */
    public static List<QFilter> getChapterRepositoryListFilters(Long modelId) {
        List<QFilter> filters = new ArrayList<>();
        // Repository chapters are those tied to neither a template nor a report (both ids are 0).
        filters.add(new QFilter("model", "=", modelId).and("template", "=", 0L).and("report", "=", 0L));
        List<Long> noPerm = PermClassBaseHelper.getNoPermIds(modelId, null, "fidm_chapter");
        if (!noPerm.isEmpty()) {
            filters.add(new QFilter("id", "not in", noPerm));
        }
        return filters;
    }

    /**
     * 可见的章节库分类
     */
    public static List<QFilter> getChapterRepositoryCatalogFilters(Long modelId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("model", "=", modelId));
        List<Long> noPerm = PermClassBaseHelper.getNoPermIds(modelId, null, CATALOG);
        if (!noPerm.isEmpty()) {
            filters.add(new QFilter("id", "not in", noPerm));
        }
        return filters;
    }

    /**
     * 可写的章节库分类（去掉无权限和只读的）
     */
    public static List<QFilter> getChapterRepositoryCatalogdWritePermFilter(Long modelId) {
        // Starts from the visible-group filters, so no-access groups are already excluded before
        // read-only ones are added.
        List<QFilter> filters = getChapterRepositoryCatalogFilters(modelId);
        List<Long> readIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(CATALOG, "id", new QFilter[]{new QFilter("model", "=", modelId)})) {
            if (PermClassBaseHelper.isReadPerm(PermClassBaseHelper.getPerm(CATALOG, row.getLong("id"), modelId))) {
                readIds.add(row.getLong("id"));
            }
        }
        if (!readIds.isEmpty()) {
            filters.add(new QFilter("id", "not in", readIds));
        }
        return filters;
    }
}
