/*
 * Groups the elements of one panel on a runtime page; key is the panel control that Page refreshes
 * with updateView.
 */
package kd.epm.far.business.common.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 动态页面上的一个面板（key 为面板控件），放若干元素
 */
public class Area implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String key;
    private final List<Element> elementList = new ArrayList<>();

    public Area(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void addElement(Element element) {
        elementList.add(element);
    }

    /**
     * Returns the live list in insertion order, so changes to it change the panel.
     */
    public List<Element> getElementListList() {
        return elementList;
    }
}
