package kd.bos.form.chart;

/** Stand-in for the Cosmic platform's line series: values per category and its line and point colours. */
public class LineSeries extends Series {
    private String lineColor;
    private String itemColor;

    public LineSeries(String name) {
        super(name);
    }

    public void setLineColor(String lineColor) {
        this.lineColor = lineColor;
    }

    public void setItemColor(String itemColor) {
        this.itemColor = itemColor;
    }
}
