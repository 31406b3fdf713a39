/*
 * Holds the key of an entry the form already has plus its column elements in insertion order;
 * Page.updatePage adds each column's sign as a field of that entry's row type.
 */
package kd.epm.far.business.common.control.entry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.common.control.Element;

/**
 * 动态页面上的分录：分录标识及其列（元素的标识为列字段）
 */
public class DynamicEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String key;
    private final List<Element> elements = new ArrayList<>();

    public DynamicEntry(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void addElement(Element element) {
        elements.add(element);
    }

    /**
     * Returns the live list, so elements added through it also become columns.
     */
    public List<Element> getElements() {
        return elements;
    }
}
