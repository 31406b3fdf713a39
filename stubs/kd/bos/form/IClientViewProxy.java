// Stand-in of the host platform: the channel of a view to its client page (actions and control method calls).
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String actionName, Object param);

    void invokeControlMethod(String key, String methodName, Object... args);

    /** The client state of a control; a combo's "st" lists its items as [caption, value]. */
    Object getControlMetaState(String key);
}
