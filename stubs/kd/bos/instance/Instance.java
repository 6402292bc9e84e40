// Stand-in for the host platform: this process's instance id. Written from this project's calls.
package kd.bos.instance;

public final class Instance {
    private static final String ID = "host-" + ProcessHandle.current().pid();

    private Instance() {}

    public static String getInstanceId() { return ID; }
}
