package kd.epm.far.common.common.util;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

/**
 * Turns {caption, value, ...} arrays into combo items, appended to the given list.
 */
public class DynamicEnum implements Consumer<String[]> {
    private final List<ComboItem> items;

    public DynamicEnum(List<ComboItem> items) {
        this.items = items;
    }

    @Override
    public void accept(String[] keyAndValue) {
        items.add(new ComboItem(new LocaleString(keyAndValue[0]), keyAndValue[1]));
    }
}
