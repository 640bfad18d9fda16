package kd.macc.cad.common.enums;

/**
 * Replacement for the cost-accounting base module: the calculation method codes that cost-object
 * rules and collection configs hold in {@code calmethod}.
 */
public enum CostObjectEnum {
    BIZTYPE_SW("SW"), BIZTYPE_SP("SP"), BIZTYPE_CU("CU");

    private final String value;

    CostObjectEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
