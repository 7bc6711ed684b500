package kd.bos.form.chart;

/** Stand-in for the Cosmic platform's chart axis types. */
public enum AxisType {
    category, value
}
