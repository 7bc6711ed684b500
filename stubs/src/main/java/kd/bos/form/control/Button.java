package kd.bos.form.control;

/** Stand-in for the Cosmic platform's button: a control the user clicks (click() tells its listeners). */
public class Button extends Control {
}
