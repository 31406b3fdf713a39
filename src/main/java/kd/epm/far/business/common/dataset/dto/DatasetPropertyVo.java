/*
 * Describes one column of a dataset: its id, name, column number and source. The type is an
 * integer code, and the column carries its own list of filters. Apart from the filter list
 * starting empty, it is a plain serialisable bean.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据集的一列：source 为维度编码（或 extend、SourceEntity、布局实体），number 为列编码，
 * type 为 ColumnTypeEnum 的编码，filters 为该列的过滤条件
 */
public class DatasetPropertyVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String number;
    private String propertyNumber;
    private String source;
    /**
     * Boxed Integer, so a column whose type code was never set reads null, and unboxing it without
     * a check throws.
     */
    private Integer type;
    /**
     * Starts as an empty list, so a new column can have filters added without a null check; only
     * an explicit setFilters(null) makes the getter return null.
     */
    private List<DatasetFilterVo> filters = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPropertyNumber() {
        return propertyNumber;
    }

    public void setPropertyNumber(String propertyNumber) {
        this.propertyNumber = propertyNumber;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public List<DatasetFilterVo> getFilters() {
        return filters;
    }

    public void setFilters(List<DatasetFilterVo> filters) {
        this.filters = filters;
    }
}
