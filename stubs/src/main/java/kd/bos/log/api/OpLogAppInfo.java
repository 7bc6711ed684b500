package kd.bos.log.api;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/** Stand-in for the Cosmic platform's operation log entry with its operation name and description texts. */
public class OpLogAppInfo extends AppLogInfo {
    public void setOpName(String opNumber, MultiLangEnumBridge opName) {
        this.opNumber = opNumber;
        this.opName = opName.loadKDString();
    }

    public void setOpDesc(MultiLangEnumBridge opDesc, String[] args) {
        this.opDescription = String.format(opDesc.loadKDString(), (Object[]) args);
    }

    public void setOpDesc(MultiLangEnumBridge opDesc) {
        this.opDescription = opDesc.loadKDString();
    }
}
