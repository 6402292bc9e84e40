// Stand-in for the host platform: rejects work a full pool cannot take (throws). Written from this project's calls.
package kd.bos.resource.balancer.allocator.threadpool;

import java.util.concurrent.ThreadPoolExecutor;

public class AbortPolicyRejectedHandler extends ThreadPoolExecutor.AbortPolicy {
}
