/*
 * The three fixed hour-expense dimensions; SysParamHelper adds each value as a disabled key where
 * the org parameter omits it.
 */
package kd.macc.eca.common.enums;

/**
 * 工时费用维度：行业、岗位、资源。
 */
public enum HourExpenseEnum {

    TRADE("trade"),
    ROLE("role"),
    RESOURCE("resource");

    private final String value;

    HourExpenseEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
