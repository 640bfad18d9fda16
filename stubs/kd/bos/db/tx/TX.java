package kd.bos.db.tx;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;

/**
 * Stand-in for the host platform's transactions: closing the outermost handle after
 * markRollback puts the store back as it was when that handle opened.
 */
public class TX {

    private static int depth;

    private static boolean rollback;

    private static Map<String, List<DynamicObject>> snapshot;

    public static synchronized TXHandle required() {
        if (depth++ == 0) {
            rollback = false;
            snapshot = DataStore.snapshot();
        }
        return new TXHandle();
    }

    static synchronized void markRollback() {
        rollback = true;
    }

    static synchronized void close() {
        if (--depth == 0 && rollback) {
            DataStore.restore(snapshot);
        }
    }
}
