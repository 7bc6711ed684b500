package kd.bos.form.control;

/** Stand-in for the Cosmic platform's label: the text it shows. */
public class Label extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String describe() {
        return text == null ? "" : text;
    }
}
