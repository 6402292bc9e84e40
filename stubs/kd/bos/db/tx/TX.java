// Stand-in for the host platform: opens transaction scopes (no-op handles). Written from this project's calls.
package kd.bos.db.tx;

public class TX {
    private TX() {}

    /**
     * Every scope here only returns a fresh handle, so no transaction is opened, joined or
     * suspended and each statement takes effect as it runs; on the platform, required joins the
     * current transaction or opens one, requiresNew always opens a new one, and notSupported runs
     * outside any transaction.
     */
    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }

    public static TXHandle notSupported() {
        return new TXHandle();
    }
}
