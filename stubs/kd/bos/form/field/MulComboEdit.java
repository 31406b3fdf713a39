// Stand-in of the host platform: a multi-select combo field edit.
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
