package kd.bos.algo;

import java.util.Iterator;

/**
 * Stand-in for the host platform: the rows of a query, read once.
 */
public class DataSet {

    private final Iterator<Row> rows;

    public DataSet(Iterator<Row> rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Row next() {
        return rows.next();
    }
}
