package kd.bos.schedule.api;

/** Stand-in for the Cosmic scheduler's plan notification settings carried with a dispatched job. */
public class ScheduleMsgInfo {
    private long schPrincipal;
    private long msgreceiver;
    private boolean failNotify;
    private boolean successNotify;
    private boolean timeOut;
    private boolean aborted;
    private String notifyType;
    private String msgContent;

    public long getSchPrincipal() {
        return schPrincipal;
    }

    public void setSchPrincipal(long schPrincipal) {
        this.schPrincipal = schPrincipal;
    }

    public long getMsgreceiver() {
        return msgreceiver;
    }

    public void setMsgreceiver(long msgreceiver) {
        this.msgreceiver = msgreceiver;
    }

    public boolean isFailNotify() {
        return failNotify;
    }

    public void setFailNotify(boolean failNotify) {
        this.failNotify = failNotify;
    }

    public boolean isSuccessNotify() {
        return successNotify;
    }

    public void setSuccessNotify(boolean successNotify) {
        this.successNotify = successNotify;
    }

    public boolean isTimeOut() {
        return timeOut;
    }

    public void setTimeOut(boolean timeOut) {
        this.timeOut = timeOut;
    }

    public boolean isAborted() {
        return aborted;
    }

    public void setAborted(boolean aborted) {
        this.aborted = aborted;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }
}
