/*
 * Serializable report list entry with id, number, name, source template id and status: the fields
 * of Report without the permission class or chapters.
 */
package kd.epm.far.business.epmclient.dto;

import java.io.Serializable;

/**
 * 客户端的报告列表项
 */
public class ReportSimple implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    /**
     * Primitive long, so it reads 0 when never set.
     */
    private long templateId;
    private String status;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
