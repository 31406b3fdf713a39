/*
 * Serializable holder for a user's id, number and name, as built by UserHelper.getUserInfo; all
 * three fields are final and set only by the constructor.
 */
package kd.epm.far.business.common.user.dto;

import java.io.Serializable;

/**
 * 当前用户
 */
public class UserInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String number;
    private final String name;

    public UserInfo(long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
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
}
