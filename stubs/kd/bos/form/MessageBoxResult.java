// Stand-in of the host platform: the button a user answered a message box with.
package kd.bos.form;

public enum MessageBoxResult {
    None, Yes, No, Cancel, OK;

    public int getValue() {
        return ordinal();
    }
}
