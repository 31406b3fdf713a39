/*
 * Loads, edits and deletes disclosure reports (fidm_report records), checking the model id before
 * each change. Edits and flow changes return a ResultInfo instead of throwing; the flow call turns
 * the KDBizException from ReportFlowStatusHelper.updateFlowStatus into a failure message.
 * getDimList maps each dimension number to a report field through changeDimNumber2F7Sign and reads
 * the member stored there. mergeReport builds a docx from the report's chapters with
 * DisclosureReportFileHelper, stores it through DisclosureFileHelper and writes the returned URL
 * back onto the report.
 */
package kd.epm.far.business.fidm.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.perm.PermissionHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.util.TypeUtils;

/**
 * 披露报告
 */
public class DisclosureReportHelper {

    public static DynamicObject getReport(Long reportId) {
        // Loads the whole record by primary key, so every report field, including the member
        // references read by getDimList, is available.
        return BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
    }

    /**
     * 报告下的章节 id
     */
    public static List<Long> getChapterInfoByReport(Long reportId) {
        // Only the id column is queried; a report with no chapters gives an empty list, and
        // deleteReport appends the report id to the result.
        return QueryServiceHelper.query("fidm_chapter", "id", new QFilter[]{new QFilter("report", "=", reportId)})
                .stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 修改报告的名称与权限类
     */
    public static ResultInfo saveReport(long modelId, long reportId, String name, long permClassId) {
        // Rejects a missing name before anything is read from the database.
        if (StringUtils.isEmpty(name)) {
            return ResultInfo.fail(ResManager.loadKDString("请填写名称。", "DisclosureReportHelper_10", "epm-far-business"));
        }
        // Filtering on model as well as id means a report id from another model is reported as not
        // existing rather than edited.
        DynamicObject report = BusinessDataServiceHelper.loadSingle("fidm_report", "*",
                new QFilter("model", "=", modelId).and("id", "=", reportId).toArray());
        if (report == null) {
            return ResultInfo.fail(notExist());
        }
        report.set("name", name);
        report.set("permclass", permClassId);
        // The report is saved first, and the saved record is then passed to savePermClass under
        // the "fidmmodel" key to record its permission-class link.
        SaveServiceHelper.save(new DynamicObject[]{report});
        PermClassEntityHelper.savePermClass(report, "fidmmodel");
        return ResultInfo.success();
    }

    /**
     * 删除报告及其章节、权限类关联
     */
    public static ResultInfo deleteReport(long modelId, long reportId) {
        // The existence check is scoped by model; the deletes below filter by report id only.
        if (!QueryServiceHelper.exists("fidm_report", new QFilter("model", "=", modelId).and("id", "=", reportId).toArray())) {
            return ResultInfo.fail(notExist());
        }
        // Permission-class rows are keyed by entityid for chapters and for the report alike, so
        // one "in" delete over the chapter ids plus the report id clears all of them.
        List<Long> ids = getChapterInfoByReport(reportId);
        ids.add(reportId);
        DeleteServiceHelper.delete(PermClassEntityHelper.PERM_CLASS_ENTITY, new QFilter("entityid", "in", ids).toArray());
        // Removal order is permission links, then chapters, then the report itself.
        DeleteServiceHelper.delete("fidm_chapter", new QFilter("report", "=", reportId).toArray());
        DeleteServiceHelper.delete("fidm_report", new QFilter("id", "=", reportId).toArray());
        return ResultInfo.success();
    }

    /**
     * 报告流程操作（A 提交、B 打回、C 审核、D 反审核、E 归档、F 反归档），不允许时返回提示
     */
    public static ResultInfo setReportFlowStatus(long modelId, long reportId, String operateType, String remark) {
        // updateFlowStatus loads the report by id alone, so the model scope is enforced only here.
        if (!QueryServiceHelper.exists("fidm_report", new QFilter("model", "=", modelId).and("id", "=", reportId).toArray())) {
            return ResultInfo.fail(notExist());
        }
        try {
            // updateFlowStatus throws KDBizException for an unknown operation code, a missing
            // report or a disallowed transition; only that type becomes a failure result, and
            // other exceptions pass through.
            ReportFlowStatusHelper.updateFlowStatus(reportId, operateType, remark);
        } catch (KDBizException e) {
            return ResultInfo.fail(e.getMessage());
        }
        return ResultInfo.success();
    }

    public static boolean hasWritePermission(long modelId, long reportId) {
        return PermissionHelper.hasWritePerm(modelId, "fidm_report", reportId);
    }

    private static String notExist() {
        return ResManager.loadKDString("报告已不存在。", "DisclosureReportHelper_11", "epm-far-business");
    }

    /**
     * 报告上记录成员的维度：合并体系与预算体系各自的
     */
    public static final List<String> BCMDIM = Arrays.asList("Scenario", "Entity", "Year", "Period");
    /**
     * getDimList uses EPMDIM when the model type equals DisModelTypeEnum.EB and BCMDIM otherwise;
     * Entity is in both lists but maps to a different report field per type.
     */
    public static final List<String> EPMDIM = Arrays.asList("DataType", "Entity", "BudgetPeriod", "Version");

    /**
     * 维度编码对应的报告字段：组织按体系类型为 bcmentity 或 epmentity，其他为编码小写
     */
    public static String changeDimNumber2F7Sign(String dimNumber, String modelType) {
        // Example: "Entity" with the EB type gives "epmentity", with any other type "bcmentity";
        // "BudgetPeriod" gives "budgetperiod".
        if ("Entity".equalsIgnoreCase(dimNumber)) {
            return DisModelTypeEnum.EB.getType().equals(modelType) ? "epmentity" : "bcmentity";
        }
        // Locale.ENGLISH keeps lowercasing independent of the server's default locale.
        return dimNumber.toLowerCase(Locale.ENGLISH);
    }

    /**
     * 报告的维度及其成员（报告上记录了成员的维度）
     */
    public static List<DimensionInfo> getDimList(Long dmModelId, Long reportId) {
        ModelStrategyEx strategy = new ModelStrategyEx(dmModelId);
        String modelType = strategy.getModel().getModelInfo().getModelType();
        List<String> dimNumbers = DisModelTypeEnum.EB.getType().equals(modelType) ? EPMDIM : BCMDIM;
        DynamicObject report = getReport(reportId);
        List<DimensionInfo> dims = new ArrayList<>();
        // Dimensions keep the strategy's order; a dimension is returned only when it is in the
        // list for this model type and the report holds a member for it.
        for (DimensionInfo dim : strategy.getDim().getDimList(false)) {
            if (!TypeUtils.containsIgnore(dimNumbers, dim.getNumber())) {
                continue;
            }
            // For example, Entity in a non-EB model reads the bcmentity field.
            DynamicObject member = report.getDynamicObject(changeDimNumber2F7Sign(dim.getNumber(), modelType));
            if (member != null) {
                DimMemberInfo info = new DimMemberInfo();
                info.setId(member.getLong("id"));
                info.setNumber(member.getString("number"));
                info.setName(member.getString("name"));
                // The member is appended to the DimensionInfo instance returned by the strategy,
                // and that same instance goes into the result.
                dim.getMembers().add(info);
                dims.add(dim);
            }
        }
        return dims;
    }

    /**
     * 把报告的各章节合成报告文件（Word），存入报告的 docurl；合成失败的原因加入提示
     */
    public static String mergeReport(Long reportId, List<Object> tips) {
        DynamicObject report = getReport(reportId);
        // A missing report returns null and adds nothing to tips.
        if (report == null) {
            return null;
        }
        try {
            // The file is named after the report, e.g. a report called "Q1" becomes "Q1.docx".
            String url = DisclosureFileHelper.saveFile(report.getString("name") + ".docx",
                    DisclosureReportFileHelper.buildReportFile(reportId, "docx"));
            report.set("docurl", url);
            SaveServiceHelper.save(new DynamicObject[]{report});
            return url;
        } catch (RuntimeException e) {
            tips.add(e.getMessage());
            return report.getString("docurl");
        }
    }
}
