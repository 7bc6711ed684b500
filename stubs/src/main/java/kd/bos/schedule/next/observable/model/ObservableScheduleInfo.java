package kd.bos.schedule.next.observable.model;

/** Stand-in for the Cosmic scheduler's observed plan: a plan's job in a tenant's account. */
public class ObservableScheduleInfo {
    private final String scheduleId;
    private final String jobId;
    private final String tenantId;
    private final String accountId;
    private final String accountName;

    public ObservableScheduleInfo(String scheduleId, String jobId, String tenantId, String accountId, String accountName) {
        this.scheduleId = scheduleId;
        this.jobId = jobId;
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.accountName = accountName;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public String getJobId() {
        return jobId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    @Override
    public String toString() {
        return scheduleId + "/" + jobId + "@" + tenantId + "/" + accountId;
    }
}
