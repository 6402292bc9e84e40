// Stand-in for another app's batch-task framework: its settings. Written from this project's calls.
package kd.mpscmm.msplan.mservice.service.batchtask.conf;

public final class BatchTaskConf {
    /** Milliseconds a task may run. */
    public static long timeOut = 600000L;

    private BatchTaskConf() {}
}
