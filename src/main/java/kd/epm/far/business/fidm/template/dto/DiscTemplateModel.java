/*
 * Builds a template's dimension settings from its stored record: the parameter dimensions, which
 * have no member, and the default dimensions, each with one member. genTemplateModelById is the
 * only way to fill an instance. It reads the template's model id, loads that model's dimension
 * list once and matches each entry row against it by id. The getters hand out the internal lists
 * themselves, so changes made through them change the model.
 */
package kd.epm.far.business.fidm.template.dto;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.fidm.template.DisclosureTemplateHelper;

/**
 * 报告模板的维度设置：参数维度与默认成员
 */
public class DiscTemplateModel {

    private Long modelId;
    private final List<DimensionEntry> paramDimensionEntries = new ArrayList<>();
    private final List<DimensionEntry> defaultDimensionEntries = new ArrayList<>();

    public static DiscTemplateModel genTemplateModelById(Long templateId) {
        DynamicObject template = DisclosureTemplateHelper.getTemplate(templateId);
        DiscTemplateModel model = new DiscTemplateModel();
        model.modelId = template.getLong("model.id");
        // Loaded once and shared by both loops below; every row's dimension is looked up in this
        // list.
        List<DimensionInfo> dims = new ModelStrategyEx(model.modelId).getDim().getDimList(false);
        for (DynamicObject row : template.getDynamicObjectCollection("parammembentry")) {
            DimensionInfo dim = DimensionUtils.getDimById(dims, row.getLong("paramdimension"));
            // A row whose dimension id is not in the model's list is skipped, so the result can
            // hold fewer entries than the table has rows.
            if (dim != null) {
                model.paramDimensionEntries.add(new DimensionEntry(dim, null));
            }
        }
        for (DynamicObject row : template.getDynamicObjectCollection("defmembentry")) {
            DimensionInfo dim = DimensionUtils.getDimById(dims, row.getLong("defdimension"));
            // The member is read from the dimension's own entity by the stored member id. When the
            // dimension is missing, no query runs and the row is skipped, as it is when no member
            // has that id.
            DynamicObject member = dim == null ? null : QueryServiceHelper.queryOne(dim.getEntityName(), "id,number,name",
                    new QFilter("id", "=", row.getLong("defmemberid")).toArray());
            if (member != null) {
                DimMemberInfo info = new DimMemberInfo();
                info.setId(member.getLong("id"));
                info.setNumber(member.getString("number"));
                info.setName(member.getString("name"));
                model.defaultDimensionEntries.add(new DimensionEntry(dim, info));
            }
        }
        return model;
    }

    public Long getModelId() {
        return modelId;
    }

    public List<DimensionEntry> getParamDimensionEntries() {
        return paramDimensionEntries;
    }

    public List<DimensionEntry> getDefaultDimensionEntries() {
        return defaultDimensionEntries;
    }

    /**
     * 一个维度及其成员（参数维度无成员）
     */
    public static class DimensionEntry {
        private final DimensionInfo dimension;
        private final DimMemberInfo member;

        public DimensionEntry(DimensionInfo dimension, DimMemberInfo member) {
            this.dimension = dimension;
            this.member = member;
        }

        public DimensionInfo getDimension() {
            return dimension;
        }

        public DimMemberInfo getMember() {
            return member;
        }
    }
}
