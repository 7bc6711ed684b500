package kd.bos.form.control;

/** Stand-in for the Cosmic platform's toolbar: its items' clicks go to the item-click listeners. */
public class Toolbar extends Control {
}
