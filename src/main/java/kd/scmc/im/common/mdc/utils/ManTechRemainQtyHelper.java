/*
 * Computes remaining quantities for process-route operation rows of the entity in manftechEntity,
 * either in the base unit or converted to the order entry's unit. Every lookup runs through
 * getManTechDs, and each row's quantity is oprqty times headqty divided by operationqty, rounded
 * to the base unit's precision with the mode from getPrecisionDeal. Results are kept in
 * ThreadCache: the cache* methods drop and rebuild the thread's map, and the query* methods return
 * that map when it exists. Calling a cache* method first therefore lets later lookups in the same
 * thread skip the database. convertOprQtySrc applies the same formula in place to rows the caller
 * has already loaded.
 */
package kd.scmc.im.common.mdc.utils;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;

public class ManTechRemainQtyHelper {

	/**
	 * Entity queried by getManTechDs and part of every cache key, so helpers pointed at different
	 * entities through setManftechEntity never share a cached map.
	 */
	private String manftechEntity = "sfc_manftech";

	/**
	 * Forces a fresh query for entryIds and stores the map, keyed by operation entry id, in
	 * ThreadCache; a null or empty set returns an empty map and leaves any cached map untouched.
	 */
	public Map<Long, BigDecimal> cacheRemainBaseQtyMap(Set<Long> entryIds) {
		if (Objects.nonNull(entryIds) && !entryIds.isEmpty()) {
			String cacheKey = ManTechRemainQtyHelper.class.getName() + "#queryRemainBaseQtyMap_" + this.manftechEntity
					+ "_";
			// Removing first makes queryRemainBaseQtyMap miss the cache and read the database
			// instead of returning the earlier map.
			ThreadCache.remove(cacheKey);
			Map<Long, BigDecimal> result = queryRemainBaseQtyMap(entryIds);
			ThreadCache.put(cacheKey, result);
			return result;
		}
		return new HashMap<>();
	}

	/**
	 * Returns the thread-cached map if one exists, otherwise maps each matching operation entry id
	 * to its base quantity. The cache key holds no entry ids, so a cached map is returned whatever
	 * ids are passed, and ids missing from it give null on lookup.
	 */
	private Map<Long, BigDecimal> queryRemainBaseQtyMap(Set<Long> entryIds) {
		String cacheKey = ManTechRemainQtyHelper.class.getName() + "#queryRemainBaseQtyMap_" + this.manftechEntity
				+ "_";
		Map<Long, BigDecimal> cacheResult = (Map<Long, BigDecimal>) ThreadCache.get(cacheKey);
		if (Objects.nonNull(cacheResult)) {
			return cacheResult;
		}
		Map<Long, BigDecimal> result = new HashMap<>(16);
		QFilter qFilter = new QFilter("oprentryentity.id", "in", entryIds);
		DataSet ds = getManTechDs(qFilter);
		Throwable error = null;
		try {
			for (Row row : ds) {
				Long entryId = row.getLong("entryid");
				// Rows without an operation entry id (null or 0) are left out; a later row with
				// the same id overwrites an earlier one.
				if (Objects.nonNull(entryId) && entryId != 0L) {
					Long baseUnit = row.getLong("baseunit");
					baseUnit = baseUnit == null ? Long.valueOf(0L) : baseUnit;
					Long headUnit = row.getLong("headunit");
					headUnit = headUnit == null ? Long.valueOf(0L) : headUnit;
					BigDecimal qty = row.getBigDecimal("oprqty");
					// Only rows whose head unit equals the base unit are computed; nulls were
					// turned into 0 above, so two missing units count as equal.
					if (!headUnit.equals(baseUnit)) {
						continue;
					}
					BigDecimal headQty = row.getBigDecimal("headqty");
					BigDecimal operationQty = row.getBigDecimal("operationqty");
					// A zero operationqty would make divide throw ArithmeticException, so such
					// rows are skipped and get no entry in the map.
					if (operationQty.compareTo(BigDecimal.ZERO) == 0) {
						continue;
					}

					// 基本单位精度
					Integer precisionObj = row.getInteger("baseunit_precision");
					int precision = (precisionObj != null) ? precisionObj.intValue() : 0;
					// 数量精度计算策略
					String precisionAccount = row.getString("baseunit_precisionaccount");
					int roundType = getPrecisionDeal(precisionAccount);

					// 部件基本用量=部件用量*工序数量系数
					BigDecimal baseQty = qty.multiply(headQty).divide(operationQty, precision, roundType);

					// Example with the default half-up mode: oprqty 10, headqty 3, operationqty 4
					// and precision 2 give 10*3/4 = 7.50; precision 0 gives 8.
					result.put(entryId, baseQty);
				}
			}
		} catch (Throwable ex) {
			error = ex;
			throw ex;
		} finally {
			// The DataSet is closed on both paths; if the loop threw, a failure while closing is
			// attached as suppressed so the first exception is the one rethrown.
			if (ds != null) {
				if (error != null) {
					try {
						ds.close();
					} catch (Throwable closeEx) {
						error.addSuppressed(closeEx);
					}
				} else {
					ds.close();
				}
			}

		}
		return result;
	}

	/**
	 * 批量转换为基本单位的数量
	 * 
	 * @param result
	 * @param entryInfosMap
	 */
	private void convertQty(Map<String, BigDecimal> result, Map<String, Object[]> entryInfosMap) {
		// Each map value holds [material id, source unit id, quantity, target unit id]; each
		// converted quantity is written into result under the same key.
		if (entryInfosMap.isEmpty()) {
			return;
		}

		List<Map.Entry<String, Object[]>> entryList = new ArrayList<Map.Entry<String, Object[]>>(entryInfosMap.entrySet());

		// Batches of 1000 bound the size of each cache load; source and target unit ids share one
		// set so a single loadFromCache serves both lookups.
		for (List<Map.Entry<String, Object[]>> batch : Lists.partition(entryList, 1000)) {
			// 收集批量转换基本数量的参数
			Set<Object> batchMaterialIds = new HashSet<>(batch.size() * 2);
			Set<Object> batchUnitIds = new HashSet<>(batch.size() * 4);
			for (Map.Entry<String, Object[]> entryInfo : batch) {
				// [1]收集物料id和单位id集合
				Object[] values = entryInfo.getValue();
				batchMaterialIds.add(values[0]);
				batchUnitIds.add(values[1]);
				batchUnitIds.add(values[3]);
			}

			// [2] 批量查询物料和计量单位
			Map<Object, DynamicObject> materialDycMap = BusinessDataServiceHelper.loadFromCache(batchMaterialIds.toArray(),
					"bd_material");
			Map<Object, DynamicObject> unitDycMap = BusinessDataServiceHelper.loadFromCache(batchUnitIds.toArray(),
					"bd_measureunits");

			// [3]批量转换数量
			for (Map.Entry<String, Object[]> entryInfo : batch) {
				String key = entryInfo.getKey();
				//[0:物料id,1:单位id,2:数量,3:目标单位id]
				Object[] values = entryInfo.getValue();
				Long materialId = (Long) values[0];
				Long unitId = (Long) values[1];
				BigDecimal qty = (BigDecimal) values[2];
				Long baseUnitId = (Long) values[3];

				DynamicObject matDyc = materialDycMap.get(materialId);
				DynamicObject unitDyc = unitDycMap.get(unitId);
				DynamicObject baseUnitDyc = unitDycMap.get(baseUnitId);
				// Converts qty from the unit in values[1] to the unit in values[3], using the
				// material and unit objects loaded for this batch.
				BigDecimal remainBaseQty = BillUnitAndQtytHelper.getDesQtyConv(matDyc,unitDyc,qty,baseUnitDyc);
				result.put(key, remainBaseQty);
			}
		}
	}

	/**
	 * Every query in this class goes through here; the filter keeps only rows where the
	 * operation's oprparent equals the process sequence's processseq. The caller owns the returned
	 * DataSet and must close it.
	 */
	private DataSet getManTechDs(QFilter qFilter) {
		String selectFields = "mftentryseq,proentryentity.baseprocessseqqty as baseprocessseqqty,proentryentity.processseq as processseq,"
				+ "oprentryentity.oprtotalsplitbaseqty as oprtotalsplitbaseqty,"
				+ "oprentryentity.id as entryid,oprentryentity.oprno as oprno,oprentryentity.oprparent as oprparent,"
				+ "oprentryentity.oprqty as oprqty,oprentryentity.oprunit as oprunit,baseunit,"
				+ "oprentryentity.headunit as headunit,mftentryseq.unit as mftunit,material,"
				+ "oprentryentity.headqty as headqty,oprentryentity.operationqty as operationqty,"
				+ "baseunit.precision as baseunit_precision,baseunit.precisionaccount as baseunit_precisionaccount";
		DataSet manDs = QueryServiceHelper.queryDataSet(ManTechRemainQtyHelper.class.getName(), this.manftechEntity,
				selectFields, qFilter.toArray(), null);
		manDs = manDs.filter("processseq = oprparent");
		return manDs;
	}

	/**
	 * 根据工序分录ID获取订单剩余基本数量
	 * 
	 * @param entryId
	 * @return
	 */
	public BigDecimal getRemainBaseQtyByManFtEntId(Long entryId) {
		// Null or 0 returns null without querying; otherwise the value comes from the
		// thread-cached map when present, so a prior cacheRemainBaseQtyMap call covering this id
		// avoids a query.
		if (Objects.isNull(entryId) || entryId == 0L) {
			return null;
		}
		Set<Long> entryIds = Collections.singleton(entryId);
		Map<Long, BigDecimal> result = queryRemainBaseQtyMap(entryIds);
		return result.get(entryId);
	}

	/**
	 * 根据工序序列号获取订单工序剩余基本单位数量
	 * 
	 * @param orderEntryIds
	 * @return
	 */
	public Map<String, BigDecimal> cacheRemainBaseQtyByOrderMap(Set<Long> orderEntryIds) {
		return cacheRemainBaseQtyByOrderMap(orderEntryIds, true);
	}

	/**
	 * Rebuilds the cached map for this flag; a null set is treated as empty, which queries with
	 * the -1 placeholder and caches what that returns. Base-unit and order-unit maps are cached
	 * under separate keys.
	 */
	public Map<String, BigDecimal> cacheRemainBaseQtyByOrderMap(Set<Long> orderEntryIds, boolean isGetBaseQty) {
		orderEntryIds = orderEntryIds == null ? new HashSet<>(16) : orderEntryIds;
		String cacheKey = ManTechRemainQtyHelper.class.getName() + "#queryRemainBaseQtyByOrderMap_"
				+ this.manftechEntity + "_isGetBaseQty_" + isGetBaseQty;
		ThreadCache.remove(cacheKey);
		Map<String, BigDecimal> result = queryRemainBaseQtyByOrderMap(orderEntryIds, isGetBaseQty);
		ThreadCache.put(cacheKey, result);
		return result;
	}

	/**
	 * 获取订单的剩余数量
	 * 
	 * @param orderEntryIds
	 * @return
	 */
	public Map<String, BigDecimal> queryRemainBaseQtyByOrderMap(Set<Long> orderEntryIds) {
		return queryRemainBaseQtyByOrderMap(orderEntryIds, true);
	}

	/**
	 * 按工序序列号、工序、工序号计算订单工序剩余数量
	 * 
	 * @param orderEntryIds
	 * @param isGetBaseQty
	 * @return
	 */
	public Map<String, BigDecimal> queryRemainBaseQtyByOrderMap(Set<Long> orderEntryIds, boolean isGetBaseQty) {
		// Returns the thread-cached map for this flag if present; otherwise keys each row as
		// "mftentryseq,processseq,oprno" (for example "1001,10,20") and maps it to the base
		// quantity, or, when isGetBaseQty is false, to that quantity converted into the
		// mftentryseq unit.
		String cacheKey = ManTechRemainQtyHelper.class.getName() + "#queryRemainBaseQtyByOrderMap_"
				+ this.manftechEntity + "_isGetBaseQty_" + isGetBaseQty;
		Map<String, BigDecimal> cacheResult = (Map<String, BigDecimal>) ThreadCache.get(cacheKey);
		if (Objects.nonNull(cacheResult)) {
			return cacheResult;
		}
		Set<Long> newFftEntryIds = new HashSet<>(orderEntryIds);
		if (newFftEntryIds.isEmpty()) {
			// -1 is added so the in filter has a value when no ids are given.
			newFftEntryIds.add(-1L);
		}
		//工序序列号+工序+工序号,取值
		Map<String, BigDecimal> result = new HashMap<>(newFftEntryIds.size() * 2);
		// [key:对应原结果key, value:[0:物料id,1:单位id,2:数量,3:目标单位id]]
		Map<String, Object[]> entryInfosMap = new HashMap<>(16);

		QFilter qFilter = new QFilter("mftentryseq", "in", newFftEntryIds);
		DataSet ds = getManTechDs(qFilter);
		Throwable error = null;
		try {
			for (Row row : ds.filter("processseq = oprparent")) {
				Long mftentryseq = row.getLong("mftentryseq");
				String processseq = row.getString("processseq");
				String oprno = row.getString("oprno");
				// Without processseq or oprno the key can't be built, so the row is dropped; a
				// later row with the same key overwrites an earlier one.
				if (processseq == null || oprno == null) {
					continue;
				}
				String key = mftentryseq + "," + processseq + "," + oprno;
				BigDecimal qty = row.getBigDecimal("oprqty");
				Long baseUnit = row.getLong("baseunit");
				baseUnit = baseUnit == null ? Long.valueOf(0L) : baseUnit;
				Long headUnit = row.getLong("headunit");
				headUnit = headUnit == null ? Long.valueOf(0L) : headUnit;
				Long mftUnit = row.getLong("mftunit");
				mftUnit = mftUnit == null ? Long.valueOf(0L) : mftUnit;
				Long material = row.getLong("material");
				// Same unit and zero-divisor rules as queryRemainBaseQtyMap.
				if (!headUnit.equals(baseUnit)) {
					continue;
				}
				BigDecimal headQty = row.getBigDecimal("headqty");
				BigDecimal operationQty = row.getBigDecimal("operationqty");
				if (operationQty.compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}

				// 基本单位精度
				Integer precisionObj = row.getInteger("baseunit_precision");
				int precision = (precisionObj != null) ? precisionObj.intValue() : 0;
				// 数量精度计算策略
				String precisionAccount = row.getString("baseunit_precisionaccount");
				int roundType = getPrecisionDeal(precisionAccount);

				// 部件基本用量=部件用量*工序数量系数
				BigDecimal baseQty = qty.multiply(headQty).divide(operationQty, precision, roundType);

				// 不取基本数量时，收集后批量转换为订单单位数量
				if (!isGetBaseQty) {
					// Target unit is mftunit, the unit of the mftentryseq entry; a null mftunit is
					// carried as 0.
					entryInfosMap.put(key, new Object[] { material, baseUnit, baseQty, mftUnit });
					continue;
				}
				result.put(key, baseQty);

			}

			//批量转换数量
			if (!entryInfosMap.isEmpty()) {
				// Conversion runs inside the try, before the DataSet is closed, and fills result
				// under the collected keys.
				convertQty(result,entryInfosMap);
			}
		} catch (Throwable ex) {
			error = ex;
			throw ex;
		} finally {
			if (ds != null) {
				if (error != null) {
					try {
						ds.close();
					} catch (Throwable closeEx) {
						error.addSuppressed(closeEx);
					}
				} else {
					ds.close();
				}
			}

		}
		return result;
	}

	/**
	 * Returns the same filtered DataSet by order entry ids, narrowed to header ids when
	 * mftOrderIds is non-empty; the caller must close it. With no entry ids the -1 placeholder is
	 * used, so a header filter is still combined with an entry-id condition.
	 */
	public DataSet queryManftechDataSet(Set<Long> mftOrderIds, Set<Long> mftEntryIds) {
		// 未传订单分录时，设置虚拟分录ID
		if (Objects.isNull(mftEntryIds) || mftEntryIds.isEmpty()) {
			mftEntryIds = new HashSet<>(16);
			mftEntryIds.add(-1L);
		}

		QFilter qFilter;
		if (Objects.nonNull(mftOrderIds) && !mftOrderIds.isEmpty()) {
			qFilter = new QFilter("id", "in", mftOrderIds);
			qFilter.and(new QFilter("mftentryseq", "in", mftEntryIds));
		} else {
			qFilter = new QFilter("mftentryseq", "in", mftEntryIds);
		}
		DataSet ds = getManTechDs(qFilter);
		return ds;
	}

	/**
	 * Returns the raw oprqty_src value of the row, located by name through rowMeta; no conversion
	 * is applied here.
	 */
	public BigDecimal getRemainBaseQty(RowMeta rowMeta, RowX row) {
		BigDecimal remainBaseQty = row.getBigDecimal(getFieldIndex(rowMeta, "oprqty_src"));
		return remainBaseQty;

	}

	private int getFieldIndex(RowMeta rowMeta, String fieldKey) {
		return rowMeta.getFieldIndex(fieldKey);
	}

	public void setManftechEntity(String manftechEntity) {
		this.manftechEntity = manftechEntity;
	}

	/**
	 * Rewrites oprqty_src in each row array to its base quantity, with the same formula and
	 * rounding as the queries. A row is changed only if sourcebillentry is "C" or "I", base and
	 * operation units are non-zero, the head unit equals the base unit, material is non-zero,
	 * oprqty_src is present and operationqty_src is non-zero.
	 */
	public void convertOprQtySrc(List<Object[]> batch, RowMeta rowMeta) {

		int sourceBillEntryIdx = rowMeta.getFieldIndex("sourcebillentry", false);
		int oprUnitSrcIdx = rowMeta.getFieldIndex("oprunit_src", false);
		int baseUnitSrcIdx = rowMeta.getFieldIndex("baseunit_src", false);
		int headUnitSrcIdx = rowMeta.getFieldIndex("headunit_src", false);

		int headQtySrcIdx = rowMeta.getFieldIndex("headqty_src", false);
		int operationQtySrcIdx = rowMeta.getFieldIndex("operationqty_src", false);
		int baseUnitPrecisionSrcIdx = rowMeta.getFieldIndex("baseunit_precision_src", false);
		int baseUnitPrecisionAccountSrcIdx = rowMeta.getFieldIndex("baseunit_precisionaccount_src", false);
		int oprQtySrcIdx = rowMeta.getFieldIndex("oprqty_src", false);
		int materialIdx = rowMeta.getFieldIndex("material_src", false);

		for (int i = 0; i < batch.size(); i++) {
			Object[] row = batch.get(i);
			String sourceBill = (String) row[sourceBillEntryIdx];
			if (!"C".equals(sourceBill) && !"I".equals(sourceBill)) {
				continue;
			}

			Long baseUnitId = (Long) row[baseUnitSrcIdx];
			Long oprUnitId = (Long) row[oprUnitSrcIdx];
			if (baseUnitId == null || baseUnitId == 0L || oprUnitId == null || oprUnitId == 0L) {
				continue;
			}

			// A missing headunit_src column (negative index) leaves the head unit 0, which can't
			// match the non-zero base unit checked above, so such rows are skipped.
			Long headUnitId = headUnitSrcIdx >= 0 ? (Long) row[headUnitSrcIdx] : null;
			headUnitId = headUnitId == null ? Long.valueOf(0L) : headUnitId;
			if (!headUnitId.equals(baseUnitId)) {
				continue;
			}
			Long materialId = (Long) row[materialIdx];
			BigDecimal oprQty = (BigDecimal) row[oprQtySrcIdx];

			if (materialId == null || materialId == 0L || oprQty == null) {
				continue;
			}
			BigDecimal headQty = (BigDecimal) row[headQtySrcIdx];
			BigDecimal operationQty = (BigDecimal) row[operationQtySrcIdx];
			if (operationQty.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			Integer precision = (Integer) row[baseUnitPrecisionSrcIdx];
			String precisionAccount = (String) row[baseUnitPrecisionAccountSrcIdx];
			int roundType = getPrecisionDeal(precisionAccount);

			// 部件基本用量=部件用量*工序数量系数
			BigDecimal baseQty = oprQty.multiply(headQty).divide(operationQty,
					precision != null ? precision.intValue() : 0, roundType);
			row[oprQtySrcIdx] = baseQty;
		}

	}

	/**
	 * Maps precisionaccount to the int rounding mode passed to BigDecimal.divide: "2" gives 1, "3"
	 * gives 0, and null or any other value gives 4, which is half-up.
	 */
	private static int getPrecisionDeal(String precisionaccount) {
		int deal = 4;
		// precisionaccount 2向上取 3向下取
		if ("2".equals(precisionaccount)) {
			deal = 1;
		} else if ("3".equals(precisionaccount)) {
			deal = 0;
		}
		return deal;
	}
}
