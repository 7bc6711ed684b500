package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in for the Cosmic platform's app info, as the metadata service gives it in JSON. */
public class AppInfo {
    private String number;
    private LocaleString name;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
