package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

/** Stand-in for the Cosmic platform's label metadata (its text is the control's name). */
public class LabelAp extends ControlAp {
}
