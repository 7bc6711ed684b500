package kd.bos.entity;

/** Stand-in for the Cosmic platform's basedata entity type. */
public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }
}
