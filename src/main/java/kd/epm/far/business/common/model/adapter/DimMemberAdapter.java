/*
 * Reads the members of one model's dimensions through the dimension adapter it wraps. Each
 * dimension names its own member entity, and every query filters on that entity's dimension field.
 * getMemberRanges is the core: it turns each picked member and its range code into the concrete
 * members the range covers. DTOs built by toInfo carry range 10, so each listed or expanded member
 * stands only for itself.
 */
package kd.epm.far.business.common.model.adapter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimMemberRange;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.common.common.enums.RangeEnum;

/**
 * 体系维度成员的读取
 */
public class DimMemberAdapter {

    private final DimensionAdapter dimensionAdapter;

    public DimMemberAdapter(DimensionAdapter dimensionAdapter) {
        this.dimensionAdapter = dimensionAdapter;
    }

    /**
     * 按维度编码和成员编码取成员；维度或成员不存在时为 null
     */
    public DimMemberInfo findMemberByNumber(String dimNumber, String memberNumber) {
        // The dimension is matched by number, ignoring case, in the list that may come from the
        // thread cache; a dimension with no member entity returns null because there is no table
        // to query.
        DimensionInfo dim = DimensionUtils.getDimByNumber(dimensionAdapter.getDimList(), dimNumber);
        if (dim == null || dim.getEntityName() == null || dim.getEntityName().isEmpty()) {
            return null;
        }
        QFilter filter = new QFilter("dimension", "=", dim.getId()).and(new QFilter("number", "=", memberNumber));
        DynamicObject member = QueryServiceHelper.queryOne(dim.getEntityName(), "id,number,name", new QFilter[]{filter});
        if (member == null) {
            return null;
        }
        DimMemberInfo info = new DimMemberInfo();
        info.setId(member.getLong("id"));
        info.setNumber(member.getString("number"));
        info.setName(member.getString("name"));
        return info;
    }

    /**
     * 各所选成员按其范围展开为维度中的成员（成员本身、子成员、所有下级、明细成员……）
     */
    public List<DimMemberRange> getMemberRanges(DimensionInfo dim, List<DimMemberInfo> sources) {
        // One DimMemberRange is added per source even when the source is missing, so output index
        // i always matches sources index i.
        List<DimMemberRange> ranges = new ArrayList<>(sources.size());
        for (DimMemberInfo source : sources) {
            DimMemberRange range = new DimMemberRange(source);
            QFilter filter = new QFilter("dimension", "=", dim.getId()).and(new QFilter("id", "=", source.getId()));
            DynamicObject self = QueryServiceHelper.queryOne(dim.getEntityName(), "id,number,name,longnumber,isleaf", new QFilter[]{filter});
            // A source that is no longer in the dimension leaves its range with an empty member
            // list.
            if (self != null) {
                RangeEnum rangeEnum = RangeEnum.getRangeByVal(source.getRange());
                // A missing or zero range code is treated as 10, which keeps only the member
                // itself.
                int value = rangeEnum == null || rangeEnum == RangeEnum.VALUE_0 ? RangeEnum.VALUE_10.getValue() : rangeEnum.getValue();
                // && binds tighter than ||, so for code 60 the member is kept only when it is a
                // leaf, while codes 10, 30 and 50 always keep it.
                boolean withSelf = value == 10 || value == 30 || value == 50 || value == 60 && self.getBoolean("isleaf");
                if (withSelf) {
                    range.getMemberInfos().add(toInfo(self));
                }
                if (value != 10) {
                    QFilter below = new QFilter("dimension", "=", dim.getId());
                    // Codes 20 and 30 take the direct children by parent id; every other code
                    // takes all descendants by longnumber prefix.
                    if (value == 20 || value == 30) {
                        below.and(new QFilter("parent", "=", source.getId()));
                    } else {
                        // The trailing "!%" matches only members below: for longnumber A!B the
                        // pattern A!B!% matches A!B!C and A!B!C!D, but not A!B or A!BX.
                        below.and(new QFilter("longnumber", "like", self.getString("longnumber") + "!%"));
                    }
                    // Code 60 keeps only leaf descendants, so with the self rule above, picking
                    // leaf X with code 60 yields just X.
                    if (value == 60) {
                        below.and(new QFilter("isleaf", "=", true));
                    }
                    // Members are ordered by level, then dseq, so shallower members come first;
                    // the member itself, when kept, comes before them all.
                    for (DynamicObject member : QueryServiceHelper.query(dim.getEntityName(), "id,number,name",
                            new QFilter[]{below}, "level,dseq")) {
                        range.getMemberInfos().add(toInfo(member));
                    }
                }
            }
            ranges.add(range);
        }
        return ranges;
    }

    /**
     * 所选成员的显示名：成员本身为名称，其他范围为“名称(范围)”
     */
    public String getRangeName(DimMemberInfo source) {
        RangeEnum range = RangeEnum.getRangeByVal(source.getRange());
        // Null, 0, 10 and any code RangeEnum does not know show the plain name; any other code
        // appends its range name, giving "Name(RangeName)".
        if (range == null || range == RangeEnum.VALUE_0 || range == RangeEnum.VALUE_10) {
            return source.getName();
        }
        return String.format("%s(%s)", source.getName(), range.getName());
    }

    private static DimMemberInfo toInfo(DynamicObject member) {
        DimMemberInfo info = new DimMemberInfo();
        info.setId(member.getLong("id"));
        info.setNumber(member.getString("number"));
        info.setName(member.getString("name"));
        info.setRange(RangeEnum.VALUE_10.getValue());
        return info;
    }

    /**
     * @param fromCache 是否用同一线程内已读的维度
     */
    public DimMemberInfo findMemberByNumber(String dimNumber, String memberNumber, boolean fromCache) {
        return findMemberByNumber(dimNumber, memberNumber);
    }

    /**
     * 维度下编码或名称含关键字的成员，至多 top 个
     */
    public List<DimMemberInfo> getMemberList(DimensionInfo dim, String key, int top) {
        QFilter filter = new QFilter("dimension", "=", dim.getId());
        if (key != null && !key.isEmpty()) {
            // The or is nested inside the and, so a member matches when its number or name
            // contains key within this dimension; a null or empty key lists the dimension's
            // members, sorted by number and capped at top.
            filter.and(new QFilter("number", "like", "%" + key + "%").or(new QFilter("name", "like", "%" + key + "%")));
        }
        List<DimMemberInfo> members = new ArrayList<>();
        for (DynamicObject member : QueryServiceHelper.query(dim.getEntityName(), "id,number,name", new QFilter[]{filter}, "number", top)) {
            members.add(toInfo(member));
        }
        return members;
    }

    /**
     * 维度中这些编码的成员
     */
    public List<DimMemberInfo> getMemberIdsByNumber(DimensionInfo dim, List<String> numbers) {
        List<DimMemberInfo> members = new ArrayList<>();
        // Numbers with no member are left out, and a number repeated in the list still gives one
        // row per member.
        QFilter filter = new QFilter("dimension", "=", dim.getId()).and(new QFilter("number", "in", numbers));
        for (DynamicObject member : QueryServiceHelper.query(dim.getEntityName(), "id,number,name", new QFilter[]{filter})) {
            members.add(toInfo(member));
        }
        return members;
    }

    /**
     * 当前用户对维度成员的查看权限（bcm_memberperm 中 perm 为 0 的成员不可查看），作为字段上的过滤；都可查看时为 null
     */
    public QFilter getPerm(String field, Long dimId) {
        QFilter[] filters = {new QFilter("dimension", "=", dimId), new QFilter("user", "=", RequestContext.get().getCurrUserId()),
                new QFilter("perm", "=", "0")};
        List<Long> noPermIds = new ArrayList<>();
        // Only rows with perm "0" for the current user and this dimension are read, so members
        // with no perm row stay visible.
        for (DynamicObject row : QueryServiceHelper.query("bcm_memberperm", "member", filters)) {
            noPermIds.add(row.getLong("member"));
        }
        // A null result means no restriction, so callers must skip it rather than add it to a
        // filter list.
        return noPermIds.isEmpty() ? null : new QFilter(field, "not in", noPermIds);
    }
}
