package kd.bos.form.chart;

/** Stand-in for the Cosmic platform's pie chart. */
public class PieChart extends Chart {
    public PieSeries createSeries(String seriesName) {
        return add(new PieSeries(seriesName));
    }
}
