package kd.bos.algo;

import java.util.Collections;
import java.util.Iterator;

/**
 * Stand-in for the host platform: the rows of a query, read once; closing it releases them.
 */
public class DataSet implements AutoCloseable {

    private Iterator<Row> rows;

    public DataSet(Iterator<Row> rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Row next() {
        return rows.next();
    }

    @Override
    public void close() {
        rows = Collections.emptyIterator();
    }
}
