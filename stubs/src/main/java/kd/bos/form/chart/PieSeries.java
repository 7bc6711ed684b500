package kd.bos.form.chart;

/** Stand-in for the Cosmic platform's pie series: named slices and the pie's radius. */
public class PieSeries extends Series {
    private String[] radius;

    public PieSeries(String name) {
        super(name);
    }

    public void addData(ItemValue value) {
        data.add(value);
    }

    public void setRadius(String inner, String outer) {
        radius = new String[] { inner, outer };
    }
}
