// Stand-in of the host platform: a text field edit; clickable (button edit).
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
