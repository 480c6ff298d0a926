/* Stand-in for the host's transaction handle: the body runs directly on the in-memory store; a rollback mark undoes nothing. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    public void markRollback() {
    }

    public void commit() {
    }

    @Override
    public void close() {
    }
}
