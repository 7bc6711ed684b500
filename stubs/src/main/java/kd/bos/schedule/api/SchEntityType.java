package kd.bos.schedule.api;

/** Stand-in for the Cosmic scheduler's entity types, each with the number of its entity. */
public enum SchEntityType {
    Job("sch_job"), Schedule("sch_schedule"), Task("sch_task"), TaskDefine("sch_taskdefine");

    private final String entityNumber;

    SchEntityType(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
