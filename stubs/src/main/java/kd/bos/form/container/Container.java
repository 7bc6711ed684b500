package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

/**
 * Stand-in for the Cosmic platform's container: holds the controls a plugin adds at run time
 * (as built by ControlAp.createControl()); describe() prints one line per added control.
 */
public class Container extends Control {
    private final List<Map<String, Object>> added = new ArrayList<>();

    public void addControls(List<Map<String, Object>> items) {
        added.addAll(items);
    }

    public List<Map<String, Object>> getAddedControls() {
        return added;
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> item : added) {
            StringBuilder texts = new StringBuilder();
            texts(item, texts);
            sb.append(sb.length() == 0 ? "" : "\n").append(item.get("key")).append(':').append(texts);
        }
        return sb.toString();
    }

    /** The texts of a control and its children in order, each label with its colour. */
    @SuppressWarnings("unchecked")
    private static void texts(Map<String, Object> control, StringBuilder sb) {
        if (control.get("name") != null) {
            sb.append(' ').append(control.get("name"));
            if (control.get("fc") != null) {
                sb.append('(').append(control.get("fc")).append(')');
            }
        }
        if (control.get("fontClass") != null) {
            sb.append(" [").append(control.get("fontClass")).append(']');
        }
        Object items = control.get("items");
        if (items instanceof List) {
            for (Object child : (List<Object>) items) {
                texts((Map<String, Object>) child, sb);
            }
        }
    }
}
