/*
 * Maps each job parameter type to its code string. getParamType(String) finds the constant for a
 * code by scanning values() in order, and gives null for a null or unknown code.
 */
package kd.bos.schedule.formplugin;

/**
 * 作业参数类型：编码即参数分录 paramtype 下拉的值（8 为基础资料）。
 */
public enum ParamTypeEnum {
    TEXT("0"),
    INTEGER("1"),
    LONG("2"),
    DECIMAL("3"),
    DATE("4"),
    DATETIME("5"),
    TIME("6"),
    BOOLEAN("7"),
    BASEDATA("8");

    private final String paramType;

    ParamTypeEnum(String paramType) {
        this.paramType = paramType;
    }

    public String getParamType() {
        return paramType;
    }

    public static ParamTypeEnum getParamType(String paramType) {
        for (ParamTypeEnum type : values()) {
            if (type.paramType.equals(paramType)) {
                return type;
            }
        }
        return null;
    }
}
