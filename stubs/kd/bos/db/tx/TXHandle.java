package kd.bos.db.tx;

/**
 * Stand-in for the host platform: a handle on the current transaction.
 */
public class TXHandle implements AutoCloseable {

    public void markRollback() {
        TX.markRollback();
    }

    @Override
    public void close() {
        TX.close();
    }
}
