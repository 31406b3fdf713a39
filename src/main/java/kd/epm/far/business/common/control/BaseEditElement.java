/*
 * Single-select basedata element: it declares a reference field to entityName, shows a
 * BasedataEdit, and keeps only the selected record's primary key in the page cache, reloading the
 * record on read.
 */
package kd.epm.far.business.common.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 基础资料（F7）元素，entityName 为所选资料的实体；页面缓存中存所选资料的 id
 */
public class BaseEditElement extends Element {
    private static final long serialVersionUID = 1L;

    private final String entityName;

    public BaseEditElement(String name, String sign, String entityName) {
        super(name, sign);
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    @Override
    public String getFieldType() {
        return "ref:" + entityName;
    }

    @Override
    public Control getControl(IFormView view) {
        return bind(new BasedataEdit(), view);
    }

    @Override
    protected String toCache(Object value) {
        // A selected record is cached as its primary key text; any other value, such as an id
        // already at hand, uses the plain toString conversion.
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return super.toCache(value);
    }

    @Override
    protected Object fromCache(String cache) {
        // The cached text must parse as a long, otherwise Long.valueOf throws
        // NumberFormatException.
        return BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(cache), entityName);
    }
}
