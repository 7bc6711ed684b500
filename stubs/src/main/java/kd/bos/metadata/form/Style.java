package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the Cosmic platform's control style (here its margin). */
public class Style {
    private Margin margin;

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    public Map<String, Object> createStyle() {
        Map<String, Object> s = new LinkedHashMap<>();
        if (margin != null) {
            s.put("m", margin.createStyle());
        }
        return s;
    }
}
