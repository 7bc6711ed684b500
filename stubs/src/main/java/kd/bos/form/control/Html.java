package kd.bos.form.control;

/** Stand-in for the Cosmic platform's HTML control: the content it shows (printed with its line breaks). */
public class Html extends Control {
    private String content = "";

    public void setConent(String content) {
        this.content = content == null ? "" : content;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String describe() {
        return content.replaceAll("</?br>", "\n").replaceAll("<[^>]+>", "").replaceAll("(?m)^\\s*\\n", "").trim();
    }
}
