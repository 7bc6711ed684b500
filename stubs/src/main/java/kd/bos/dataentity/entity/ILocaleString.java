package kd.bos.dataentity.entity;

import java.util.Map;

/** Stand-in for the Cosmic platform's multi-language text. */
public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();

    void setLocaleValue(String value);
}
