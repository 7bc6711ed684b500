package kd.bos.form;

/** Stand-in for the Cosmic platform's message box answers. */
public enum MessageBoxResult {
    Yes, No, OK, Cancel
}
