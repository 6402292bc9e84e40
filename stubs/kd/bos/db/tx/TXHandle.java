// Stand-in for the host platform: a transaction scope; it does nothing but remember a rollback mark. Written from this project's calls.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    /**
     * The mark that markRollback sets is never read, so closing undoes nothing; on the platform,
     * closing a handle marked for rollback rolls its transaction back.
     */
    @Override
    public void close() {
    }
}
