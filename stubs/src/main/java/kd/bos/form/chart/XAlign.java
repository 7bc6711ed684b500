package kd.bos.form.chart;

/** Stand-in for the Cosmic platform's horizontal alignment of a chart's legend or title. */
public enum XAlign {
    left, center, right
}
