package kd.bos.form.control.events;

/** Stand-in for the Cosmic platform's upload listener. */
public interface UploadListener {
    default void beforeUpload(BeforeUploadEvent evt) {
    }

    default void afterUpload(UploadEvent evt) {
    }
}
