/*
 * Describes panels, elements and entries added to a form at runtime. updatePage is the entry
 * point: it adds a data-model field for each panel element through cacheMainProp, refreshes each
 * panel, then adds entry columns to each entry's row type and refreshes that entry.
 * bindCtrlMapping copies element values from the page cache into fields that already exist, so it
 * only has an effect after those fields are added. The values themselves live in the page cache
 * through each Element.
 */
package kd.epm.far.business.common.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.far.business.common.control.entry.DynamicEntry;

/**
 * 动态页面：运行时加到表单上的面板与元素。元素的字段在取实体类型时加入（cacheMainProp），
 * 控件在取控件时按元素生成，取值暂存在页面缓存中。
 */
public class Page implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<Area> areaList = new ArrayList<>();
    private final List<DynamicEntry> entryList = new ArrayList<>();
    private boolean changeable;

    public void addArea(Area area) {
        areaList.add(area);
    }

    public List<Area> getAreaList() {
        return areaList;
    }

    public void addEntry(DynamicEntry entry) {
        entryList.add(entry);
    }

    /**
     * 页面已经画到视图上、字段有变化时为 true
     */
    public boolean isChangeable() {
        return changeable;
    }

    /**
     * Searches panels in insertion order and returns the first match, or null; entry columns are
     * not searched.
     */
    public Element findElementBySign(String sign) {
        for (Area area : areaList) {
            for (Element element : area.getElementListList()) {
                if (element.getSign().equals(sign)) {
                    return element;
                }
            }
        }
        return null;
    }

    /**
     * 把页面画到视图上：刷新各面板
     */
    public void updatePage(IFormView view) {
        // Set before fields are added and never reset afterwards.
        changeable = true;
        // 视图的数据模型随页面加入元素的字段
        cacheMainProp(view.getPageCache(), view.getModel().getDataEntityType().getProperties());
        // Fields are added before the refresh so each refreshed panel already has its fields in
        // the model.
        for (Area area : areaList) {
            view.updateView(area.getKey());
        }
        for (DynamicEntry entry : entryList) {
            addEntryProps(entry, view.getModel().getDataEntityType().getProperties());
            view.updateView(entry.getKey());
        }
    }

    /**
     * 把分录列的字段加到分录的行类型中（表单须已有该分录）
     */
    private static void addEntryProps(DynamicEntry entry, DataEntityPropertyCollection properties) {
        // A missing key or a property that is not a collection is skipped quietly, since columns
        // can only go into an existing entry's row type.
        if (!(properties.get(entry.getKey()) instanceof DynamicProperty)) {
            return;
        }
        DynamicObjectType row = ((DynamicProperty) properties.get(entry.getKey())).getItemType();
        for (Element element : entry.getElements()) {
            // Columns already in the row type are left alone, so calling updatePage again adds no
            // duplicates.
            if (row != null && !row.getProperties().containsKey(element.getSign())) {
                row.addProperty(element.getSign(), element.getFieldType());
            }
        }
    }

    /**
     * 把页面缓存中的元素取值绑定到数据模型上已有的字段
     */
    public void bindCtrlMapping(IFormView view) {
        IPageCache pageCache = view.getPageCache();
        DataEntityPropertyCollection properties = view.getModel().getDataEntityType().getProperties();
        for (Area area : areaList) {
            for (Element element : area.getElementListList()) {
                Object value = element.getValue(pageCache);
                // Only non-null cached values whose sign is already a model field are set; entry
                // columns are not touched.
                if (value != null && properties.containsKey(element.getSign())) {
                    view.getModel().setValue(element.getSign(), value);
                }
            }
        }
    }

    /**
     * 把元素的字段加到实体类型的属性中
     */
    public void cacheMainProp(IPageCache pageCache, DataEntityPropertyCollection properties) {
        for (Area area : areaList) {
            for (Element element : area.getElementListList()) {
                // Elements whose sign is already a property, or with no field type such as labels,
                // are skipped, so repeated calls add each field once.
                if (!properties.containsKey(element.getSign()) && element.getFieldType() != null) {
                    DynamicProperty property = new DynamicProperty(element.getSign(), element.getFieldType());
                    // A mulref field needs a row type: each row gets an id and an fbasedataid
                    // referencing the same entity, the layout MultiBaseEditElement.toCache reads;
                    // mulref:X gives fbasedataid of type ref:X.
                    if (property.isMulRef()) {
                        DynamicObjectType row = new DynamicObjectType(element.getSign());
                        row.addProperty("id", "long");
                        row.addProperty("fbasedataid", "ref:" + property.getRefEntity());
                        property.setItemType(row);
                    }
                    properties.add(property);
                }
            }
        }
    }
}
