package kd.bos.dataentity.entity;

import java.util.Map;

/**
 * Stand-in for the host platform: deep copies of records; with clearPk the copy and its entry
 * rows have no ids, so saving it adds new records.
 */
public class CloneUtils {

    private final boolean clearPk;

    public CloneUtils(boolean onlyDbProperty, boolean clearPk) {
        this.clearPk = clearPk;
    }

    public Object clone(Object source) {
        return copy((DynamicObject) source, clearPk);
    }

    /**
     * Copies the record with its entry rows; referenced records are copied too.
     */
    public static DynamicObject copy(DynamicObject source, boolean clearPk) {
        DynamicObject target = new DynamicObject(source.getDynamicObjectType());
        for (Map.Entry<String, Object> entry : source.getValues().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copyRows = new DynamicObjectCollection(rows.getDynamicObjectType());
                for (DynamicObject row : rows) {
                    copyRows.add(copy(row, clearPk));
                }
                value = copyRows;
            } else if (value instanceof DynamicObject) {
                value = copy((DynamicObject) value, false);
            }
            target.set(entry.getKey(), value);
        }
        if (clearPk) {
            target.getValues().remove("id");
        }
        return target;
    }
}
