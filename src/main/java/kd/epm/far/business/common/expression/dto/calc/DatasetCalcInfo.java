/*
 * Mutable, serializable carrier of a dataset's identity, its source code and source id, the
 * disclosure model it belongs to, and its result columns. Both collections start empty, and
 * ExpressionDSHelper fills them through the getters, which return the live collections.
 */
package kd.epm.far.business.common.expression.dto.calc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 计算与筛选用的数据集信息：来源、结果列，以及其中的度量（金额）列
 */
public class DatasetCalcInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String type;
    private Long discModelId;
    private String dataSrcType;
    private Long dataSrcId;
    /**
     * Kept in the order added; duplicates are kept.
     */
    private List<DataSetCaclColumn> columns = new ArrayList<>();
    /**
     * LinkedHashSet keeps insertion order and drops duplicates, so a measure listed twice in value
     * appears twice in columns but only once here.
     */
    private Set<String> moneySet = new LinkedHashSet<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getDiscModelId() {
        return discModelId;
    }

    public void setDiscModelId(Long discModelId) {
        this.discModelId = discModelId;
    }

    public String getDataSrcType() {
        return dataSrcType;
    }

    public void setDataSrcType(String dataSrcType) {
        this.dataSrcType = dataSrcType;
    }

    public Long getDataSrcId() {
        return dataSrcId;
    }

    public void setDataSrcId(Long dataSrcId) {
        this.dataSrcId = dataSrcId;
    }

    public List<DataSetCaclColumn> getColumns() {
        return columns;
    }

    /**
     * Replaces the whole list, so columns added earlier are dropped.
     */
    public void setColumns(List<DataSetCaclColumn> columns) {
        this.columns = columns;
    }

    public Set<String> getMoneySet() {
        return moneySet;
    }

    /**
     * Replaces the whole set, so measures added earlier are dropped.
     */
    public void setMoneySet(Set<String> moneySet) {
        this.moneySet = moneySet;
    }
}
