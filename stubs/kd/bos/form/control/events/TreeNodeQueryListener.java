// Stand-in of the host platform: listener of tree node children queries (lazy expand).
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    void queryTreeNodeChildren(TreeNodeEvent evt);
}
