/*
 * Builds a reservation bill (im_mdc_reqreserve) from production order entries during backflush,
 * saves it, then reads the resulting reservation records back from a remote reserve service to
 * find full and partial reservation failures per entry. dealReserveData drives the flow:
 * proorderAutoReserve fills and saves the bill using the field mapping from getBillfieldtransfer
 * and dealReserveMappingData, then dealErrorMsg compares each entry's base quantity with the
 * recorded totals. Reservation replies are cached in ThreadCache by reserve bill id, so every
 * lookup for the same bill in one thread reuses the first reply, including a null one.
 * ModifyReserveRelease links the recorded reservations to production order entries and then
 * deletes the reserve bill in a finally block. The remaining helpers parse formulas, list entity
 * fields, read manufacturing parameters and pick an app parameter set by stock entity name.
 */
package kd.scmc.im.common.mdc.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.EntryProp;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprParser;
import kd.bos.formula.excel.MapExecuteContext;
import kd.bos.formula.excel.VerifyVisitor;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scmc.im.business.helper.SupplyChainParameterHelper;
import kd.scmc.im.common.mdc.model.BackFlushArg;

import org.apache.commons.lang.math.NumberUtils;

public class ReserveBackFlushUtils {

	private static final Log logger = LogFactory.getLog(ReserveBackFlushUtils.class);
	private static final String IM_MDC_REQRESERVE = "im_mdc_reqreserve";

	private static final String IM_MDC_MFTPROORDER = "im_mdc_mftproorder";

	private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("scmc-mdc-backflush");

	private ReserveBackFlushUtils() {
	}

	/**
	 * 生产订单反冲 预留数据处理，返回预留单id
	 * 
	 * @param needBackFlushTargetBills 反冲成功的生产订单对象
	 * @param stockBFMap               仓库反冲分录对象
	 * @param res                      生产订单反冲结果
	 * @param partErrorMap             反冲部分错误
	 * @param backFlushArg             反冲参数
	 * @return
	 */
	public static String dealReserveData(List<DynamicObject> needBackFlushTargetBills,
            Map<Object, List<DynamicObject>> stockBFMap, Map<DynamicObject, String> res, Map<Long, BigDecimal> partErrorMap,
            BackFlushArg backFlushArg) {
		// Default id returned when the save fails or saves nothing; it parses to 0 below, so no
		// delete is attempted for an unsaved bill.
		String reserveid = "0";
        // The same instance is filled by proorderAutoReserve (id and entries) and then read by
        // dealErrorMsg and setReserveErrlog, so it must be passed through unchanged.
        DynamicObject reqreserve = BusinessDataServiceHelper.newDynamicObject(IM_MDC_REQRESERVE);
		OperationResult saveResult = proorderAutoReserve(needBackFlushTargetBills, reqreserve, backFlushArg);
        List<Object> successPkIds = saveResult.getSuccessPkIds();
        Map<Long, String> reserveErrorMap = new HashMap<>(16);
		String message = saveResult.getMessage();
		// Both branches run the same failure analysis with the save message; success only decides
		// whether the saved id replaces "0".
		if (saveResult.isSuccess() && successPkIds.size() > 0) {
            dealErrorMsg(message, reqreserve, reserveErrorMap, partErrorMap);
            logger.info("reserveErrorMap--success--" + reserveErrorMap + "-----reserveid---" + reserveid);
			// One bill is saved per call, so the first success key is its id.
			reserveid = successPkIds.get(0).toString();
		} else {
            dealErrorMsg(message, reqreserve, reserveErrorMap, partErrorMap);
            logger.info("reserveErrorMap--error--" + reserveErrorMap);
		}
		// 生产订单反冲 预留数据处理，用于回写反冲失败原因
        StockBackFlushUtils.setReserveErrlog(partErrorMap, reserveErrorMap, needBackFlushTargetBills, stockBFMap, res,
                backFlushArg, reqreserve);
		// 没有需要反冲的生产订单时，删除预留记录
        if (needBackFlushTargetBills == null || needBackFlushTargetBills.isEmpty()) {
            // reserveid is either "0" or a saved key, so parsing it as a long is expected to
            // succeed.
            long parseLong = Long.parseLong(reserveid);
			// 预留单已保存时才删除
			if (parseLong > 0L) {
				long start6 = System.currentTimeMillis();
                OperateOption deleteOption = StockBackFlushUtils.getOperateOption();
				// Deleting the saved bill releases the reservations it created when no order is
				// left to backflush.
				OperationServiceHelper.executeOperate("delete", IM_MDC_REQRESERVE, new Object[] { Long.parseLong(reserveid) }, deleteOption);
				logger.info("预留记录删除释放预留--" + reserveid + ",耗时：" + (System.currentTimeMillis() - start6));
			}
		}
		return reserveid;
	}

    /**
     * Passes a null BackFlushArg, so isAllowNegQty returns false and no order entry is skipped.
     */
    public static OperationResult proorderAutoReserve(List<DynamicObject> needBackFlushTargetBills,
			DynamicObject reqreserve) {
        return proorderAutoReserve(needBackFlushTargetBills, reqreserve, null);
	}

	/**
     * 生产订单反冲，预留单数据保存
	 * 
	 * @param needBackFlushTargetBills
	 * @param reqreserve
	 * @return
	 */
    public static OperationResult proorderAutoReserve(List<DynamicObject> needBackFlushTargetBills,
            DynamicObject reqreserve, BackFlushArg backFlushArg) {

		Map<String, String> billfieldtransfer = getBillfieldtransfer("REQ_RESERVE_MAPPING");

		// The id is set before saving so the entries can later be matched to reservation records
		// by this bill id.
		long reqreserveid = ID.genLongId();
		reqreserve.set("id", reqreserveid);
		// Entry ids are taken from a block of 1000 and the block is refilled when index reaches
		// 1000 below.
		long[] genLongIds = ID.genLongIds(1000);
		int index = 0;

		DynamicObjectCollection reqreserveColl = reqreserve.getDynamicObjectCollection("billentity");

		MainEntityType srcType = MetadataServiceHelper.getDataEntityType(IM_MDC_MFTPROORDER);
		// When INV0009 is on, the unit of every row is cleared after mapping, leaving only base
		// unit quantities.
		boolean onlyBaseUnit = SupplyChainParameterHelper.getEnableScmParam("INV0009");
		if (needBackFlushTargetBills != null && !needBackFlushTargetBills.isEmpty()) {
			DynamicObject firstdata = needBackFlushTargetBills.get(0);

			String srcOrgField = billfieldtransfer.get("org");
			logger.info("srcOrgField----" + srcOrgField);
			// "1@<id>" sets a fixed org id, so "1@100001" gives org 100001; "0@<field>" copies the
			// org from the first order through setHeadField.
			String[] srcOrgSplit = srcOrgField.split("@");
			if ("1".equals(srcOrgSplit[0]) && NumberUtils.isNumber(srcOrgSplit[1])) {
				reqreserve.set("org", Long.valueOf(srcOrgSplit[1]));
			} else if ("0".equals(srcOrgSplit[0]) && firstdata.containsProperty(srcOrgSplit[1])) {
				setHeadField(srcOrgSplit[1], firstdata, reqreserve, srcType);
			}
			reqreserve.set("billstatus", "A");
			int seq = 1;
			for (DynamicObject mftproorder : needBackFlushTargetBills) {
				DynamicObjectCollection mftproColls = mftproorder.getDynamicObjectCollection("billentry");
                for (DynamicObject mftprocoll : mftproColls) {
                    // Entries whose warehouse allows negative inventory get no reservation row.
                    boolean allowNegQty = isAllowNegQty(mftprocoll, backFlushArg);
					if (allowNegQty) {
						continue;
					}
					DynamicObject newcoll = reqreserveColl.addNew();
					newcoll.set("proorderid", mftproorder.getLong("id"));
					newcoll.set("proentryid", mftprocoll.getLong("id"));

					// A missing org on the order is stored as 0 rather than null.
					newcoll.set("proorg",
							mftproorder.get("org") == null ? 0L : mftproorder.getDynamicObject("org").getPkValue());

					newcoll.set("id", genLongIds[index]);
					newcoll.set("seq", seq++);
					// After the 1000th row the pre-increment makes index 1000, so a new block is
					// fetched and index restarts at 0.
					if (++index >= 1000) {
						genLongIds = ID.genLongIds(1000);
						index = 0;
					}
					// Runs after the fixed fields, so a mapping whose target names one of them
					// overwrites that value.
					dealReserveMappingData(newcoll, mftprocoll, billfieldtransfer, mftproorder, srcType);
					if (onlyBaseUnit) {
						newcoll.set("unit", null);
					}
				}

			}

		}
		int seq2 = 1;
		// Rows are ordered by ascending base quantity and renumbered, replacing the seq set in the
		// loop; base quantities 5, 2, 8 end up as seq 1=2, 2=5, 3=8.
		Collections.sort(reqreserveColl,
				(left, right) -> left.getBigDecimal("baseqty").compareTo(right.getBigDecimal("baseqty")));
		for (DynamicObject entryrow : reqreserveColl) {
			entryrow.set("seq", seq2);
			seq2++;
		}
        OperateOption saveOption = StockBackFlushUtils.getOperateOption();
		// Sets the isReserveAll variable on the save operation.
		saveOption.setVariableValue("isReserveAll", "true");
		OperationResult saveResult = OperationServiceHelper.executeOperate("save", IM_MDC_REQRESERVE,
				new DynamicObject[] { reqreserve }, saveOption);
		return saveResult;
	}

    private static boolean isAllowNegQty(DynamicObject reqOutEntDyc, BackFlushArg backFlushArg) {
        if (backFlushArg == null) {
            return false;
        }
        Map<String, List<Boolean>> warehouseMap = backFlushArg.getWarehouseMap();
        // The entry's parent is the order header, whose org is the inventory org used for the
        // negative inventory check.
        Long invOrgId = MDCDyObjUtil.getBaseId((DynamicObject) reqOutEntDyc.getParent(), "org");
        // 是否负库存
        Boolean allowAllNegInv = StockBackFlushUtils.isAllowAllNegInv(warehouseMap, reqOutEntDyc, invOrgId);
        return allowAllNegInv;
    }

    /**
	 * 根据预留记录处理预留单分录的全部或部分预留失败，返回全部失败的预留单分录id
	 * 
	 * @param reqreserve
	 * @param reserveErrorMap
	 * @param partErrorMap
	 */
	public static Set<Long> dealErrorMsg(String message, DynamicObject reqreserve, Map<Long, String> reserveErrorMap,
			Map<Long, BigDecimal> partErrorMap) {
        // Totals of recorded base quantity per reserve entry id; an empty map makes every entry
        // count as a full failure.
        Map<Long, BigDecimal> entIdBaseQtyMap = getReserveEntIdBaseQtyMap(reqreserve);
        Set<Long> errorReserveSet = new HashSet<>(16);
		DynamicObjectCollection entDycs = reqreserve.getDynamicObjectCollection("billentity");
		for (DynamicObject entDyc : entDycs) {
			long reserveBillEntId = entDyc.getLong("id");
			long reqOutEntId = entDyc.getLong("proentryid");

            // Example: an entry with base quantity 10 and recorded 0 is a full failure keyed by
            // its production entry id; recorded 4 puts 4 into partErrorMap; recorded 10 adds
            // nothing.
            BigDecimal recordBaseQty = entIdBaseQtyMap.get(reserveBillEntId);
			recordBaseQty = recordBaseQty == null ? BigDecimal.ZERO : recordBaseQty;
			BigDecimal reserveBillBaseQty = entDyc.getBigDecimal("baseqty");
			reserveBillBaseQty = reserveBillBaseQty == null ? BigDecimal.ZERO : reserveBillBaseQty;
			// 全部错误，
			if (recordBaseQty.compareTo(BigDecimal.ZERO) <= 0) {
				errorReserveSet.add(reserveBillEntId);
				// Every fully failed entry receives the same save message.
				reserveErrorMap.put(reqOutEntId, message);
			} else if (recordBaseQty.compareTo(reserveBillBaseQty) < 0) {
				// 部分错误，
				partErrorMap.put(reqOutEntId, recordBaseQty);
			}

		}
		return errorReserveSet;
	}

	/**
	 * 获取预留单分录ID与主单位预留量映射
	 * 
	 * @param reserveBillDyc
	 * @return
	 */
    private static Map<Long, BigDecimal> getReserveEntIdBaseQtyMap(DynamicObject reserveBillDyc) {
        Map<Long, BigDecimal> entIdBaseQtyMap = new HashMap<>(16);
		// 构建调用预留接口参数
        Map<Long, Set<Long>> resBillIdEntIdsMap = buildResParam(reserveBillDyc);
		// 获取预留结果
        long resBillId = reserveBillDyc.getLong("id");
        // Reads through the per-thread cache, so a reply fetched earlier in this thread is reused.
        JSONObject reserveRecInfoObj = getReserveRecInfoFromCache(resBillId, resBillIdEntIdsMap);
        if (reserveRecInfoObj == null) {
			return entIdBaseQtyMap;
		}
		// A reply without a success flag is treated like no reply and yields an empty map.
		Object querySuccess = reserveRecInfoObj.get("success");
		if (Objects.isNull(querySuccess)) {
			return entIdBaseQtyMap;
		}
		// 查询成功
		if ((boolean) querySuccess) {
			// 查询结果集
			JSONArray reserveArray = (JSONArray) reserveRecInfoObj.get("col");
			// 存储预留结果字段
			for (int i = 0; i < reserveArray.size(); i++) {
				JSONObject row = reserveArray.getJSONObject(i);
				Long billEntId = row.getLong("billentry_id");
                // Several records can point at one entry; their quantities are summed, so records
                // of 3 and 2 give 5.
                BigDecimal curQty = entIdBaseQtyMap.computeIfAbsent(billEntId, k -> BigDecimal.ZERO);
				curQty = curQty.add(row.getBigDecimal("base_qty"));
				// 主单位预留数量
				entIdBaseQtyMap.put(billEntId, curQty);
			}
		}

		return entIdBaseQtyMap;
	}

	/**
	 * 获取反冲分录预留结果单分录与生产订单出库映射
	 * 
	 * @param reserveBillDyc
	 * @return
	 */
    public static Map<Long, BigDecimal> getReqOutEntIdQtyMap(DynamicObject reserveBillDyc) {
        // Uses the record field "qty" rather than "base_qty", unlike getReserveEntIdBaseQtyMap.
        Map<Long, BigDecimal> reqOutEntIdQtyMap = new HashMap<>(16);
		// 获取预留结果
        long resBillId = reserveBillDyc.getLong("id");
		// 构建调用预留接口参数
        Map<Long, Set<Long>> resBillIdEntIdsMap = buildResParam(reserveBillDyc);
        JSONObject reserveRecInfoObj = getReserveRecInfoFromCache(resBillId, resBillIdEntIdsMap);
        if (reserveRecInfoObj == null) {
			return reqOutEntIdQtyMap;
		}
		Object querySuccess = reserveRecInfoObj.get("success");
		if (Objects.isNull(querySuccess)) {
			return reqOutEntIdQtyMap;
		}
		// 查询成功
		if ((boolean) querySuccess) {
			// 查询结果集
			JSONArray reserveArray = (JSONArray) reserveRecInfoObj.get("col");
			// 存储预留结果字段
			for (int i = 0; i < reserveArray.size(); i++) {
				JSONObject row = reserveArray.getJSONObject(i);
				Long billEntId = row.getLong("billentry_id");
                BigDecimal curQty = reqOutEntIdQtyMap.computeIfAbsent(billEntId, k -> BigDecimal.ZERO);
				curQty = curQty.add(row.getBigDecimal("qty"));
				// 预留数量
				reqOutEntIdQtyMap.put(billEntId, curQty);
			}
		}
		// 保存空预留出库数据
		DynamicObjectCollection entDycs = reserveBillDyc.getDynamicObjectCollection("billentity");
		// Also keys every production entry id by its reserve entry's total, with 0 where no record
		// exists, so the returned map holds both reserve entry ids and production entry ids.
		for (DynamicObject entDyc : entDycs) {
			long reserveBillEntId = entDyc.getLong("id");
			long reqOutEntId = entDyc.getLong("proentryid");
			BigDecimal recordQty = reqOutEntIdQtyMap.get(reserveBillEntId);
			recordQty = recordQty == null ? BigDecimal.ZERO : recordQty;
			reqOutEntIdQtyMap.put(reqOutEntId, recordQty);
		}
		return reqOutEntIdQtyMap;
	}

	/**
	 * 构建调用预留接口参数
	 * 
	 * @param reserveBillDyc
	 * @return
	 */
	private static Map<Long, Set<Long>> buildResParam(DynamicObject reserveBillDyc) {
		// All entries share this one bill id key; a bill with no entries gives an empty map.
		long resBillId = reserveBillDyc.getLong("id");
		// 预留单id与分录id映射
        Map<Long, Set<Long>> resBillIdEntIdsMap = new HashMap<>(16);
		DynamicObjectCollection reserveEntDycs = reserveBillDyc.getDynamicObjectCollection("billentity");
		for (DynamicObject reserveEntDyc : reserveEntDycs) {
			Long resEntId = reserveEntDyc.getLong("id");
            Set<Long> tmpEntIds = resBillIdEntIdsMap.computeIfAbsent(resBillId, k -> new HashSet<>(16));
			tmpEntIds.add(resEntId);
		}
		return resBillIdEntIdsMap;
	}

	/**
	 * 获取已预留记录
	 * 
	 * @param resBillId
	 * @param resBillIdEntIdsMap
	 * @return
	 */
	public static JSONObject getReserveRecInfoFromCache(long resBillId, Map<Long, Set<Long>> resBillIdEntIdsMap) {
		// Fixed key, so one map per thread holds the replies for all reserve bill ids.
		String cacheKey = "ReserveBackFlushUtils.getReserveRecInfoFromCache";
        Map<Long, JSONObject> reserveBillRecInfoMap = (Map) ThreadCache.get(cacheKey);
		reserveBillRecInfoMap = reserveBillRecInfoMap == null ? new HashMap<>(16) : reserveBillRecInfoMap;
		// containsKey also matches a cached null, so a failed or empty call is not retried in the
		// same thread, and the map of entry ids is ignored on a hit.
		if (reserveBillRecInfoMap.containsKey(resBillId)) {
			return reserveBillRecInfoMap.get(resBillId);
		}
		// Arguments are the key type "bill_id" and the bill id to entry id map built by
		// buildResParam.
		Object reserveRecInfo = DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "MpsReserveService",
				"getReserveRecord", new Object[] { "bill_id", resBillIdEntIdsMap });
        JSONObject reserveRecInfoObj = null;
		if (!Objects.isNull(reserveRecInfo)) {
			// The service reply is turned into text and parsed as a JSON object.
			reserveRecInfoObj = (JSONObject) JSON.parse(reserveRecInfo.toString());
		}
		reserveBillRecInfoMap.put(resBillId, reserveRecInfoObj);
		// Stored back because a new map is created when the thread has none yet.
		ThreadCache.put(cacheKey, reserveBillRecInfoMap);
		return reserveRecInfoObj;
	}

	/**
	 * 单据字段映射步骤，处理预留单分录数据 子方法，处理公式取值字段数据
	 * 
	 * @param newcoll
	 * @param mftprocoll
	 * @param billfieldtransfer
	 * @param mftproorder
	 * @param srcType
	 */
	public static void dealReserveMappingData(DynamicObject newcoll, DynamicObject mftprocoll,
			Map<String, String> billfieldtransfer, DynamicObject mftproorder, MainEntityType srcType) {
		// 根据字段映射赋值
		Set<Map.Entry<String, String>> tmapset = billfieldtransfer.entrySet();
		for (Map.Entry<String, String> tmap : tmapset) {
			String destField = tmap.getKey();
			String srcField = tmap.getValue();
			if (destField == null || srcField == null) {
				continue;
			}
			// Targets must look like "entity.field"; only the field part is set on the row, and
			// missing fields are skipped.
			String[] splitDest = destField.split("\\.");
			if (splitDest.length != 2 || !newcoll.containsProperty(splitDest[1])) {
				continue;
			}
			String[] typeFiled = srcField.split("@");
			// Only codes 3 and 0 are applied here; every other code is ignored.
			switch (typeFiled[0]) {
			case "3":
				// Numeric text is stored as a Long so it can fill id-valued fields; other text is
				// stored as is.
				if (NumberUtils.isNumber(typeFiled[1])) {
					newcoll.set(splitDest[1], Long.valueOf(typeFiled[1]));
				} else {
					newcoll.set(splitDest[1], typeFiled[1]);
				}
				break;
			case "0":
				// For "billentry.material", when billentry is an entry property the value after
				// the first dot is read from the entry row; otherwise the header field named by
				// the first part is copied.
				String[] splitSrc = typeFiled[1].split("\\.");
				IDataEntityProperty findProperty = srcType.findProperty(splitSrc[0]);
				if (findProperty == null) {
					logger.error("dealReserveMappingData--splitSrc[0] not find :" + splitSrc[0]);
					break;
				}
				if (findProperty instanceof EntryProp) {
					String substring = typeFiled[1].substring(splitSrc[0].length() + 1, typeFiled[1].length());
					newcoll.set(splitDest[1], mftprocoll.get(substring));
				} else {
					newcoll.set(splitDest[1], mftproorder.get(splitSrc[0]));
				}
				break;
			default:
				break;
			}

		}
	}

	/**
	 * 单据字段映射步骤~，实体字段映射取值
	 * 
	 * @param number
	 * @return
	 */
	public static Map<String, String> getBillfieldtransfer(String number) {
		// Loads the field mapping configuration whose number is given, for example
		// REQ_RESERVE_MAPPING.
		QFilter qf = new QFilter("number", "=", number);
		DynamicObject transferDyn = BusinessDataServiceHelper.loadSingle("mrp_billfieldtransfer", qf.toArray());
        Map<String, String> formulaDestToSrcMap = new HashMap<>(8);
		if (transferDyn != null) {
			DynamicObjectCollection fieldMappingAll = transferDyn.getDynamicObjectCollection("entryentity");
			// 表单标识
			DynamicObject srcBillEntity = transferDyn.getDynamicObject("srcbill");
			// The source bill's id is used as the entity number for looking up field ownership.
			MainEntityType srcType = MetadataServiceHelper.getDataEntityType(srcBillEntity.getString("id"));
			for (DynamicObject mapping : fieldMappingAll) {
				String destField = mapping.getString("destfieldflag");
				String srcField = mapping.getString("sourcefieldflag");
				String formula = mapping.getString("calculateexc_tag");
				String type = mapping.getString("converttype");
				// 未设置源字段时取固定值或公式
				if (StringUtils.isEmpty(srcField)) {
					// "1".equals(type) 固定值//"3".equals(type) 公式
					if (!(Objects.equals(type, "1") || Objects.equals(type, "3"))) {
						continue;
					}
					boolean isUnSet = StringUtils.isEmpty(formula);
					JSONObject jo = isUnSet ? null : JSON.parseObject(formula);
					String formulaStr = jo == null ? null : jo.getString("expression");
					if (formulaStr == null || StringUtils.isEmpty(formulaStr)) {
						String format = String.format(ResManager.loadKDString("实体字段映射“%1$s”（id：%2$s）字段“%3$s”未设置。",
								"ReserveBackFlushUtils_0", "scmc-mm-mdc", new Object[0]), transferDyn.getString("name"),
								transferDyn.getString("id"), destField);
						logger.error(format);
					}
					// Stored even when the expression is missing, so the value becomes the type
					// followed by "@null" after the logged error.
					formulaDestToSrcMap.put(destField, type + "@" + formulaStr);
					continue;
				}

				// Entry fields gain their entry prefix, so a source "qty" on entry billentry
				// becomes "billentry.qty".
				String handleForMulaField = handleForMulaField(srcType, srcField, null);
				String formulaStr = type + "@" + handleForMulaField;

				formulaDestToSrcMap.put(destField, formulaStr);
			}
		}

		return formulaDestToSrcMap;
	}

	/**
	 * 分析公式<br>
	 * Object:以实体名称为前缀
	 * 
	 * @param formula
	 * @param vars    变量名用小写：实体+属性标识
	 * @return 分析后的公式
	 */
	public static String getFormulaVariable(String formula, Set<String> vars) {
		// Verifying against an empty context leaves every name unresolved, so each symbol in the
		// formula ends up in vars, lowercased with the English locale; the formula itself is
		// returned unchanged.
		Expr expr = ExprParser.parse(formula);
		VerifyVisitor visitor = new VerifyVisitor(new MapExecuteContext());
		expr.accept(visitor);
		List<String> invalidSymboList = visitor.getInvalidSymboList();
		for (String s : invalidSymboList) {
			vars.add(s.toLowerCase(Locale.ENGLISH));
		}
		return formula;
	}

	/**
	 * 获取实体所有的属性
	 * 
	 * @param mainType
	 * @return
	 */
	public static Map<String, IDataEntityProperty> getAllEntityProp(MainEntityType mainType) {
        // Header fields are keyed by their own name and entry fields by "entry.field", so qty on
        // billentry is keyed "billentry.qty".
        Map<String, IDataEntityProperty> result = new HashMap<>(32);
		String name = mainType.getName();
		Map<String, EntityType> allEntities = mainType.getAllEntities();
		Set<Map.Entry<String, EntityType>> entrySet = allEntities.entrySet();
		for (Map.Entry<String, EntityType> entry : entrySet) {
			EntityType value = entry.getValue();
			String entryName = value.getName();
			if (name.equals(entryName)) {
				result.putAll(value.getFields());
			} else {
				Map<String, IDataEntityProperty> fields = value.getFields();
				for (java.util.Map.Entry<String, IDataEntityProperty> e : fields.entrySet()) {
					String entryKey = entryName + "." + e.getKey();
					result.put(entryKey, e.getValue());
				}
			}
		}
		return result;
	}

	/**
	 * 生产管理制造参数
	 * 
	 * @param entityNum
	 * @param attr      参数key
	 * @return
	 */
	public static Boolean getMftproorderSystem(String entityNum, String attr) {
		// Only a stored value equal to "true" in any case gives TRUE; a missing row or any other
		// value gives FALSE.
		Boolean flag = Boolean.FALSE;

		QFilter qf = new QFilter("number", "=", entityNum);
		qf.and(new QFilter("entryentity.attrkey", "=", attr));
		DynamicObject queryOne = QueryServiceHelper.queryOne("mpdm_manusystem",
				"number,entryentity.attrkey,entryentity.attrvalue", qf.toArray());
		if (queryOne != null) {
			String attrvalue = queryOne.getString("entryentity.attrvalue");
			if ("true".equalsIgnoreCase(attrvalue)) {
				flag = Boolean.TRUE;
			}
		}

		logger.info("getMftproorderSystem---entityNum:" + entityNum + "----attr:" + attr + "------flag:" + flag);
		return flag;

	}

	/**
	 * 优化字段名称，处理实体字段值+-计算各种形式,准备丢给公式解析器解析
	 * 
	 * @param billType 实体主类型
	 * @param val      字段取值值
	 * @param sym      字段取值运算方式
	 * @return
	 */
	public static String handleForMulaField(MainEntityType billType, String val, String sym) {
		// The default separator is a regex-escaped plus; the recursive call passes "-" for parts
		// that contain a minus.
		if (StringUtils.isBlank(sym)) {
			sym = "\\+";
		}
		// Example: "qty-baseqty+amount" with qty and baseqty on entry billentry becomes
		// "billentry.qty-billentry.baseqty+amount".
		String[] addSpl = val.split(sym);
		for (int i = 0; i < addSpl.length; i++) {
			String key = addSpl[i].trim();
			String[] split = key.split("-");
			if (split.length > 1) {
				addSpl[i] = handleForMulaField(billType, key, "-");
				continue;
			}
			// Names the entity does not know, such as numbers, are left unchanged.
			IDataEntityProperty prop = billType.findProperty(key);
			if (prop == null) {
				continue;
			}
			IDataEntityType parent = prop.getParent();
			// Only fields owned by an entry get the entry prefix; header fields stay bare.
			if (parent instanceof EntryType) {
				addSpl[i] = parent.getName() + "." + key;
			}
		}
		StringBuilder sb = new StringBuilder(addSpl[0]);
		for (int i = 1; i < addSpl.length; i++) {
			sb.append(sym).append(addSpl[i]);
		}
		String sbString = sb.toString();
		// Removes the escape left by joining with the regex separator, turning "\+" back into "+".
		sbString = sbString.replace("\\", "");
		return sbString;
	}

	public static void setHeadField(String srcOrgFiled, DynamicObject firstdata, DynamicObject reqreserve,
			MainEntityType srcType) {
		String[] orgsplit = srcOrgFiled.split("\\。");
		// The first part of the split names the property; its type decides whether the value comes
		// from an entry row or from the header.
		IDataEntityProperty findProperty = srcType.findProperty(orgsplit[0]);
		if (findProperty == null) {
			logger.error("orgsplit[0] not find :" + orgsplit[0]);
			return;
		}
		if (findProperty instanceof EntryProp) {
			DynamicObjectCollection collEntry = firstdata.getDynamicObjectCollection(orgsplit[0]);
			if (collEntry != null) {
				// Only the first row of the entry collection supplies the org.
				DynamicObject coll = collEntry.get(0);
				if (coll.containsProperty(orgsplit[1])) {
					reqreserve.set("org", coll.get(orgsplit[1]));
				}
			}

		} else {
			// 表头字段
			reqreserve.set("org", firstdata.get(srcOrgFiled));
		}

	}

	/**
	 * Picks one of three app parameter sets by stock entity name and loads it for the given org
	 * from the parameter cache.
	 */
	public static Map<String, Object> getPmAppParameterMap(Long orgId, String stockName) {
		if (EntityNameUtils.getAllOmStockName().contains(stockName)) {
			AppParam appParam = new AppParam("1/OY+A2+47UY", orgId, 0L);
			return SystemParamServiceHelper.loadAppParameterFromCache(appParam);
		}
		if ("prop_mftstock".equals(stockName)) {
			AppParam appParam = new AppParam("4+6BUQ6OXI8F", orgId, 0L);
			return SystemParamServiceHelper.loadAppParameterFromCache(appParam);
		}
		AppParam appParam = new AppParam("064+TL0DU6T9", orgId, 0L);
		return SystemParamServiceHelper.loadAppParameterFromCache(appParam);
	}

	/**
	 * 更新预留单释放及预留记录关联的单据信息
	 * 
	 * @param reserveidStr
	 * @param submitSuccessPkIds 生产订单主键
	 */
	public static void ModifyReserveRelease(String reserveidStr, List<Object> submitSuccessPkIds) {
        Map<Long, Map<String, Object>> proEntryIdMap = new HashMap<>(16);
        Map<Long, Map<String, Object>> resEntryIdMap = new HashMap<>(16);

		// reserveidStr must be a numeric id such as the one returned by dealReserveData.
		Long reserveid = Long.valueOf(reserveidStr);
		QFilter qf = new QFilter("id", "=", reserveid);
        Set<Long> reserveEntryIdSet = new HashSet<>(16);
		String reserveSql = "billentity.id,billentity.proorderid,billentity.proentryid";
		// Reads each reserve entry with its production order and entry ids, keyed by reserve entry
		// id in resEntryIdMap.
		try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("dealBackFlush-query_reserve", IM_MDC_REQRESERVE,
				reserveSql, qf.toArray(), null)) {

			while (queryDataSet.hasNext()) {
				Row row = queryDataSet.next();

				Long proorderid = row.getLong("billentity.proorderid");
				Long proentryid = row.getLong("billentity.proentryid");
				Long reEntryid = row.getLong("billentity.id");

				reserveEntryIdSet.add(reEntryid);
                Map<String, Object> tempMap = new HashMap<>(16);

				tempMap.put("proorderid", proorderid);
				tempMap.put("proentryid", proentryid);
				tempMap.put("reEntryid", reEntryid);
				resEntryIdMap.put(reEntryid, tempMap);

			}
		}

        Map<Long, Long> reserverSuccessMap = new HashMap<>(16);
		logger.info("ModifyReserveRelease---reserveEntryIdSet----" + reserveEntryIdSet);
		if (!reserveEntryIdSet.isEmpty()) {
            Map<Long, Set<Long>> params = new HashMap<>(16);
			params.put(reserveid, reserveEntryIdSet);

            // Served from the per-thread cache, so a reply fetched earlier in the same thread for
            // this bill is reused.
            JSONObject parse = getReserveRecInfoFromCache(reserveid, params);
			if (!Objects.isNull(parse)) {
				Object queryseccess = parse.get("success");
				if (!Objects.isNull(queryseccess)) {
					// 查询成功
					if ((boolean) queryseccess) {
						// 查询结果集
						JSONArray reserveArray = (JSONArray) parse.get("col");
						// 存储预留结果字段
						for (int i = 0; i < reserveArray.size(); i++) {
							JSONObject row = reserveArray.getJSONObject(i);
							Long billentryid = row.getLong("billentry_id");

							Long resid = row.getLong("id");
							// When several records point at one reserve entry, the last record's
							// id is kept.
							reserverSuccessMap.put(billentryid, resid);

							Map<String, Object> proReserveMap = resEntryIdMap.get(billentryid);
							if (proReserveMap != null) {
								Long proentryid = (Long) proReserveMap.get("proentryid");
								// Re-keys the reserve entry data by production entry id so it can
								// be matched to the order rows queried next.
								proEntryIdMap.put(proentryid, proReserveMap);
							}
						}
					}
				}
			}
		}

		logger.info("ModifyReserveRelease---reserverSuccessMap----" + reserverSuccessMap);

        Map<Long, List<Object>> reserveRecordMap = new HashMap<>(16);

		if (!reserverSuccessMap.isEmpty()) {
			// One row is returned per entry of each submitted production order.
			QFilter proqf = new QFilter("id", "in", submitSuccessPkIds.toArray());
			String proSql = "billno,id,billentry.id";
			try (DataSet queryDataSet1 = QueryServiceHelper.queryDataSet("dealBackFlush-" + IM_MDC_MFTPROORDER,
					IM_MDC_MFTPROORDER, proSql, proqf.toArray(), null)) {

				while (queryDataSet1.hasNext()) {
					Row row = queryDataSet1.next();

					Long mftproorderid = row.getLong("id");
					Long mftproorderEntryid = row.getLong("billentry.id");
					String billno = row.getString("billno");
					// Layout passed to the service: entity name, order id, entry id, bill number
					// and entry key.
					List<Object> recordList = new ArrayList<>(8);
					recordList.add(IM_MDC_MFTPROORDER);
					recordList.add(mftproorderid);
					recordList.add(mftproorderEntryid);
					recordList.add(billno);
					recordList.add("billentry");

					Map<String, Object> proReserveMap = proEntryIdMap.get(mftproorderEntryid);
					if (proReserveMap != null) {
						Long reEntryid = (Long) proReserveMap.get("reEntryid");
						Long reserveRecordId = reserverSuccessMap.get(reEntryid);
						// Only entries with a recorded reservation id above zero are linked.
						if (reserveRecordId != null && reserveRecordId > 0) {
							reserveRecordMap.put(reserveRecordId, recordList);
						}
					}
				}
			}
		}
		logger.info("ModifyReserveRelease---reserveRecordMap----" + reserveRecordMap);

		// The delete in finally removes the reserve bill even when the update call throws or
		// nothing is linked.
		try {
			if (!reserveRecordMap.isEmpty()) {
				Object invokeBizService = DispatchServiceHelper.invokeBizService("mpscmm", "mscommon",
						"MpsReserveService", "updateReserveRecordByRemInfo", new Object[] { reserveRecordMap });

				logger.info("ModifyReserveRelease---invokeBizService----" + invokeBizService);
			}

		} finally {
			long start6 = System.currentTimeMillis();
			OperateOption deleteOption = StockBackFlushUtils.getOperateOption();
			OperationServiceHelper.executeOperate("delete", IM_MDC_REQRESERVE, new Object[] { reserveid },
					deleteOption);
			logger.info("预留记录删除释放预留--" + reserveid + ",耗时：" + (System.currentTimeMillis() - start6));
		}

	}

}
