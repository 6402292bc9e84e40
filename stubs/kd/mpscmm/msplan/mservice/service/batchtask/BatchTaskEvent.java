// Stand-in for another app's batch-task framework: one unit of work of a batch task. Written from this project's calls.
package kd.mpscmm.msplan.mservice.service.batchtask;

import java.util.Map;

public interface BatchTaskEvent {
    void execute(Map params);
}
