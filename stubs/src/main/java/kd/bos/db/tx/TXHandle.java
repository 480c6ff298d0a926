/* Stand-in for the host's transaction handle: the body runs directly on the in-memory store; a rollback mark is kept but undoes nothing. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    public void commit() {
    }

    @Override
    public void close() {
    }
}
