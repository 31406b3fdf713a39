// Stand-in of the host platform: a combo field edit with its options.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) {
        this.comboItems = items == null ? new ArrayList<>() : items;
        print("combo " + key + ": " + comboItems);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
