package kd.bos.form.control.events;

/** Stand-in for the Cosmic platform's search listener: told of the text entered. */
public interface SearchEnterListener {
    void search(SearchEnterEvent evt);
}
