package kd.bos.form.chart;

/** Stand-in for the Cosmic platform's bar series: values per category and the bar width. */
public class BarSeries extends Series {
    private String barWidth;

    public BarSeries(String name) {
        super(name);
    }

    public void addData(ItemValue value) {
        data.add(value);
    }

    public void setBarWidth(String barWidth) {
        this.barWidth = barWidth;
    }
}
