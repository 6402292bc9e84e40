// Stand-in for the host platform: runner step {"run": class or registry key, "params": {...}}: runs a scheduled task (per shard for broadcast tasks) or an upgrade service and records the outcome. Written from this project's calls.
package kd.bos.host.action;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.host.Journal;
import kd.bos.host.Registry;
import kd.bos.schedule.api.BroadcastTask;
import kd.bos.schedule.api.ShardingUtil;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPools;

public class RunAction implements Action {
    private static final long WAIT_MS = 120_000L;

    @Override
    public void run(JSONObject step) throws Exception {
        String name = step.getString("run");
        JSONObject p = step.getJSONObject("params");
        Map<String, Object> params = p == null ? new HashMap<>() : new HashMap<>(p);
        Class<?> cls = resolve(name);
        Object target = cls.getDeclaredConstructor().newInstance();
        int started = ThreadPools.startedCount();
        try {
            if (target instanceof IUpgradeService) {
                IUpgradeService up = (IUpgradeService) target;
                String ver = (String) params.get("ver"), it = (String) params.get("iteration");
                String db = (String) params.get("dbKey"), sql = (String) params.get("sqlFileName");
                UpgradeResult before = up.beforeExecuteSqlWithResult(ver, it, db, sql);
                ThreadPools.awaitStarted(started, WAIT_MS);
                Journal.add("run", name + " before: " + before);
                UpgradeResult after = up.afterExecuteSqlWithResult(ver, it, db, sql);
                ThreadPools.awaitStarted(started, WAIT_MS);
                Journal.add("run", name + " after: " + after);
                return;
            }
            if (target instanceof BroadcastTask && params.get("total") != null) {
                int total = Integer.parseInt(params.get("total").toString());
                for (int i = 0; i < total; i++) {
                    ((BroadcastTask) target).execute(RequestContext.get(), new HashMap<>(params), new ShardingUtil.BroadcastVO(i, total));
                }
            } else if (target instanceof AbstractTask) {
                ((AbstractTask) target).execute(RequestContext.get(), params);
            } else if (target instanceof Runnable) {
                ((Runnable) target).run();
            } else if (target instanceof Callable) {
                Journal.add("run", name + " -> " + DispatchServiceHelper.text(((Callable<?>) target).call()));
            } else {
                throw new IllegalStateException(cls.getName() + " is neither a task nor an upgrade service");
            }
            ThreadPools.awaitStarted(started, WAIT_MS);
            Journal.add("run", name + " done");
        } catch (RuntimeException e) {
            Journal.add("run", name + " failed: " + e);
        }
    }

    private static Class<?> resolve(String name) throws ClassNotFoundException {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            for (String kind : new String[] { "task", "upgrade" }) {
                List<String> classes = Registry.classes(kind, name);
                if (!classes.isEmpty()) return Class.forName(classes.get(0));
            }
            throw e;
        }
    }
}
