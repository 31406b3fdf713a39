// Stand-in of the host platform: a split container whose panels can be hidden or folded.
package kd.bos.form.control;

public class SplitContainer extends Control {
    public void hidePanel(SplitDirection direction, boolean hide) {
        print("panel " + key + " " + direction + (hide ? " hidden" : " shown"));
    }

    public void changeFlexStatus(SplitDirection direction, boolean folded) {
        print("panel " + key + " " + direction + (folded ? " folded" : " unfolded"));
    }
}
