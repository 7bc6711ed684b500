package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the Cosmic platform's margin of a control's style (sides as CSS lengths). */
public class Margin {
    private final Map<String, Object> sides = new LinkedHashMap<>();

    public void setLeft(String left) {
        sides.put("l", left);
    }

    public void setRight(String right) {
        sides.put("r", right);
    }

    public Map<String, Object> createStyle() {
        return new LinkedHashMap<>(sides);
    }
}
