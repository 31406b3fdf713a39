// Stand-in of the host platform: a side of a split container.
package kd.bos.form.control;

public enum SplitDirection {
    left, right, up, down
}
