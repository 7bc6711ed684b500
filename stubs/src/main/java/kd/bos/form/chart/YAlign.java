package kd.bos.form.chart;

/** Stand-in for the Cosmic platform's vertical alignment of a chart's legend or title. */
public enum YAlign {
    top, center, bottom
}
