package kd.bos.form;

/** Stand-in for the Cosmic platform's ways of showing a form. */
public enum ShowType {
    Modal, MainNewTabPage, NewWindow, NonModal, InContainer, Floating
}
