/*
 * Fills a combo box with items built from a list of key/value string arrays.
 */
package kd.epm.far.formplugin.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.far.common.common.util.DynamicEnum;

public class FormUtils {

	/*
	 * 将key、value集合自定义为下拉框的动态枚举
	 */
	public static void customDynamicEnum(final List<String[]> keysAndValues, final ComboEdit edit) {
		final List<ComboItem> items = new ArrayList<>(keysAndValues.size());
		// Each pair goes to a DynamicEnum constructed over the items list, and the list is set on
		// the combo only after every pair is consumed.
		keysAndValues.forEach(new DynamicEnum(items));
		edit.setComboItems(items);
	}

}
