/*
 * Serializable bean for a calculated column: its number, name, expression and sequence. It holds
 * no logic.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;

/**
 * 数据集管理的计算列
 */
public class DatasetCalculateVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    private String expression;
    /**
     * A primitive int, so an unset sequence reads as 0.
     */
    private int seq;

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

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
