// Stand-in of the host platform: a multi reference (F7) field edit.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
    public MulBasedataEdit() {
        setMultiSelect(true);
    }
}
