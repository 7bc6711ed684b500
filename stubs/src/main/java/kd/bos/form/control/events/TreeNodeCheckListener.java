package kd.bos.form.control.events;

/** Stand-in for the Cosmic platform's tree-node check listener. */
public interface TreeNodeCheckListener {
    void treeNodeCheck(TreeNodeCheckEvent evt);
}
