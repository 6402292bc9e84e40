/*
 * Fills in missing material master ids in SCM tables during upgrade. upgradeMaterialMasterid finds
 * distinct FEMATERIAL values whose fematerialinv is 0, maps each one to its FMASTERID, and writes
 * the result back in batched updates. upgradeMulMaterialMasterid copies multi-select rows from a
 * source table into a target table for parent ids the target lacks, replacing each material id
 * with its master id. Both methods use getMaterialIdReflex as their lookup; it reads
 * t_bd_materialinvinfo on the "sys" route, while the other reads and all writes use "scm".
 */
package kd.scmc.im.common.mdc.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 升级时补齐对应的物料的主数据
 *
 */
public class DiffShareUpgradeServiceHelper {
	
	/**
	 * The table name is filled in by String.format; the parameters are the parent fid, a newly
	 * generated fpkid and the master id as fbasedataid.
	 */
	public static final String INSERTMUL_SQL = "insert into %s (fid,fpkid,fbasedataid)values(?,?,?)";

	/**
	 * 更新出错的物料
	 * @param table 需要修复的表名
	 */
	public static void upgradeMaterialMasterid(String table) {
		// 查询需要修复物料集合
		Set<Long> materialIdset = getMaterialIdInfos(table);

		// Ids that have no row in t_bd_materialinvinfo are absent from this map.
		Map<Long, Long> materialIdReflex = getMaterialIdReflex(materialIdset);
		int index = 0;
		int batch = 1000;
		List<Object[]> updateParams = new ArrayList<>(16);
		// The fematerialinv = 0 condition stops the update from overwriting rows that already have
		// a value.
		String sqlStr = String.format("UPDATE %s SET fematerialinv = ? WHERE FEMATERIAL = ? AND fematerialinv = 0",
				table);
		Long materialMasterid;
		for (Long materialId : materialIdset) {
			// Unmatched ids are written as 0, so their rows still match the selection on a later
			// run.
			materialMasterid = materialIdReflex.containsKey(materialId) ? materialIdReflex.get(materialId) : Long.valueOf(0L);
			updateParams.add(new Object[] { materialMasterid, materialId });
			index += 1;
			// For example, with 2500 ids, batches run after the 1000th and 2000th ids, and the
			// remaining 500 are flushed after the loop.
			if (index % batch == 0) {
				DB.executeBatch(new DBRoute("scm"), sqlStr, updateParams);
				updateParams = new ArrayList<>(16);
			}
		}
		if (!updateParams.isEmpty()) {
			DB.executeBatch(new DBRoute("scm"), sqlStr, updateParams);
		}
	}
	
	/**
	 * 更新出错的物料
	 * @param srctable 源多选基础资料表
	 * @param targettable 目标多选基础资料表
	 */
	public static void upgradeMulMaterialMasterid(String srctable,String targettable) {
		// 查询需要修复物料集合
		Set<Long> materialIdSet = new HashSet<>(16);
		//查询多基础资料的物料
		Map<Long, Set<Long>> mulMaterialMap = new HashMap<>(16);
		//查询需要修复的物料
		getMulMaterialIdInfos(srctable,targettable,mulMaterialMap,materialIdSet);
		Map<Long, Long> materialIdReflex = getMaterialIdReflex(materialIdSet);
		// Ids are reserved 1000 at a time; index points at the next unused one and is reset when a
		// new block is fetched.
		long[] genLongIds = DBServiceHelper.genLongIds(targettable, 1000);
		int index = 0;
		List<Object[]> insertMulparams = new ArrayList<>(16);
		for (Map.Entry<Long, Set<Long>> tmap : mulMaterialMap.entrySet()) {
			Long id = tmap.getKey();
			Set<Long> materialSet = tmap.getValue();
			for (Long materialid : materialSet) {
				Long masterid = materialIdReflex.get(materialid);
				if (index >= 1000){
					genLongIds = DBServiceHelper.genLongIds(targettable, 1000);
					index = 0;
				}
				insertMulparams.add(new Object[] { id, genLongIds[index],masterid });
				// Batch flushing follows the list size, separately from the id counter, although
				// both limits are 1000.
				if (insertMulparams.size() >= 1000) {
					DB.executeBatch(new DBRoute("scm"), String.format(INSERTMUL_SQL, targettable), insertMulparams);
					insertMulparams = new ArrayList<>(16);
				}
				index += 1;
			}
		}
		if (!insertMulparams.isEmpty()) {
			DB.executeBatch(new DBRoute("scm"), String.format(INSERTMUL_SQL, targettable), insertMulparams);
		}
	}

	/**
	 * 获取物料id对应的主数据id
	 */
	private static Map<Long, Long> getMaterialIdReflex(Set<Long> materialIdSetAll) {
		// 获取物料id对应的masterid
		Map<Long, Long> materialIdReflex = new HashMap<>(16);
		// The set is copied to a list so it can be sliced by position.
		List<Long> materialIdList = new ArrayList<>(materialIdSetAll);
		int size = materialIdList.size();
		int currentIndex = 0, count = 0, endIndex;
		while (currentIndex < size) {
			count++;
			// 每次最多查询1000条
			endIndex = 1000 * count;
			List<Object> materialIdQueryList = new LinkedList<>();
			while (currentIndex < endIndex && currentIndex < size) {
				Long materialId = materialIdList.get(currentIndex++);
				materialIdQueryList.add(materialId);
			}
			SqlBuilder sb = new SqlBuilder();
			sb.append(
					"SELECT FID, FMASTERID FROM t_bd_materialinvinfo WHERE ");
			sb.appendIn("FID", materialIdQueryList);

			try (final DataSet dataSet = DB.queryDataSet("DiffShareUpgradeServiceHelper-t_bd_materialinvinfo", new DBRoute("sys"), sb)){
				while (dataSet.hasNext()){
					Row row = dataSet.next();
					// If the same FID appears twice, the later row overwrites the earlier one.
					materialIdReflex.put(row.getLong("FID"), row.getLong("FMASTERID"));
				}
			}
		}
		return materialIdReflex;
	}


	/**
	 * 获取需要修复的物料
	 */
	private static Set<Long> getMaterialIdInfos(String table) {
		// 查询需要修复物料集合
		Set<Long> materialIdSet = new HashSet<>(16);

		// An empty table name gives an empty set, and the caller then updates nothing.
		if (StringUtils.isNotEmpty(table)) {
			SqlBuilder sb = new SqlBuilder();
			String sqlStr = String.format(
					"SELECT DISTINCT FEMATERIAL FROM %s WHERE fematerialinv = 0 and fematerial!=0", table);
			sb.append(sqlStr);
			try (final DataSet dataSet = DB.queryDataSet(String.format("DiffShareUpgradeServiceHelper-%s", table), new DBRoute("scm"), sb)){
				Row row;
				while(dataSet.hasNext()) {
					row = dataSet.next();
					materialIdSet.add(row.getLong("FEMATERIAL"));
				}
			}
		}
		return materialIdSet;
	}

	/**
	 * Fills the caller's two collections as output. materialIdSet gets every fbasedataid in the
	 * source, including those under parents already in the target, so the lookup can cover more
	 * ids than are inserted.
	 */
	private static void getMulMaterialIdInfos(String srctable,String targettable,Map<Long, Set<Long>> mulMaterialMap,Set<Long> materialIdSet ) {
		Set<Long> basedataSet;
		Row next;
		// Only srctable is checked for emptiness; targettable is formatted into the query as
		// given.
		if (StringUtils.isNotEmpty(srctable)) {
			Set<Long> targetSet = new HashSet<>(16);
			SqlBuilder targetsb = new SqlBuilder();
			// targetSet holds every parent id already in the target. Such parents are skipped
			// entirely, even when only some of their rows are present.
			String targetSqlStr = String.format("SELECT DISTINCT fid FROM %s ",targettable);
			targetsb.append(targetSqlStr);
			try (final DataSet targetDataSet = DB.queryDataSet(String.format("DiffShareUpgradeServiceHelper-%s", targettable), new DBRoute("scm"), targetsb)){
				while(targetDataSet.hasNext()) {
					next = targetDataSet.next();
					Long dataid= next.getLong("fid");
					targetSet.add(dataid);
				}
			}
			SqlBuilder sb = new SqlBuilder();
			String sqlStr = String.format(
					"SELECT  fid,fbasedataid FROM %s ", srctable);
			sb.append(sqlStr);
			try (final DataSet dataSet = DB.queryDataSet(String.format("DiffShareUpgradeServiceHelper-%s", srctable), new DBRoute("scm"), sb)){
				while(dataSet.hasNext()) {
					next = dataSet.next();
					materialIdSet.add(next.getLong("fbasedataid"));
					Long dataid= next.getLong("fid");
					if (!targetSet.contains(dataid)) {
						Long fbasedataid = next.getLong("fbasedataid");
						basedataSet = new HashSet<>(16);
						// The source rows are grouped per parent fid, reusing the set for that fid
						// if one already exists.
						if (mulMaterialMap.containsKey(dataid)) {
							basedataSet = mulMaterialMap.get(dataid);
						}
						basedataSet.add(fbasedataid);
						mulMaterialMap.put(dataid, basedataSet);
					}
				}
			}
		}
	}
}
