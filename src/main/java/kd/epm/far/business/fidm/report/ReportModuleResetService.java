/*
 * Recomputes the data of editor blocks from their datasets. getValidItems picks the blocks to
 * recompute from an editor event. reset passes each block to compute with the report's dimension
 * members, then returns the blocks together with the report and chapter ids. When isResetWord is
 * set and a source URL is given, reset also copies the source file and points the chapter at the
 * copy. compute records any RuntimeException on the block itself, so one failing block does not
 * stop the rest.
 */
package kd.epm.far.business.fidm.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.chapter.DisclosureChapterHelper;
import kd.epm.far.business.fidm.report.dto.ModuleResetInput;
import kd.epm.far.common.common.util.LongUtil;

/**
 * 报告章节中组件的重新计算：组件（块）取其数据集重新取数，结果放回块的 data
 */
public class ReportModuleResetService {

    /**
     * 编辑器发来的块（items）中要重算的：带组件或数据集的块；只重算失败的时，只取上次计算失败（success 为 false）的
     */
    public static List<JSONObject> getValidItems(JSONObject eventArgs, boolean isResetAll) {
        List<JSONObject> items = new ArrayList<>();
        // Null arguments or a missing items array give an empty list.
        JSONArray array = eventArgs == null ? null : eventArgs.getJSONArray("items");
        if (array == null) {
            return items;
        }
        for (int i = 0; i < array.size(); i++) {
            JSONObject item = array.getJSONObject(i);
            // && binds tighter than ||: null items are skipped, and so are items with neither a
            // moduleId nor a dataset id; an item with only dataset.id "12" is kept.
            if (item == null || StringUtils.isEmpty(item.getString("moduleId")) && datasetId(item) == 0L) {
                continue;
            }
            // When not resetting all, only items whose success is explicitly false are taken;
            // items with no success flag are left out.
            if (isResetAll || Boolean.FALSE.equals(item.getBoolean("success"))) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * 逐块重算：成功的块带 data，失败的带 success 为 false 与原因；WPS 方式另把源文件另存为报告章节的新文件
     */
    public static JSONObject reset(ModuleResetInput input) {
        JSONArray modules = new JSONArray();
        for (JSONObject item : input.getModuleList()) {
            JSONObject module = new JSONObject(item);
            compute(module, input.getDimensionInfos());
            modules.add(module);
        }
        JSONObject result = new JSONObject();
        result.put("reportId", String.valueOf(input.getReportId()));
        result.put("chapterId", String.valueOf(input.getChapterId()));
        result.put("modules", modules);
        // The chapter file is replaced only when the flag is set and a source URL is present.
        if (input.isResetWord() && StringUtils.isNotEmpty(input.getSourceUrl())) {
            DynamicObject chapter = DisclosureChapterHelper.getChapter(input.getChapterId());
            // The copy's URL goes both onto the chapter and into the result.
            String url = DisclosureFileHelper.copyFile(input.getSourceUrl(), input.getFileName());
            chapter.set("url", url);
            chapter.set("modifier", RequestContext.get().getCurrUserId());
            chapter.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{chapter});
            result.put("url", url);
        }
        return result;
    }

    /**
     * 重算一个块：其数据集按所给维度的成员取数（表达式中取 $Cur / $Curs 的维度换为该维度的成员）；
     * 成功的块带 data，失败的带 success 为 false 与原因
     */
    public static void compute(JSONObject module, List<DimensionInfo> dims) {
        try {
            long datasetId = datasetId(module);
            // A block with no dataset id of its own falls back to the datasetid stored for its
            // moduleId in fidm_modulerepository; a missing repository row leaves 0.
            if (datasetId == 0L) {
                DynamicObject repository = QueryServiceHelper.queryOne("fidm_modulerepository", "datasetid",
                        new QFilter("id", "=", LongUtil.toLong(module.getString("moduleId"))).toArray());
                datasetId = repository == null ? 0L : repository.getLong("datasetid");
            }
            if (datasetId == 0L) {
                // IllegalStateException is a RuntimeException, so it is caught below and recorded
                // as the block's message.
                throw new IllegalStateException(ResManager.loadKDString("组件没有数据集。", "ReportModuleResetService_0", "epm-far-business"));
            }
            Map<String, Set<String>> members = new HashMap<>(8);
            for (DimensionInfo dim : dims) {
                // Keyed by dimension short number; member numbers keep their order and duplicates
                // collapse.
                members.put(dim.getShortNumber(), dim.getMembers().stream().map(DimMemberInfo::getNumber).collect(Collectors.toCollection(LinkedHashSet::new)));
            }
            DatasetDto dto = DatasetUtil.getSingleDataSetDto(datasetId);
            dto.setExpression(DatasetUtil.replaceExpressionDimVar(null, dto.getExpression(), members));
            module.put("data", DatasetUtil.getResult(dto));
            module.put("success", true);
            // A message left by an earlier failure is removed once the block succeeds.
            module.remove("message");
        } catch (RuntimeException e) {
            module.put("success", false);
            module.put("message", e.getMessage());
        }
    }

    private static long datasetId(JSONObject item) {
        JSONObject dataset = item.getJSONObject("dataset");
        // When a dataset object is present, only its id is used and a top-level datasetId is
        // ignored, even if dataset.id is empty.
        String id = dataset != null ? dataset.getString("id") : item.getString("datasetId");
        // An empty or null id gives 0, which callers treat as no dataset.
        return StringUtils.isEmpty(id) ? 0L : LongUtil.toLong(id);
    }
}
