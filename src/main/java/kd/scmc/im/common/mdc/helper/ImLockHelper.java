/*
 * Handles batches of distributed locks: createDLocks builds one lock per key, tryDLocks attempts
 * each and keeps the ones obtained, and unDLocks releases a list. A caller passes the values of
 * the tryDLocks result to unDLocks, which takes a list while the other two work on maps.
 */
package kd.scmc.im.common.mdc.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 分布式锁辅助：按键批量创建、尝试加锁、释放。
 */
public class ImLockHelper {

	private static final Log logger = LogFactory.getLog(ImLockHelper.class);

	/**
	 * One lock per key, keyed by that key. Nothing is locked yet.
	 */
	public static Map<String, DLock> createDLocks(Set<String> lockKeys, boolean reentrant) {
		Map<String, DLock> locks = new HashMap<>(lockKeys.size());
		for (String key : lockKeys) {
			locks.put(key, reentrant ? DLock.createReentrant(key) : DLock.create(key));
		}
		return locks;
	}

	/**
	 * Tries each lock, waiting at most waitMillis for each one. Returns only the locks obtained,
	 * keyed as in the given map.
	 */
	public static Map<String, DLock> tryDLocks(Map<String, DLock> locks, long waitMillis) {
		Map<String, DLock> success = new HashMap<>(locks.size());
		for (Map.Entry<String, DLock> entry : locks.entrySet()) {
			DLock lock = entry.getValue();
			// A failed or null lock is only logged, so the caller can compare the result size with
			// the input size to tell whether every key was locked.
			if (lock != null && lock.tryLock(waitMillis)) {
				success.put(entry.getKey(), lock);
			} else {
				logger.info("ImLockHelper---加锁失败---" + entry.getKey());
			}
		}
		return success;
	}

	/**
	 * Unlocks and closes every lock in the list; one failure does not stop the others.
	 */
	public static void unDLocks(List<DLock> locks) {
		if (locks == null) {
			return;
		}
		for (DLock lock : locks) {
			if (lock == null) {
				continue;
			}
			try {
				// If unlock throws, close is skipped for that lock too and the loop moves on to
				// the next one.
				lock.unlock();
				lock.close();
			} catch (Exception e) {
				logger.error("ImLockHelper---释放锁失败---" + lock.getKey(), e);
			}
		}
	}
}
