/*
 * Fills a combo control's options from a value-to-caption map and writes multi-select combo values
 * into the data model in comma-wrapped form.
 */
package kd.epm.far.business.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

/**
 * 下拉框的选项与多选值
 */
public class ComboEditUtil {

    /**
     * 选项：值 -> 显示名称
     */
    public static void buildComboEdit(Map<String, String> items, String comboKey, IFormView view) {
        ComboEdit comboEdit = view.getControl(comboKey);
        List<ComboItem> comboItems = new ArrayList<>(items == null ? 0 : items.size());
        if (items != null) {
            // Options follow the map's iteration order, so a LinkedHashMap or TreeMap controls
            // their order; a null map leaves the control with no options.
            items.forEach((value, caption) -> comboItems.add(new ComboItem(new LocaleString(caption), value)));
        }
        comboEdit.setComboItems(comboItems);
    }

    /**
     * 多选下拉框的值：以逗号分隔，首尾也带逗号
     */
    public static void buildComboEditValue(List<String> values, String comboKey, IDataModel model) {
        // Example: values [A, B] are stored as ",A,B,"; a null or empty list stores the empty
        // string.
        model.setValue(comboKey, values == null || values.isEmpty() ? "" : "," + String.join(",", values) + ",");
    }
}
