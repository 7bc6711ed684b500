package kd.bos.inte.api;

/** Stand-in for the Cosmic platform's enabled language: number, name, default flag. */
public class EnabledLang {
    private final String number;
    private final String name;
    private final boolean isDefault;

    public EnabledLang(String number, String name, boolean isDefault) {
        this.number = number;
        this.name = name;
        this.isDefault = isDefault;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Boolean getIsDefault() {
        return isDefault;
    }
}
