package kd.macc.cad.common.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.parameter.AppParameterServiceHelper;

/**
 * Replacement for the cost-accounting base module: the org's app parameters it reads.
 */
public class SysParamHelper {

    /**
     * The org's import date ranges ("begindate", "enddate"); empty where none is set.
     */
    public static List<Map<String, Date>> getImportScopeDate(Long org, String appNum) {
        List<Map<String, Date>> scopes = new ArrayList<>();
        Object rows = AppParameterServiceHelper.getParameter(appNum, org, "importscope");
        if (rows instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) rows) {
                Map<String, Date> scope = new HashMap<>(4);
                scope.put("begindate", toDate(row.get("begindate")));
                scope.put("enddate", toDate(row.get("enddate")));
                scopes.add(scope);
            }
        }
        return scopes;
    }

    /**
     * A stored date (a Date, or text yyyy-MM-dd[ HH:mm:ss]) as a Date; null where unset.
     */
    static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        String text = value.toString().trim();
        try {
            return text.isEmpty() ? null : new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }
}
