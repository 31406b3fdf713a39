/*
 * Callback that returns member objects for a set of ids; it can be written as a lambda.
 */
package kd.epm.far.business.bcm.dimension;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按 id 取存储成员（共享成员引用的原成员），字段与成员树查询一致
 */
@FunctionalInterface
public interface StoredMemberFetch {
    DynamicObject[] fetch(Set<Long> ids);
}
