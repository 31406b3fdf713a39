// Stand-in of the host platform: a text field edit; clickable (button edit).
package kd.bos.form.field;

import kd.bos.form.control.events.ISuportClick;

public class TextEdit extends FieldEdit implements ISuportClick {
}
