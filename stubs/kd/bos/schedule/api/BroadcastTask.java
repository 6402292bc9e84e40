// Stand-in for the host platform: a scheduled task run once per shard. Written from this project's calls.
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public interface BroadcastTask {
    void execute(RequestContext ctx, Map<String, Object> params, ShardingUtil.BroadcastVO broadcastVO) throws KDException;
}
