package kd.bos.metadata.dao;

/** Stand-in for the Cosmic platform's metadata log types with their stored values. */
public enum MetaLogType {
    Save(0), Deploy(1);

    private final int value;

    MetaLogType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
