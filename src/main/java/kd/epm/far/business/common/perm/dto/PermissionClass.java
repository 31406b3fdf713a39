/*
 * Immutable, serializable value pairing a permission class's id, number and name with the current
 * user's code for it, as filled by PermissionHelper.getPermissionClasses.
 */
package kd.epm.far.business.common.perm.dto;

import java.io.Serializable;

/**
 * 权限类，及当前用户对它的数据权限（1 无权限，2 只读，3 读写；体系管理员为空）
 */
public class PermissionClass implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String number;
    private final String name;
    /**
     * Kept as a string so the empty administrator value fits alongside the digit codes.
     */
    private final String perm;

    public PermissionClass(long id, String number, String name, String perm) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.perm = perm;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getPerm() {
        return perm;
    }
}
