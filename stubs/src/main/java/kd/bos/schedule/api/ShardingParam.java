package kd.bos.schedule.api;

/** Stand-in for the Cosmic scheduler's sharding parameter: one shard's key and value. */
public class ShardingParam {
    private String key;
    private String value;

    public ShardingParam() {
    }

    public ShardingParam(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
