/*
 * Records in a shared cluster cache which node is processing which source rows, so callers can
 * tell when rows are already being handled on another live node. addBatchCache builds one key per
 * row, and checkBatchCacheExit reports the rows already claimed. catchBackFlush claims the keys
 * for the current instance, and clearBackFlushQueryCache releases them. The key format must stay
 * the same in addBatchCache and clearBackFlushQueryCache, or claims will stay until they expire.
 */
package kd.scmc.im.common.mdc.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.framework.instance.ClusterInstances;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BackFlushCatchUtils {

	private static DistributeSessionlessCache backflushcache=CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("backflush");
	/**
	 * This is the expiry passed to put: 60*60 = 3600. A claim that is never cleared lapses on its
	 * own.
	 */
	private static final int CACHE_TIMELONG = 60*60;
	private static Log logger =LogFactory.getLog(BackFlushCatchUtils.class);
	

	public static Map<String, DynamicObject>  addBatchCache( List<DynamicObject> selectDym){
		Map<String, DynamicObject> catchKeyMap=new HashMap<>(selectDym.size());
		for(DynamicObject sdym:selectDym) {
			Object sourcebillid= sdym.get("sourcebillid");
			Object sourcebillentryid= sdym.get("sourcebillentryid");
			Object stockentryid= sdym.get("stockentryid");
			// The key joins the three ids. For example, source bill 1001, entry 2002 and stock
			// entry 3003 give backflush_1001_2002_3003. Rows that share all three ids collapse to
			// one key, and the later row wins.
			String key="backflush_"+sourcebillid+"_"+sourcebillentryid+"_"+ stockentryid;
			catchKeyMap.put(key, sdym);
		}		
		return catchKeyMap;
	}
	
	/**
	 * 清理结果缓存
	 * @param selectDym
	 */
	public static void clearBackFlushQueryCache(List<DynamicObject> selectDym){
		if(selectDym==null){
			return;
		}
		for(DynamicObject sdym:selectDym) {
			Object sourcebillid= sdym.get("sourcebillid");
			Object sourcebillentryid= sdym.get("sourcebillentryid");
			Object stockentryid= sdym.get("stockentryid");
			String key="backflush_"+sourcebillid+"_"+sourcebillentryid+"_"+ stockentryid;
			backflushcache.remove(key);
		}		
	
	}
	
	/**
	 * 检查缓存中有没有
	 * @param catchKeyMap
	 * @param sb
	 * @return
	 */
	public static Boolean checkBatchCacheExit(Map<String, DynamicObject> catchKeyMap,StringBuilder sb){
		List<String> instanceNodes = ClusterInstances.getAllInstanceNodes();
		Boolean isexit=Boolean.FALSE;
		if(backflushcache!=null){
			logger.info("checkBatchCacheExit---backflushcache--"+backflushcache);
			for(Map.Entry<String, DynamicObject> catchKey: catchKeyMap.entrySet()) {
					String key=catchKey.getKey();
					String instanceId=(String)backflushcache.get(key);
					// A claim counts only if the instance id stored under the key is still among
					// the cluster's live nodes, so claims left by a stopped node block nothing.
					// Each clashing row appends one message line to sb.
					if(StringUtils.isNotEmpty(instanceId)&&instanceNodes.contains(instanceId)){
						DynamicObject value = catchKey.getValue();
						DynamicObject materielmasterid = value.getDynamicObject("materielmasterid");
						String materialName=materielmasterid==null?"":materielmasterid.getString("number");
						String sourcebillno = value.getString("sourcebillno");
						String orderno = value.getString("orderno");
						String format = String.format(ResManager.loadKDString("工单编号“%1$s”，源单编号“%2$s”，物料编码“%3$s”正在执行生成操作。\n", "BackFlushCatchUtils_1", "scmc-mm-mdc", new Object[0]),orderno,sourcebillno,materialName);
						sb.append(format);
						isexit=Boolean.TRUE;
					}
			}
			
		}
	return isexit;
	}
	
	/**
	 * 缓存下xx表单xx数据在实例上执行
	 * @param catchKeyMap
	 */
	public static Boolean catchBackFlush(Map<String, DynamicObject>  catchKeyMap){
		Boolean isexit=Boolean.FALSE;
		if(backflushcache!=null){
			for(Map.Entry<String, DynamicObject> catchKey: catchKeyMap.entrySet()) {
						String key=catchKey.getKey();
						// Stores this node's instance id under each key, overwriting any earlier
						// claim. Nothing here looks for an existing claim, so clashes are caught
						// only if checkBatchCacheExit runs first.
						backflushcache.put(key, Instance.getInstanceId(), CACHE_TIMELONG);
				}
		}
		return isexit;
	
	}
	
}
