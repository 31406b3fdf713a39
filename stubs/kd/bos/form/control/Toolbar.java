// Stand-in of the host platform: a toolbar; its items raise item clicks.
package kd.bos.form.control;

import kd.bos.form.control.events.ISuportClick;

public class Toolbar extends Control implements ISuportClick {
}
