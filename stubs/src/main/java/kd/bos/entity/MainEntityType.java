package kd.bos.entity;

/** Stand-in for the Cosmic platform's main entity type (a form's or a bill's entity). */
public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }
}
