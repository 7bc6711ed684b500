package kd.bos.form.chart;

/** Stand-in for the Cosmic platform's histogram: category and value axes, bar series. */
public class HistogramChart extends Chart {
    public Axis createXAxis(String axisName, AxisType type) {
        return axis(axisName, type);
    }

    public Axis createYAxis(String axisName, AxisType type) {
        return axis(axisName, type);
    }

    public BarSeries createSeries(String seriesName) {
        return add(new BarSeries(seriesName));
    }
}
