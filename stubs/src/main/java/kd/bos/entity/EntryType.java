package kd.bos.entity;

/** Stand-in for the Cosmic platform's entry (child rows) type. */
public class EntryType extends EntityType {
    public EntryType(String name) {
        super(name);
    }
}
