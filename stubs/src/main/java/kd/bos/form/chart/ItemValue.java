package kd.bos.form.chart;

/** Stand-in for the Cosmic platform's named chart value (a pie slice) with its colour. */
public class ItemValue {
    private final String name;
    private final Number value;
    private String color;

    public ItemValue(String name, Number value) {
        this.name = name;
        this.value = value;
    }

    public ItemValue(Number value, String color) {
        this(null, value);
        this.color = color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getColor() {
        return color;
    }

    @Override
    public String toString() {
        return name == null ? String.valueOf(value) : name + "=" + value;
    }
}
