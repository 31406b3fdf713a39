/*
 * Mutable holder for the result of BcmPermService.getPerm: a default permission code and three
 * sets of member ids, for no access, read and write.
 */
package kd.epm.far.business.bcm.dto;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * 当前用户对一个维度成员的权限：缺省权限与各权限的成员
 */
public class BCMPerm implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * An Integer, so it stays null until setDefaultPerm is called.
     */
    private Integer defaultPerm;
    /**
     * The sets start empty and getPerm adds to them through the getters; the setters keep the
     * given set itself, not a copy.
     */
    private Set<Long> readPermSets = new HashSet<>();
    private Set<Long> writePermSets = new HashSet<>();
    private Set<Long> noPermSets = new HashSet<>();

    public Integer getDefaultPerm() {
        return defaultPerm;
    }

    public void setDefaultPerm(Integer defaultPerm) {
        this.defaultPerm = defaultPerm;
    }

    public Set<Long> getReadPermSets() {
        return readPermSets;
    }

    public void setReadPermSets(Set<Long> readPermSets) {
        this.readPermSets = readPermSets;
    }

    public Set<Long> getWritePermSets() {
        return writePermSets;
    }

    public void setWritePermSets(Set<Long> writePermSets) {
        this.writePermSets = writePermSets;
    }

    public Set<Long> getNoPermSets() {
        return noPermSets;
    }

    public void setNoPermSets(Set<Long> noPermSets) {
        this.noPermSets = noPermSets;
    }
}
