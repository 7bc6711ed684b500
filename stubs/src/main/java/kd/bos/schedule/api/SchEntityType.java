package kd.bos.schedule.api;

/** Stand-in for the Cosmic platform's scheduler entity kinds: each names the entity it is stored as. */
public enum SchEntityType {
    Job("sch_job"), Schedule("sch_schedule");

    private final String entityNumber;

    SchEntityType(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
