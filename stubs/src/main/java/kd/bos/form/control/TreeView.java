package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;

/**
 * Stand-in for the Cosmic platform's tree view: the nodes it shows and the ones checked (checking a
 * node checks its subtree, as the client does); describe() draws the tree with its check marks.
 */
public class TreeView extends Control {
    private TreeNode root;
    private final Set<String> checked = new LinkedHashSet<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void addNode(TreeNode node) {
        root = node;
        checked.clear();
    }

    /** Shows the node anew (its subtree loses its check marks). */
    public void updateNode(TreeNode node) {
        TreeNode old = root == null ? null : root.getTreeNode(node.getId());
        if (old == null || old == root) {
            root = node;
            checked.clear();
            return;
        }
        forEach(old, n -> checked.remove(n.getId()));
        TreeNode parent = root.getTreeNode(old.getParentid());
        parent.getChildren().set(parent.getChildren().indexOf(old), node);
    }

    public TreeNode getRoot() {
        return root;
    }

    public void checkNodes(List<TreeNode> nodes) {
        for (TreeNode n : nodes) {
            mark(n.getId(), true);
        }
    }

    public void uncheckNodes(List<String> nodeIds) {
        for (String id : nodeIds) {
            mark(id, false);
        }
    }

    /** The user checks or unchecks a node (by id or text): its subtree follows, then the listeners are told. */
    public void check(String idOrText, boolean check) {
        TreeNode n = find(root, idOrText);
        if (n == null) {
            throw new IllegalArgumentException("no node " + idOrText + " in " + key);
        }
        mark(n.getId(), check);
        for (TreeNodeCheckListener l : new ArrayList<>(checkListeners)) {
            l.treeNodeCheck(new TreeNodeCheckEvent(this, n.getId(), check));
        }
    }

    private void mark(String id, boolean check) {
        TreeNode n = root == null ? null : root.getTreeNode(id);
        if (n != null) {
            forEach(n, x -> {
                if (check) {
                    checked.add(x.getId());
                } else {
                    checked.remove(x.getId());
                }
            });
        }
    }

    private static TreeNode find(TreeNode n, String idOrText) {
        if (n == null || idOrText.equals(n.getId()) || idOrText.equals(n.getText())) {
            return n;
        }
        for (TreeNode c : n.getChildren() == null ? new ArrayList<TreeNode>() : n.getChildren()) {
            TreeNode f = find(c, idOrText);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    private static void forEach(TreeNode n, java.util.function.Consumer<TreeNode> action) {
        action.accept(n);
        if (n.getChildren() != null) {
            for (TreeNode c : n.getChildren()) {
                forEach(c, action);
            }
        }
    }

    public TreeState getTreeState() {
        return new TreeState();
    }

    /** The checked nodes as the client reports them: id, parentid, text and whether it is a parent. */
    public class TreeState {
        public List<Map<String, String>> getCheckedNodes() {
            List<Map<String, String>> nodes = new ArrayList<>();
            if (root != null) {
                forEach(root, n -> {
                    if (checked.contains(n.getId())) {
                        Map<String, String> m = new LinkedHashMap<>();
                        m.put("id", n.getId());
                        m.put("parentid", n.getParentid());
                        m.put("text", n.getText());
                        m.put("isParent", String.valueOf(n.getChildren() != null && !n.getChildren().isEmpty()));
                        nodes.add(m);
                    }
                });
            }
            return nodes;
        }

        public List<Map<String, Object>> getSelectedNodes() {
            List<Map<String, Object>> nodes = new ArrayList<>();
            getCheckedNodes().forEach(n -> nodes.add(new LinkedHashMap<>(n)));
            return nodes;
        }
    }

    @Override
    public String describe() {
        if (root == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        draw(root, "", sb);
        return sb.toString().trim();
    }

    private void draw(TreeNode n, String indent, StringBuilder sb) {
        sb.append('\n').append(indent).append(checked.contains(n.getId()) ? "[x] " : "[ ] ").append(n.getText());
        if (n.getChildren() != null) {
            for (TreeNode c : n.getChildren()) {
                draw(c, indent + "  ", sb);
            }
        }
    }
}
