package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

/** Stand-in for the Cosmic platform's vector icon metadata: an icon font class. */
public class VectorAp extends ControlAp {
    public void setfontClass(String fontClass) {
        props.put("fontClass", fontClass);
    }
}
