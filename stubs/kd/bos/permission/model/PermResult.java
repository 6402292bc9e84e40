// Stand-in for the host platform: outcome of a permission change. Written from this project's calls.
package kd.bos.permission.model;

public class PermResult {
    private final boolean ok;

    public PermResult(boolean ok) {
        this.ok = ok;
    }

    public boolean isOk() { return ok; }
}
