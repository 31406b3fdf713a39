/*
 * Describes one filter operator that the front end can offer: the operator sent back as value and
 * its display text as label.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;

/**
 * 前端可选的过滤运算符：value 为运算符，label 为显示名
 */
public class FilterVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String value;
    private String label;

    /**
     * Leaves both fields null for setters or a deserialiser to fill.
     */
    public FilterVo() {
    }

    public FilterVo(String value, String label) {
        this.value = value;
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
