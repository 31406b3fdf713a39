/*
 * Generates one report name per selected organization member from a template's naming rules, and
 * rejects any name that repeats within the batch or already exists in the model. createReportName
 * sorts the template's reportnamedefined rows by desq and gathers the members of every Entity
 * dimension in the selection. For each member it calls buildName, or falls back to template name,
 * underscore, organization name when there are no rules. Each name must pass the in-batch
 * duplicate check and checkReportName before its ReportNameResult is added, so the first bad name
 * throws KDBizException and no partial list is returned.
 */
package kd.epm.far.business.fidm.report;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.f7.dto.MutilF7DimsionInfo;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.fidm.report.dto.ReportNameResult;
import kd.epm.far.business.fidm.template.DisclosureTemplateHelper;

/**
 * 报告名称：按模板的名称规则（reportnamedefined）为每个所选组织生成一个名称；名称在体系内不能重复
 */
public class DisclosureReportNameHelper {

    /**
     * 名称规则的各段按 desq 顺序相连，段后接其分隔符（breakcombo）。段的字段：tnm 模板编码、tna 模板名称、val 固定值、
     * dat 日期（值类型 day/md/ymd）、dsq 序号、dim/成员实体/维度字段 维度成员（值类型 number/name）。没有规则时为“模板名称_组织名称”
     */
    public static List<ReportNameResult> createReportName(Long dmModelId, Long templateId, List<MutilF7DimsionInfo> dims) {
        DynamicObject template = DisclosureTemplateHelper.getTemplate(templateId);
        // The rows are copied into a new list so sorting by desq does not reorder the template's
        // own collection.
        List<DynamicObject> rules = new ArrayList<>(template.getDynamicObjectCollection("reportnamedefined"));
        rules.sort(Comparator.comparingInt(r -> r.getInt("desq")));
        List<DimMemberInfo> entities = new ArrayList<>();
        // Members from every dimension numbered Entity are collected, in the order the dimensions
        // are given.
        for (MutilF7DimsionInfo dim : dims) {
            if ("Entity".equalsIgnoreCase(dim.getDimensionInfo().getNumber())) {
                entities.addAll(dim.getMemberInfos());
            }
        }
        List<ReportNameResult> results = new ArrayList<>(entities.size());
        Set<String> names = new HashSet<>();
        for (int i = 0; i < entities.size(); i++) {
            DimMemberInfo entity = entities.get(i);
            // Fallback example: template "Annual" and organization "HQ" give "Annual_HQ".
            String name = rules.isEmpty() ? template.getString("name") + "_" + entity.getName()
                    : buildName(template, rules, dims, entity, i + 1);
            // Catches names that repeat within this batch; for example, rules with no dsq or
            // organization segment give the same name for every organization.
            if (!names.add(name)) {
                throw new KDBizException(String.format(ResManager.loadKDString("按名称规则生成的报告名称“%s”重复，请调整名称规则。",
                        "DisclosureReportNameHelper_0", "epm-far-business"), name));
            }
            checkReportName(dmModelId, templateId, dims, name);
            ReportNameResult result = new ReportNameResult();
            result.setName(name);
            // desq and the dsq segment both use the 1-based position of the organization in the
            // collected list.
            result.setDesq(i + 1);
            result.setEntityMember(entity);
            results.add(result);
        }
        return results;
    }

    private static String buildName(DynamicObject template, List<DynamicObject> rules, List<MutilF7DimsionInfo> dims,
                                    DimMemberInfo entity, int sequence) {
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < rules.size(); i++) {
            DynamicObject rule = rules.get(i);
            String field = rule.getString("fieldname");
            String valueType = rule.getString("valuetype");
            // A rule with an empty field name is skipped entirely, including its separator.
            if (StringUtils.isEmpty(field)) {
                continue;
            }
            // Segments are matched by prefix, so any field beginning with "tnm", "tna" and so on
            // selects that segment.
            if (field.startsWith("tnm")) {
                name.append(template.getString("number"));
            } else if (field.startsWith("tna")) {
                name.append(template.getString("name"));
            } else if (field.startsWith("val")) {
                name.append(rule.getString("value") == null ? "" : rule.getString("value"));
            } else if (field.startsWith("dat")) {
                // valuetype "day" gives "dd", "md" gives "MMdd", and any other value, null
                // included, gives "yyyyMMdd" for today's date in the default time zone; a new
                // formatter is built each time because SimpleDateFormat is not thread-safe.
                String pattern = "day".equals(valueType) ? "dd" : "md".equals(valueType) ? "MMdd" : "yyyyMMdd";
                name.append(new SimpleDateFormat(pattern).format(new Date()));
            } else if (field.startsWith("dsq")) {
                name.append(sequence);
            } else if (field.startsWith("dim")) {
                // The key is the text after the last '/', e.g. "dim/entity_f7" gives "entity_f7".
                DimMemberInfo member = findMember(dims, field.substring(field.lastIndexOf('/') + 1), entity);
                if (member != null) {
                    // valuetype "number" appends the member number and any other value appends its
                    // name; with no member nothing is appended, but the separator still follows.
                    name.append("number".equals(valueType) ? member.getNumber() : member.getName());
                }
            }
            String separator = rule.getString("breakcombo");
            // Every rule except the last gets its non-empty separator; e.g. rules tna "_" and dsq
            // "_" give "Annual_1" with no trailing "_".
            if (i < rules.size() - 1 && StringUtils.isNotEmpty(separator)) {
                name.append(separator);
            }
        }
        return name.toString();
    }

    /**
     * 维度字段（维度编码小写_f7）所选的成员：组织维度为本报告的组织，其他维度为第一个所选成员
     */
    private static DimMemberInfo findMember(List<MutilF7DimsionInfo> dims, String f7Key, DimMemberInfo entity) {
        // Strips the "_f7" suffix, e.g. "budgetperiod_f7" becomes "budgetperiod", which is then
        // compared to dimension numbers ignoring case.
        String dimNumber = f7Key.endsWith("_f7") ? f7Key.substring(0, f7Key.length() - 3) : f7Key;
        if ("entity".equalsIgnoreCase(dimNumber)) {
            // The organization always comes from the report being named, never from the first
            // selected member.
            return entity;
        }
        for (MutilF7DimsionInfo dim : dims) {
            // Dimensions with no selected members are skipped, so a later dimension with the same
            // number can still supply one.
            if (dimNumber.equalsIgnoreCase(dim.getDimensionInfo().getNumber()) && !dim.getMemberInfos().isEmpty()) {
                return dim.getMemberInfos().get(0);
            }
        }
        return null;
    }

    /**
     * 报告名称不能为空，也不能与体系中已有的报告重名
     */
    public static void checkReportName(Long dmModelId, Long templateId, List<MutilF7DimsionInfo> dims, String reportName) {
        // Null, empty and whitespace-only names are all rejected.
        if (StringUtils.isEmpty(reportName) || reportName.trim().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("报告名称不能为空。", "DisclosureReportNameHelper_1", "epm-far-business"));
        }
        // The match is an exact name within the same model, and preview reports (ispreview true)
        // are ignored, so a preview copy does not block a real report.
        if (QueryServiceHelper.exists("fidm_report", new QFilter("model", "=", dmModelId).and("name", "=", reportName)
                .and("ispreview", "=", Boolean.FALSE).toArray())) {
            throw new KDBizException(String.format(ResManager.loadKDString("报告名称“%s”已存在。", "DisclosureReportNameHelper_2",
                    "epm-far-business"), reportName));
        }
    }
}
