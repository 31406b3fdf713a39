package kd.epm.far.business.bcm.dto;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 当前用户对某模型某维度成员的查看权限。
 * 成员权限记录在 bcm_memberperm（model, dimension, member, user, perm），perm 为 "0" 表示无权；
 * 没有记录的成员可查看。
 */
public class BcmPermService {

    private static final String NO_PERM = "0";

    private final Long modelId;
    private final Long dimId;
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
        return !getNoPermIds().contains(memberId);
    }

    private Set<Long> getNoPermIds() {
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
