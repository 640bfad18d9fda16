package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform: one row of a {@link DataSet}.
 */
public class Row {

    private final DynamicObject values;

    public Row(DynamicObject values) {
        this.values = values;
    }

    public Long getLong(String column) {
        return values.get(column) == null ? null : values.getLong(column);
    }

    public String getString(String column) {
        return values.getString(column);
    }
}
