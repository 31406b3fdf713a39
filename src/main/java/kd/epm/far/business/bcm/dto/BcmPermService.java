/*
 * Answers the current user's view rights on one dimension of one model from bcm_memberperm rows.
 * hasPerm and getPermQFilter share one set of denied member ids, loaded the first time either is
 * called and kept for the life of the instance. getPerm runs its own query on every call and sorts
 * all rows into the three sets of a BCMPerm.
 */
package kd.epm.far.business.bcm.dto;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.common.common.enums.PermEnum;

/**
 * 当前用户对某模型某维度成员的查看权限。
 * 成员权限记录在 bcm_memberperm（model, dimension, member, user, perm），perm 为 "0" 表示无权；
 * 没有记录的成员可查看。
 */
public class BcmPermService {

    private static final String NO_PERM = "0";

    private final Long modelId;
    private final Long dimId;
    /**
     * Stays null until first use; changes to bcm_memberperm made after loading are not seen by
     * this instance.
     */
    private Set<Long> noPermIds;

    public BcmPermService(Long modelId, Long dimId) {
        this.modelId = modelId;
        this.dimId = dimId;
    }

    /**
     * 可查看成员的过滤
     *
     * @param field 成员 id 字段
     */
    public QFilter getPermQFilter(String field) {
        return new QFilter(field, "not in", getNoPermIds());
    }

    public boolean hasPerm(Long memberId) {
        // A member id with no "0" row counts as visible, including ids that have no row at all.
        return !getNoPermIds().contains(memberId);
    }

    /**
     * 各权限的成员（perm：0 无权、1 只读、2 读写）；没有记录的成员可读写
     */
    public BCMPerm getPerm() {
        BCMPerm perm = new BCMPerm();
        perm.setDefaultPerm(PermEnum.READWRITE.getValue());
        QFilter[] filters = {new QFilter("model", "=", modelId), new QFilter("dimension", "=", dimId),
                new QFilter("user", "=", RequestContext.get().getCurrUserId())};
        for (DynamicObject row : QueryServiceHelper.query("bcm_memberperm", "member,perm", filters)) {
            String value = row.getString("perm");
            // Rows with "1" go to the read set; any other value apart from "0" goes to the write
            // set.
            Set<Long> set = NO_PERM.equals(value) ? perm.getNoPermSets()
                    : "1".equals(value) ? perm.getReadPermSets() : perm.getWritePermSets();
            set.add(row.getLong("member"));
        }
        return perm;
    }

    private Set<Long> getNoPermIds() {
        // The query runs only once per instance; it filters on perm "0" so only denied members are
        // read.
        if (noPermIds == null) {
            noPermIds = new HashSet<>();
            QFilter[] filters = {new QFilter("model", "=", modelId), new QFilter("dimension", "=", dimId),
                    new QFilter("user", "=", RequestContext.get().getCurrUserId()), new QFilter("perm", "=", NO_PERM)};
            for (DynamicObject row : QueryServiceHelper.query("bcm_memberperm", "member", filters)) {
                noPermIds.add(row.getLong("member"));
            }
        }
        return noPermIds;
    }
}
