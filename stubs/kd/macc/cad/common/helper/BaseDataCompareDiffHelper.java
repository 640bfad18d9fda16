package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Replacement for the cost-accounting base module: whether two bills carry the same data.
 */
public class BaseDataCompareDiffHelper {

    /**
     * True where the named header fields are equal and the {@code entryentity} rows match one to
     * one, by index, on the named entry fields.
     */
    public static Boolean recentDataDiffFlag(DynamicObject a, DynamicObject b, String[] headerFields, String[] entryFields) {
        if (!same(a, b, headerFields)) {
            return false;
        }
        List<DynamicObject> rowsA = a.getDynamicObjectCollection("entryentity");
        List<DynamicObject> rowsB = b.getDynamicObjectCollection("entryentity");
        if (rowsA.size() != rowsB.size()) {
            return false;
        }
        for (int i = 0; i < rowsA.size(); i++) {
            if (!same(rowsA.get(i), rowsB.get(i), entryFields)) {
                return false;
            }
        }
        return true;
    }

    private static boolean same(DynamicObject a, DynamicObject b, String[] fields) {
        for (String field : fields) {
            if (!equal(a.get(field), b.get(field))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Records by id, numbers by value, otherwise equals (null equals null).
     */
    private static boolean equal(Object x, Object y) {
        if (x instanceof DynamicObject) {
            x = ((DynamicObject) x).getPkValue();
        }
        if (y instanceof DynamicObject) {
            y = ((DynamicObject) y).getPkValue();
        }
        if (x instanceof Number && y instanceof Number) {
            return new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString())) == 0;
        }
        return Objects.equals(x, y);
    }
}
