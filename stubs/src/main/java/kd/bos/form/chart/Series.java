package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Cosmic platform's chart series: a name, its values and its colour. */
public class Series {
    protected final String name;
    protected final List<Object> data = new ArrayList<>();
    protected String color;

    public Series(String name) {
        this.name = name;
    }

    public void setData(Number[] values) {
        data.clear();
        data.addAll(List.of(values));
    }

    public void setColor(String color) {
        this.color = color;
    }

    @Override
    public String toString() {
        return name + ": " + data;
    }
}
