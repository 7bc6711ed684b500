package kd.bos.schedule.api;

/** Stand-in for the Cosmic scheduler's repeat modes of a plan, each with its code in t_sch_schedule.frepeatmode. */
public enum ScheduleTypeNextEnums {
    Minutes("mi"), Hours("h"), Days("d"), Weeks("w"), Months("m"), Years("y"), Other("def");

    private final String code;

    ScheduleTypeNextEnums(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The mode of a repeat-mode code; custom crons and others are Other. */
    public static ScheduleTypeNextEnums ofCode(String code) {
        for (ScheduleTypeNextEnums t : values()) {
            if (t.code.equals(code)) {
                return t;
            }
        }
        return Other;
    }
}
