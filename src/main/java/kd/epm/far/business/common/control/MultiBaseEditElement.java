/*
 * Multi-select basedata element: it declares a mulref field to entityName, shows a
 * MulBasedataEdit, and caches the chosen records as comma-separated primary keys that fromCache
 * reloads from entityName.
 */
package kd.epm.far.business.common.control;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 多选基础资料（F7）元素，entityName 为所选资料的实体；页面缓存中存所选资料的 id（逗号分隔）
 */
public class MultiBaseEditElement extends Element {
    private static final long serialVersionUID = 1L;

    private final String entityName;
    private boolean fuzzySearch = true;

    public MultiBaseEditElement(String name, String sign, String entityName) {
        super(name, sign);
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * 输入时是否按文字模糊查找成员
     */
    public void setFuzzySearch(boolean fuzzySearch) {
        this.fuzzySearch = fuzzySearch;
    }

    @Override
    public String getFieldType() {
        return "mulref:" + entityName;
    }

    @Override
    public Control getControl(IFormView view) {
        MulBasedataEdit edit = bind(new MulBasedataEdit(), view);
        edit.setRefEntity(entityName);
        edit.setMustInput(isMustInput());
        return edit;
    }

    @Override
    protected String toCache(Object value) {
        // Values that are not iterable, such as an id string already joined, use the plain
        // toString conversion.
        if (!(value instanceof Iterable)) {
            return super.toCache(value);
        }
        StringJoiner ids = new StringJoiner(",");
        for (Object row : (Iterable<?>) value) {
            DynamicObject data = (DynamicObject) row;
            // Rows of a multi-select collection hold the record under fbasedataid, the column
            // cacheMainProp gives the row type; a bare record is taken as the member itself.
            // Example: rows for ids 11 and 12 give "11,12".
            DynamicObject member = data.containsProperty("fbasedataid") ? data.getDynamicObject("fbasedataid") : data;
            if (member != null) {
                ids.add(String.valueOf(member.getPkValue()));
            }
        }
        // An empty collection gives an empty string, which is stored rather than removed, so
        // getValue then returns an empty list.
        return ids.toString();
    }

    @Override
    protected Object fromCache(String cache) {
        List<DynamicObject> members = new ArrayList<>();
        // Empty pieces from a blank cache or doubled commas are skipped; every other piece must
        // parse as a long.
        for (String id : cache.split(",")) {
            if (!id.isEmpty()) {
                DynamicObject member = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(id), entityName);
                // Ids whose record no longer loads are dropped, so the list can be shorter than
                // the cached ids.
                if (member != null) {
                    members.add(member);
                }
            }
        }
        return members;
    }
}
