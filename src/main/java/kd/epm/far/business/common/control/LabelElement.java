/*
 * Display-only element whose control is a Label showing its name, with no data field behind it.
 */
package kd.epm.far.business.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;

/**
 * 文本标签元素：只显示文字，没有字段
 */
public class LabelElement extends Element {
    private static final long serialVersionUID = 1L;

    /**
     * Takes key before name, the reverse of Element's constructor.
     */
    public LabelElement(String key, String name) {
        super(name, key);
    }

    @Override
    public String getFieldType() {
        // A null field type makes Page.cacheMainProp add no data-model field for a label.
        return null;
    }

    @Override
    public Control getControl(IFormView view) {
        // Built without bind, so the label is keyed and attached to the view but given no model.
        Label label = new Label();
        label.setKey(getSign());
        label.setView(view);
        label.setText(getName());
        return label;
    }
}
