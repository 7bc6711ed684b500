package kd.bos.form;

/** Stand-in for the Cosmic platform's message box buttons. */
public enum MessageBoxOptions {
    YesNo, OKCancel, OK, YesNoCancel
}
