package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in for the Cosmic platform's control metadata built at run time: the control's key, id,
 * name, size, colour and style, turned by createControl() into the map a container adds.
 */
public class ControlAp {
    protected final Map<String, Object> props = new LinkedHashMap<>();

    public ControlAp() {
        props.put("type", getClass().getSimpleName().replaceAll("Ap$", ""));
    }

    public void setKey(String key) {
        props.put("key", key);
    }

    public void setId(String id) {
        props.put("id", id);
    }

    public void setParentId(String parentId) {
        props.put("parentId", parentId);
    }

    public void setName(LocaleString name) {
        props.put("name", name == null ? null : name.getLocaleValue());
    }

    public void setWidth(LocaleString width) {
        props.put("w", width.getLocaleValue());
    }

    public void setHeight(LocaleString height) {
        props.put("h", height.getLocaleValue());
    }

    public void setGrow(int grow) {
        props.put("grow", grow);
    }

    public void setShrink(int shrink) {
        props.put("shrink", shrink);
    }

    public void setForeColor(String foreColor) {
        props.put("fc", foreColor);
    }

    public void setStyle(Style style) {
        props.put("s", style.createStyle());
    }

    public Map<String, Object> createControl() {
        return new LinkedHashMap<>(props);
    }
}
