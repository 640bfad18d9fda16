package kd.macc.eca.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.parameter.AppParameterServiceHelper;
import kd.macc.eca.common.enums.HourExpenseEnum;

/**
 * 工时费用归集的组织参数。
 */
public class SysParamHelper {

    /**
     * Hour-expense dimensions of the org, in the parameter's order: every named dimension maps to
     * true; trade, role and resource are always present, false where not named.
     */
    public static Map<String, Boolean> getHourExpense(Long org) {
        Map<String, Boolean> hourExpense = new LinkedHashMap<>(8);
        // Without a value, all three dimensions below come out false.
        Object param = AppParameterServiceHelper.getParameter("eca", org, "hourexpense");
        if (param != null) {
            // Example: "Trade, zone,,role" gives trade, zone and role true and resource false, in
            // that order. Empty pieces are skipped, and a repeated name keeps its first place.
            for (String name : param.toString().split(",")) {
                // Lower-case names, as the callers use them as field names.
                name = name.trim().toLowerCase();
                if (!name.isEmpty()) {
                    hourExpense.put(name, Boolean.TRUE);
                }
            }
        }
        // These are added after the named ones, so they never change the parameter's order.
        for (HourExpenseEnum dimension : HourExpenseEnum.values()) {
            hourExpense.putIfAbsent(dimension.getValue(), Boolean.FALSE);
        }
        return hourExpense;
    }

    /**
     * 启用的工时费用维度，按参数顺序。
     */
    public static List<String> getHourExpenseDimension(Long org) {
        List<String> dimensions = new ArrayList<>(8);
        // Only true entries pass, so a name the enum lacks still counts as enabled.
        getHourExpense(org).forEach((name, enabled) -> {
            if (enabled) {
                dimensions.add(name);
            }
        });
        return dimensions;
    }
}
