package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in for the Cosmic platform's tree-node check event: the node and whether it is now checked. */
public class TreeNodeCheckEvent extends EventObject {
    private final Object nodeId;
    private final Boolean checked;

    public TreeNodeCheckEvent(Object source, Object nodeId, Boolean checked) {
        super(source);
        this.nodeId = nodeId;
        this.checked = checked;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public Boolean getChecked() {
        return checked;
    }
}
