package kd.bos.log.api;

import java.util.Date;

/** Stand-in for the Cosmic platform's operation log entry: who did what to which object, when and from where. */
public class AppLogInfo {
    protected Long userID;
    protected String bizAppID;
    protected String bizObjID;
    protected long orgID;
    protected Date opTime;
    protected String clientType;
    protected String clientIP;
    protected String opNumber;
    protected String opName;
    protected String opDescription;

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public void setOrgID(long orgID) {
        this.orgID = orgID;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }
}
