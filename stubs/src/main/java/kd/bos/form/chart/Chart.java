package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

/**
 * Stand-in for the Cosmic platform's chart control: its title, axes, series and display options.
 * bindData sends them to the client; a series or axis created after that starts the next drawing.
 */
public class Chart extends Control {
    protected final List<Axis> axes = new ArrayList<>();
    protected final List<Series> series = new ArrayList<>();
    protected final Map<String, Object> props = new LinkedHashMap<>();
    private LocaleString name;
    private boolean bound;

    protected <S extends Series> S add(S s) {
        restart();
        series.add(s);
        return s;
    }

    protected Axis axis(String axisName, AxisType type) {
        restart();
        Axis a = new Axis(axisName, type);
        axes.add(a);
        return a;
    }

    private void restart() {
        if (bound) {
            axes.clear();
            series.clear();
            bound = false;
        }
    }

    public void bindData(Object bindingContext) {
        bound = true;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setShowLegend(boolean show) {
        props.put("legend", show);
    }

    public void setShowTooltip(boolean show) {
        props.put("tooltip", show);
    }

    public void setShowTitle(boolean show) {
        props.put("title", show);
    }

    public boolean isLegendVertical() {
        return false;
    }

    public void setLegendAlign(XAlign x, YAlign y) {
        props.put("legendAlign", x + " " + y);
    }

    public void setTitleAlign(XAlign x, YAlign y) {
        props.put("titleAlign", x + " " + y);
    }

    public void addProperty(String prop, Object value) {
        props.put(prop, value);
    }

    @Override
    public String describe() {
        if (!bound) {
            return "";
        }
        StringBuilder sb = new StringBuilder(name == null ? "" : name.toString());
        axes.forEach(a -> sb.append(" | ").append(a));
        series.forEach(s -> sb.append(" | ").append(s));
        return sb.toString();
    }
}
