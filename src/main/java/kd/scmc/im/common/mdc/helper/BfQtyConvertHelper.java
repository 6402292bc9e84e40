/*
 * Derives the quantity fields of a detail-entry row from one another. setBaseAuxQty converts the
 * entered qty in "unit" into baseqty in "baseunit", then baseqty into qtyunit2nd in the material's
 * auxptyunit. setUnitAuxQty runs the first step the other way, from baseqty back to qty, then does
 * the same auxiliary step. Both resolve the material through material.masterid, check each
 * conversion rate with BillUnitAndQtytHelper.getUnitRateConv against a shared rate map, and stop
 * at the first missing object or zero rate, logging the row seq. A field already written stays
 * written when a later step stops.
 */
package kd.scmc.im.common.mdc.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;

/**
 * 倒冲数量换算
 *
 */
public class BfQtyConvertHelper {

	private static final Log logger = LogFactory.getLog(BfQtyConvertHelper.class);

	/**
	 * 根据数量和计量单位换算基本单位数量、基本辅助单位数量
	 * 
	 * @param newEntry    明细对象
	 * @param unitConvMap 单位换算缓存，为空时使用线程缓存
	 */
	public static void setBaseAuxQty(final DynamicObject newEntry, Map<String, String> unitConvMap) {

		// This must run before any getUnitRateConv call. A null argument is replaced by the map
		// kept in ThreadCache, so calls on the same thread share one map.
		unitConvMap = getCacheMap(unitConvMap);

		// seq is used only to identify the row in the log messages.
		int seq = newEntry.getInt("seq");
		final DynamicObject materialInfo = newEntry.getDynamicObject("material");
		if (materialInfo == null) {
			logger.info(String.format("第%s行物料库存信息为空,无法计算基本数量和数量", seq));
			return;
		}
		// The row's material field holds an inventory-info object; its masterid object is the
		// material whose pk keys both rate lookups and is passed to getDesQtyConv.
		final DynamicObject material = materialInfo.getDynamicObject("masterid");
		if (material == null) {
			logger.info(String.format("第%s行物料为空,无法计算基本数量和数量", seq));
			return;
		}

		BigDecimal qty = newEntry.getBigDecimal("qty");
		DynamicObject unit = newEntry.getDynamicObject("unit");
		DynamicObject baseUnit = newEntry.getDynamicObject("baseunit");
		// 计量单位为空
		if (unit == null || baseUnit == null) {
			logger.info(String.format("第%s行计量单位或基本单位为空,无法计算基本数量和数量", seq));
			return;
		}

		// The rate only gates the step; the converted quantity comes from getDesQtyConv below. The
		// casts assume all three pk values are Long.
		BigDecimal baseUnitRate = BillUnitAndQtytHelper.getUnitRateConv((Long) material.getPkValue(),
				(Long) unit.getPkValue(), (Long) baseUnit.getPkValue(), unitConvMap);
		// compareTo is used rather than equals, so a rate such as 0.00 also counts as zero (new
		// BigDecimal("0.00").equals(ZERO) is false, but compareTo returns 0).
		if (baseUnitRate == null || BigDecimal.ZERO.compareTo(baseUnitRate) == 0) {
			logger.info(String.format("第%s行计量单位-基本单位换算率为空或者为0", seq));
			return;
		}

		BigDecimal baseQty = BillUnitAndQtytHelper.getDesQtyConv(material, unit, qty, baseUnit);
		// baseqty is stored before the auxiliary checks, so it is kept even when the auxiliary
		// step stops.
		newEntry.set("baseqty", baseQty);

		DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");
		// 辅助单位为空,跳过
		if (auxptyUnit == null || BigDecimal.ZERO.compareTo(baseQty) == 0) {
			logger.info(String.format("第%s行辅助单位为空或者基本数量为0", seq));
			return;
		}

		BigDecimal unit2ndRate = BillUnitAndQtytHelper.getUnitRateConv((Long) material.getPkValue(),
				(Long) baseUnit.getPkValue(), (Long) auxptyUnit.getPkValue(), unitConvMap);
		if (unit2ndRate == null || BigDecimal.ZERO.compareTo(unit2ndRate) == 0) {
			logger.info(String.format("第%s行基本单位-辅助单位换算率为空或者为0", seq));
			return;
		}

		// The auxiliary quantity is derived from baseQty rather than from qty, the same way
		// setUnitAuxQty derives it.
		BigDecimal qtyUnit2nd = BillUnitAndQtytHelper.getDesQtyConv(material, baseUnit, baseQty, auxptyUnit);
		newEntry.set("qtyunit2nd", qtyUnit2nd);
	}

	/**
	 * 获取缓存map
	 */
	private static Map<String, String> getCacheMap(Map<String, String> unitConvMap) {

		// The first call on a thread stores a new map; later calls get that same instance back,
		// and the put re-stores it unchanged. The cast assumes nothing else stores a different
		// type under this key.
		if (unitConvMap == null) {
			String key = "BfQtyConvertHelper-getCacheMap";
			Object object = ThreadCache.get(key);
			unitConvMap = (object == null ? new HashMap<>(16) : (Map<String, String>) object);
			ThreadCache.put(key, unitConvMap);
		}
		return unitConvMap;
	}

	/**
	 * 根据基本数量和单位换算计量数量、辅助数量
	 * 
	 * @param newEntry    明细对象
	 * @param unitConvMap 单位换算缓存，为空时使用线程缓存
	 */
	public static void setUnitAuxQty(final DynamicObject newEntry, Map<String, String> unitConvMap) {
		unitConvMap = getCacheMap(unitConvMap);

		int seq = newEntry.getInt("seq");
		final DynamicObject materialInfo = newEntry.getDynamicObject("material");
		if (materialInfo == null) {
			logger.info(String.format("第%s行物料库存信息为空,无法计算基本数量和数量", seq));
			return;
		}
		final DynamicObject material = materialInfo.getDynamicObject("masterid");
		if (material == null) {
			logger.info(String.format("第%s行物料为空,无法计算基本数量和数量", seq));
			return;
		}

		// Here baseqty is the input, and qty is the output.
		BigDecimal baseQty = newEntry.getBigDecimal("baseqty");

		DynamicObject baseUnit = newEntry.getDynamicObject("baseunit");
		DynamicObject unit = newEntry.getDynamicObject("unit");
		// 计量单位为空

		if (baseUnit == null || unit == null) {
			logger.info(String.format("第%s行计量单位或基本单位为空,无法计算计量数量和辅助数量", seq));
			return;
		}

		// The direction is baseUnit to unit, the reverse of the first check in setBaseAuxQty.
		BigDecimal baseUnitRate = BillUnitAndQtytHelper.getUnitRateConv((Long) material.getPkValue(),
				(Long) baseUnit.getPkValue(), (Long) unit.getPkValue(), unitConvMap);
		if (baseUnitRate == null || BigDecimal.ZERO.compareTo(baseUnitRate) == 0) {
			logger.info(String.format("第%s行基本单位-计量单位换算率为空或者为0", seq));
			return;
		}

		BigDecimal qty = BillUnitAndQtytHelper.getDesQtyConv(material, baseUnit, baseQty, unit);
		// qty is stored before the auxiliary checks, so it stays even if the auxiliary step stops.
		newEntry.set("qty", qty);

		DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");
		// 辅助单位为空,跳过
		if (auxptyUnit == null || BigDecimal.ZERO.compareTo(baseQty) == 0) {
			logger.info(String.format("第%s行辅助单位为空或者基本数量为0", seq));
			return;
		}

		BigDecimal unit2ndRate = BillUnitAndQtytHelper.getUnitRateConv((Long) material.getPkValue(),
				(Long) baseUnit.getPkValue(), (Long) auxptyUnit.getPkValue(), unitConvMap);
		if (unit2ndRate == null || BigDecimal.ZERO.compareTo(unit2ndRate) == 0) {
			logger.info(String.format("第%s行基本单位-辅助单位换算率为空或者为0", seq));
			return;
		}

		// This is the same base-to-auxiliary step as in setBaseAuxQty, so for equal baseqty both
		// methods give the same qtyunit2nd.
		BigDecimal qtyUnit2nd = BillUnitAndQtytHelper.getDesQtyConv(material, baseUnit, baseQty, auxptyUnit);
		newEntry.set("qtyunit2nd", qtyUnit2nd);
	}

}
