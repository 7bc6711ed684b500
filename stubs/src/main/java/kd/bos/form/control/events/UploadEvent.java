package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in for the Cosmic platform's event after an upload: the URLs of the uploaded files. */
public class UploadEvent extends EventObject {
    private final Object[] urls;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    public Object[] getUrls() {
        return urls;
    }
}
