/*
 * Plain text element bound to a TextEdit control, using Element's default string conversion for
 * its cached value.
 */
package kd.epm.far.business.common.control;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.TextEdit;

/**
 * 文本元素；entityName 为文本所列成员的实体（可为空）
 */
public class TextEditElement extends Element {
    private static final long serialVersionUID = 1L;

    private final String entityName;
    private String lock;

    public TextEditElement(String name, String sign, String entityName) {
        super(name, sign);
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * 锁定的状态（new、edit、view，逗号分隔）
     */
    public void setLock(String lock) {
        this.lock = lock;
    }

    @Override
    public String getFieldType() {
        // The field type is text whatever entityName holds; entityName plays no part in the field
        // or the control.
        return "text";
    }

    @Override
    public Control getControl(IFormView view) {
        return bind(new TextEdit(), view);
    }
}
