/*
 * Reads a consolidation model's dimension data into DTOs: members, properties and enum values,
 * delete logs, scenario-period pairs, period members and organisation change records. Each public
 * method runs one or two QueryServiceHelper queries filtered by model and copies row fields into a
 * list or map. The incremental readers pass an optional cutoff time through since, so a null time
 * returns everything and a non-null time returns only rows stamped at or after it. getDimMembers
 * first resolves the member entity from bcm_dimension through getMemberEntity.
 */
package kd.epm.far.business.bcm;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.bcm.dto.DimMember;
import kd.epm.far.business.bcm.dto.DimProperty;
import kd.epm.far.business.bcm.dto.EnumValue;
import kd.epm.far.business.bcm.dto.OrgBizChangeRecord;
import kd.epm.far.business.bcm.dto.OrgNameChangeRecord;
import kd.epm.far.business.bcm.dto.PeriodMemberEx;

/**
 * 合并模型的维度成员：成员在维度的成员实体（bcm_dimension.membermodel）中，按 dseq 排序。
 * 维度属性 bcm_memberproperty，属性的枚举值 bcm_propertyvalue，删除的成员 bcm_memberdeletelog，
 * 组织的名称变更 bcm_orgnamechange。
 */
public class BCMMemberHelper {

    /**
     * Columns read for each member row; every name here must match a getter call in getDimMembers.
     */
    private static final String MEMBER_FIELDS = "id,number,name,parent.id,dimension.id,longnumber,level,dseq,isleaf,storagetype,aggoprt";

    /**
     * 维度的成员；modifyTime 不为空时只取其后修改的
     */
    public static List<DimMember> getDimMembers(Long modelId, long dimensionId, Date modifyTime) {
        List<DimMember> members = new ArrayList<>();
        String entity = getMemberEntity(dimensionId);
        // A dimension with no row or no member entity gives an empty list instead of a query on an
        // unknown entity.
        if (entity == null) {
            return members;
        }
        // Filtered by model and dimension, then by modifytime when a cutoff is given; results come
        // in dseq order.
        QFilter filter = since(new QFilter("model", "=", modelId).and("dimension", "=", dimensionId), "modifytime", modifyTime);
        for (DynamicObject row : QueryServiceHelper.query(entity, MEMBER_FIELDS, filter.toArray(), "dseq")) {
            DimMember member = new DimMember();
            member.setId(row.getLong("id"));
            member.setNumber(row.getString("number"));
            member.setName(row.getString("name"));
            member.setParentId(row.getLong("parent.id"));
            member.setDimensionId(row.getLong("dimension.id"));
            member.setLongNumber(row.getString("longnumber"));
            member.setLevel(row.getInt("level"));
            member.setDseq(row.getInt("dseq"));
            member.setLeaf(row.getBoolean("isleaf"));
            member.setStorageType(row.getString("storagetype"));
            member.setAggOprt(row.getString("aggoprt"));
            members.add(member);
        }
        return members;
    }

    public static List<DimProperty> getProperties(Long modelId, long dimensionId) {
        List<DimProperty> list = new ArrayList<>();
        // Properties come back sorted by number, not dseq.
        for (DynamicObject row : QueryServiceHelper.query("bcm_memberproperty", "id,number,name,dimension.id",
                new QFilter("model", "=", modelId).and("dimension", "=", dimensionId).toArray(), "number")) {
            DimProperty property = new DimProperty();
            property.setId(row.getLong("id"));
            property.setNumber(row.getString("number"));
            property.setName(row.getString("name"));
            property.setDimensionId(row.getLong("dimension.id"));
            list.add(property);
        }
        return list;
    }

    /**
     * 维度各属性的枚举值
     */
    public static List<EnumValue> getEnumValues(Long modelId, long dimensionId) {
        List<EnumValue> list = new ArrayList<>();
        // Enum values are matched through their property's model and dimension, so all values of
        // every property of the dimension come back in one query, ordered by number.
        for (DynamicObject row : QueryServiceHelper.query("bcm_propertyvalue", "id,number,name,property.id",
                new QFilter("property.model", "=", modelId).and("property.dimension", "=", dimensionId).toArray(), "number")) {
            EnumValue value = new EnumValue();
            value.setId(row.getLong("id"));
            value.setNumber(row.getString("number"));
            value.setName(row.getString("name"));
            value.setPropertyId(row.getLong("property.id"));
            list.add(value);
        }
        return list;
    }

    /**
     * 删除的成员：维度 id -> 成员 id；dimensionId 为 0 时为全部维度
     */
    public static Map<Long, List<Long>> getDeleteMembers(Long modelId, long dimensionId, Date modifyTime) {
        QFilter filter = new QFilter("model", "=", modelId);
        // Zero stands for all dimensions, so only the model filter remains.
        if (dimensionId != 0L) {
            filter.and("dimension", "=", dimensionId);
        }
        Map<Long, List<Long>> map = new HashMap<>();
        // The cutoff applies to deletetime here, not modifytime; no sort is given, so member order
        // within a list follows the query result.
        for (DynamicObject row : QueryServiceHelper.query("bcm_memberdeletelog", "dimension,memberid",
                since(filter, "deletetime", modifyTime).toArray())) {
            // Groups ids per dimension; for example rows (5, 11), (5, 12), (7, 20) give {5=[11,
            // 12], 7=[20]}, and a member logged twice appears twice.
            map.computeIfAbsent(row.getLong("dimension"), k -> new ArrayList<>()).add(row.getLong("memberid"));
        }
        return map;
    }

    /**
     * 情景编码 -> 期间编码：情景都按模型的全部明细期间
     */
    public static Map<String, List<String>> getScenarioPeriods(Long modelId) {
        // Leaf period numbers in dseq order, read once and used for every scenario.
        List<String> periods = leafNumbers("bcm_periodmembertree", modelId);
        Map<String, List<String>> map = new LinkedHashMap<>();
        for (String scenario : leafNumbers("bcm_scenemembertree", modelId)) {
            // Each scenario gets its own copy of the period list, so a caller editing one list
            // leaves the others intact; the LinkedHashMap keeps scenarios in dseq order.
            map.put(scenario, new ArrayList<>(periods));
        }
        return map;
    }

    private static List<String> leafNumbers(String entity, Long modelId) {
        List<String> numbers = new ArrayList<>();
        // Only leaf members of the given member tree entity for the model, ordered by dseq.
        for (DynamicObject row : QueryServiceHelper.query(entity, "number",
                new QFilter("model", "=", modelId).and("isleaf", "=", true).toArray(), "dseq")) {
            numbers.add(row.getString("number"));
        }
        return numbers;
    }

    public static List<PeriodMemberEx> getPeriodMemberEx(Long modelId, Date modifyTime) {
        // Unlike leafNumbers this reads all period members, leaves and parents alike, changed
        // since the cutoff.
        QFilter filter = since(new QFilter("model", "=", modelId), "modifytime", modifyTime);
        List<PeriodMemberEx> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_periodmembertree", "id,number,name,parent.id,dseq", filter.toArray(), "dseq")) {
            PeriodMemberEx period = new PeriodMemberEx();
            period.setId(row.getLong("id"));
            period.setNumber(row.getString("number"));
            period.setName(row.getString("name"));
            period.setParentId(row.getLong("parent.id"));
            period.setDseq(row.getInt("dseq"));
            list.add(period);
        }
        return list;
    }

    public static List<OrgBizChangeRecord> getEntityBizChangeRecord(Long modelId) {
        List<OrgBizChangeRecord> list = new ArrayList<>();
        // Fields of the bizchangerds entries are aliased to plain names so they can be read back
        // below.
        for (DynamicObject row : QueryServiceHelper.query("bcm_entitymembertree",
                "id,bizchangerds.changetype as changetype,bizchangerds.bizeffdate as bizeffdate,bizchangerds.bizexpdate as bizexpdate",
                new QFilter("model", "=", modelId).toArray())) {
            // Rows with a null change type carry no change record and are skipped.
            if (row.getString("changetype") == null) {
                continue;
            }
            OrgBizChangeRecord record = new OrgBizChangeRecord();
            record.setMemberId(row.getLong("id"));
            record.setChangeType(row.getString("changetype"));
            record.setBizEffDate(row.getDate("bizeffdate"));
            record.setBizExpDate(row.getDate("bizexpdate"));
            list.add(record);
        }
        return list;
    }

    public static List<OrgNameChangeRecord> getEntityNameChangeRecord(Long modelId) {
        List<OrgNameChangeRecord> list = new ArrayList<>();
        // Name changes come back ordered by effective date, so each member's later names follow
        // its earlier ones.
        for (DynamicObject row : QueryServiceHelper.query("bcm_orgnamechange", "member.id,name,effdate",
                new QFilter("model", "=", modelId).toArray(), "effdate")) {
            OrgNameChangeRecord record = new OrgNameChangeRecord();
            record.setMemberId(row.getLong("member.id"));
            record.setName(row.getString("name"));
            record.setEffDate(row.getDate("effdate"));
            list.add(record);
        }
        return list;
    }

    /**
     * time 不为空时只要 field 在其后的
     */
    private static QFilter since(QFilter filter, String field, Date time) {
        // The bound is inclusive: a row stamped exactly at time is returned.
        return time == null ? filter : filter.and(field, ">=", time);
    }

    private static String getMemberEntity(long dimensionId) {
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "membermodel", new QFilter("id", "=", dimensionId).toArray());
        // Null and empty membermodel both become null, the signal getDimMembers checks.
        return dim == null || dim.getString("membermodel") == null || dim.getString("membermodel").isEmpty()
                ? null : dim.getString("membermodel");
    }
}
