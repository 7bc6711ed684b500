package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

/** Stand-in for the Cosmic platform's toolbar: its items' clicks go to the item-click listeners, its uploads to the upload listeners. */
public class Toolbar extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** The client uploaded a file (already kept behind its URL): before-upload with its name, then after-upload with its URL. */
    public void upload(String fileName, String url) {
        List<Map<String, Object>> infos = new ArrayList<>();
        infos.add(Map.of("name", fileName, "url", url));
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.beforeUpload(new BeforeUploadEvent(this, infos));
        }
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.afterUpload(new UploadEvent(this, new Object[] { url }));
        }
    }
}
