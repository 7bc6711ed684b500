package kd.bos.form.chart;

/** Stand-in for the Cosmic platform's line chart: category and value axes, line series. */
public class PointLineChart extends Chart {
    public Axis createXAxis(String axisName, AxisType type) {
        return axis(axisName, type);
    }

    public Axis createYAxis(String axisName, AxisType type) {
        return axis(axisName, type);
    }

    public LineSeries createSeries(String seriesName) {
        return add(new LineSeries(seriesName));
    }
}
