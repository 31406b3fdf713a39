/*
 * Dropdown element that hands its fixed option list to a ComboEdit control bound to its sign.
 */
package kd.epm.far.business.common.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

/**
 * 下拉元素：选项为枚举项
 */
public class ComboEditElement extends Element {
    private static final long serialVersionUID = 1L;

    private final List<ComboItem> comboItems;
    private boolean dragable;
    private boolean dropable;
    private int basedataEditStyle;

    /**
     * Takes sign before name, the reverse of Element's constructor; a null option list becomes
     * empty, so getControl never sets a null list.
     */
    public ComboEditElement(String sign, String name, List<ComboItem> comboItems) {
        super(name, sign);
        this.comboItems = comboItems == null ? new ArrayList<>() : comboItems;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    /**
     * Only forwards to Element.setMustInput.
     */
    public void setMustinput(boolean mustInput) {
        setMustInput(mustInput);
    }

    public void setDragable(boolean dragable) {
        this.dragable = dragable;
    }

    public void setDropable(boolean dropable) {
        this.dropable = dropable;
    }

    public void setBasedataEditStyle(int basedataEditStyle) {
        this.basedataEditStyle = basedataEditStyle;
    }

    @Override
    public String getFieldType() {
        return "combo";
    }

    @Override
    public Control getControl(IFormView view) {
        ComboEdit edit = bind(new ComboEdit(), view);
        edit.setComboItems(comboItems);
        return edit;
    }
}
