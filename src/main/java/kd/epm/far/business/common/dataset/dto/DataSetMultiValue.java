/*
 * Serializable bean for one value row of a multi-value dataset: id, number, name, sequence and
 * three formula fields. It holds no logic.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;

/**
 * 多值数据集的值（fidm_dataset_multivalue）
 */
public class DataSetMultiValue implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    private int seq;
    private String formula;
    /**
     * In PreviewDataSet the matching column value "1" marks a reference row, and any other value
     * marks an arithmetic formula row.
     */
    private String formulaType;
    private String formulaText;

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

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getFormulaType() {
        return formulaType;
    }

    public void setFormulaType(String formulaType) {
        this.formulaType = formulaType;
    }

    public String getFormulaText() {
        return formulaText;
    }

    public void setFormulaText(String formulaText) {
        this.formulaText = formulaText;
    }
}
