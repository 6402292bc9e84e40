// Stand-in for the host platform: the live instances of the cluster (just this process). Written from this project's calls.
package kd.bos.framework.instance;

import java.util.ArrayList;
import java.util.List;

import kd.bos.instance.Instance;

public final class ClusterInstances {
    private ClusterInstances() {}

    public static List<String> getAllInstanceNodes() {
        List<String> nodes = new ArrayList<>();
        nodes.add(Instance.getInstanceId());
        return nodes;
    }
}
