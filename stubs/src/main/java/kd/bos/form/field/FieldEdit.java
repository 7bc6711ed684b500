package kd.bos.form.field;

import kd.bos.form.control.Control;

/** Stand-in for the Cosmic platform's field editor: enabling it sets the field's enabled state on the view. */
public class FieldEdit extends Control {
    public void setEnable(String privilegeKey, boolean enable, int row) {
        view.setEnable(enable, key);
    }
}
