package kd.bos.entity;

/** Stand-in for the Cosmic platform's main entity type (a form's or a bill's entity). */
public class MainEntityType extends EntityType {
    private String bizAppNumber;

    public MainEntityType(String name) {
        super(name);
    }

    /** The number of the app the entity belongs to ("app" in its metadata). */
    public String getBizAppNumber() {
        return bizAppNumber;
    }

    public void setBizAppNumber(String bizAppNumber) {
        this.bizAppNumber = bizAppNumber;
    }
}
