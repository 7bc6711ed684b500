package kd.bos.form.control;

/** Stand-in for the Cosmic platform's image control: the URL it shows. */
public class Image extends Control {
    private String url;

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String describe() {
        return url == null ? "" : url;
    }
}
