/*
 * Immutable, serializable value holding one page operation's permission requirement;
 * getFunctionNoPermissions builds one from each bcm_permitem row the current user lacks.
 */
package kd.epm.far.business.common.perm.dto;

import java.io.Serializable;

/**
 * 页面操作的功能权限项：表单、操作，及其权限实体与权限项
 */
public class FunctionPermItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String formId;
    private final String opKey;
    private final String entity;
    private final String permItem;

    /**
     * Values are stored exactly as given, with no null checks.
     */
    public FunctionPermItem(String formId, String opKey, String entity, String permItem) {
        this.formId = formId;
        this.opKey = opKey;
        this.entity = entity;
        this.permItem = permItem;
    }

    public String getFormId() {
        return formId;
    }

    public String getOpKey() {
        return opKey;
    }

    public String getEntity() {
        return entity;
    }

    public String getPermItem() {
        return permItem;
    }
}
