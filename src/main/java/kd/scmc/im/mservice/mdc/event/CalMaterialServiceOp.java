/*
 * Gathers the inputs for the material-pick calculations in MftOrderCalMaterialUtils for a set of
 * orders and their entries. Both entry points follow the same path: getMftModeEntity picks entity
 * and table names from the mode type, getMaterialUnitData reads the units of the orders' entry
 * rows by SQL, and getMeasureunitData looks up each unit's precision. The orders are then loaded
 * with selectMftOrderColumn's properties and indexed by bill number, and their transaction types
 * are loaded and indexed by id string. invoke returns the utility's map, while
 * invokeWithOprPickQtyMap returns the pick-quantity map held by the SimulateContext after its
 * utility call.
 */
package kd.scmc.im.mservice.mdc.event;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.formplugin.mdc.mftouttpl.MftOrderCalMaterialUtils;
import kd.scmc.im.mservice.mdc.context.SimulateContext;

import org.apache.commons.lang3.math.NumberUtils;

public class CalMaterialServiceOp {
    private static final Log logger = LogFactory.getLog(CalMaterialServiceOp.class);
    // 源单行ID数组
    private Set<String> manuEntryidSet = new HashSet<String>(20);

    // 源单头ID数组
    private Set<String> manuidSet = new HashSet<String>(20);

    // 源单类型
    private String modetype = "";

    /**
     * True unless the constructor receives exactly "0"; a null flag also leaves it true.
     */
    private Boolean autoflag = true;

    /**
     * The id sets are stored as given, not copied, and replace the empty sets from the field
     * initializers.
     */
    public CalMaterialServiceOp(Set<String> manuid,Set<String> manuEntryid,String typeNumber,String isautoflag) {

        this.manuEntryidSet = manuEntryid;

        this.manuidSet = manuid;

        this.modetype = typeNumber;
        
        autoflag = true;
        if("0".equals(isautoflag)) {
        	autoflag = false;
        }

    }
    
    /**
     * Called by CalMaterialServiceEventImpl; it builds a fresh SimulateContext with true and
     * returns the calculation's result map.
     */
    public Map<String,DynamicObject> invoke() {
    	return invoke(new SimulateContext(true));
    }

    /**
     * 计算领料属性
     */
	public Map<String, DynamicObject> invoke(SimulateContext simCtx) {

		// 保存基本单位信息
		Set<String> basunitList = new HashSet<String>(20);
		// 获取生产模式下的生产订单信息
		Map<String, String> entityMap = getMftModeEntity();
		// 生产订单数据
		Map<String, DynamicObject> srcMap = Maps.newHashMap();
		// 保存事务类型ID
		Set<Long> transactiontypeList = new HashSet<Long>(20);
		// 精度信息
		Map<String, String> measureunitData = Maps.newHashMap();
		// 保存事务类型
		Map<String, DynamicObject> transactiontypeMap = Maps.newHashMap();

		// With no order ids the lookups are skipped, and calMaterial still runs with empty unit,
		// order and transaction-type maps.
		if (!this.manuidSet.isEmpty() && this.manuidSet.size() > 0) {

			basunitList = this.getMaterialUnitData(this.manuidSet, entityMap.get("tableName"));
			logger.info("CalMaterial---basunitList--" + basunitList);
			// 获取计量单位精度
			measureunitData = this.getMeasureunitData(basunitList);
			logger.info("CalMaterial---measureunitData--" + measureunitData);

			// String ids become longs through NumberUtils.toLong, so a non-numeric id turns into 0
			// rather than throwing.
			QFilter[] filters = new QFilter[] { new QFilter("id", "in",
					manuidSet.stream().map(o -> NumberUtils.toLong(o)).collect(Collectors.toList())) };

			DynamicObject[] loadList = BusinessDataServiceHelper.load(entityMap.get("orderEntity"),
					this.selectMftOrderColumn(), filters);

			for (DynamicObject morder : loadList) {
				// Orders are keyed by bill number; if two loaded orders share one, the later
				// overwrites the earlier.
				srcMap.put(morder.getString("billno"), morder);

				DynamicObject transactiontype = morder.getDynamicObject("transactiontype");

				if (transactiontype != null) {
					Long transactiontypeId = (Long) transactiontype.getPkValue();
					transactiontypeList.add(transactiontypeId);
				}
			}

			logger.info("CalMaterial---transactiontypeList--" + transactiontypeList);

			// Transaction types are loaded only when at least one order has one; otherwise the map
			// stays empty.
			if (!transactiontypeList.isEmpty() && transactiontypeList.size() > 0) {
				QFilter[] filters1 = new QFilter[] { new QFilter("id", "in", transactiontypeList) };

				DynamicObject[] transList = BusinessDataServiceHelper.load("mpdm_transactproduct",
						"id,isvolcal,controlscope,isautoclose", filters1);

				transactiontypeMap = new HashMap<String, DynamicObject>(16);
				for (DynamicObject trans : transList) {
					// Keyed by the primary key as a string, so lookups must use the string form of
					// the id.
					transactiontypeMap.put(trans.getPkValue().toString(), trans);
				}
			}
		}
		// The target entity is the same for every mode type, unlike the entity names from
		// getMftModeEntity.
		String targetName = "im_mdc_mftproorder";

		return MftOrderCalMaterialUtils.calMaterial(measureunitData, transactiontypeMap, manuidSet, 
				manuEntryidSet, srcMap, autoflag, targetName, entityMap,simCtx);
	}
	
	/**
	 * Unlike invoke, a null or empty order id set returns an empty map without calling the
	 * utility. Otherwise the returned map is the one the context holds after
	 * calMaterialWithOprPickQty has run, so the caller's simCtx carries the results.
	 */
	public Map<String, BigDecimal> invokeWithOprPickQtyMap(SimulateContext simCtx) {

        // 保存基本单位信息
        Set<String> basunitList = new HashSet<String>(20);
        // 获取生产模式下的生产订单信息
        Map<String, String> entityMap = getMftModeEntity();
        // 生产订单数据
        Map<String, DynamicObject> srcMap = new HashMap<>(16);
        // 保存事务类型ID
        Set<Long> transactiontypeList = new HashSet<Long>(20);
        // 精度信息
        Map<String, String> measureunitData = new HashMap<>(16);
        // 保存事务类型
        Map<String, DynamicObject> transactiontypeMap = Maps.newHashMap();

        if (this.manuidSet != null && !this.manuidSet.isEmpty()) {

            basunitList = this.getMaterialUnitData(this.manuidSet, entityMap.get("tableName"));
            // 获取计量单位精度
            measureunitData = this.getMeasureunitData(basunitList);

            QFilter[] filters = new QFilter[] { new QFilter("id", "in",
                    manuidSet.stream().map(o -> NumberUtils.toLong(o)).collect(Collectors.toList())) };

            DynamicObject[] loadList = BusinessDataServiceHelper.load(entityMap.get("orderEntity"),
                    this.selectMftOrderColumn(), filters);

            for (DynamicObject morder : loadList) {
                srcMap.put(morder.getString("billno"), morder);

                DynamicObject transactiontype = morder.getDynamicObject("transactiontype");

                if (transactiontype != null) {
                    Long transactiontypeId = (Long) transactiontype.getPkValue();
                    transactiontypeList.add(transactiontypeId);
                }
            }

            if (!transactiontypeList.isEmpty()) {
                QFilter[] filters1 = new QFilter[] { new QFilter("id", "in", transactiontypeList) };

                DynamicObject[] transList = BusinessDataServiceHelper.load("mpdm_transactproduct", "id,isvolcal,controlscope,isautoclose", filters1);

                transactiontypeMap = new HashMap<String, DynamicObject>(16);
                for (DynamicObject trans : transList) {
                    transactiontypeMap.put(trans.getPkValue().toString(), trans);
                }
            }
            String targetName = "im_mdc_mftproorder";
            
            MftOrderCalMaterialUtils.calMaterialWithOprPickQty(measureunitData, transactiontypeMap, manuidSet, 
                    manuEntryidSet, srcMap, autoflag, targetName, entityMap,simCtx);
            return simCtx.getSimulateOprPickQtyMap();
        }
        return new HashMap<>(0);
    }
	
	/**
	 * 模式参数设置
	 */
	private Map<String, String> getMftModeEntity() {
		// Maps a mode type to the transaction, entry table, requisition, order and stock entity
		// names. "1", "7" and "9" name pom_mftorder, pom_mroorder and prop_mftorder with their
		// tables, and "2" names the om entities. Any other value, including the empty default,
		// gets the same names as "1"; for example, "2" yields table t_om_mftorderentry and order
		// entity om_mftorder.
		Map<String, String> entityMap = new HashMap<String, String>(20);

		switch (modetype) {
		case "1":
			entityMap.put("transactEntity", "mpdm_transactproduct");
			entityMap.put("tableName", "t_pom_mftorderentry");
			entityMap.put("reqoutEntity", "im_mdc_mftproorder");
			entityMap.put("orderEntity", "pom_mftorder");
			entityMap.put("stockEntity", "pom_mftstock");
			break;
		case "2":
			entityMap.put("transactEntity", "mpdm_transactproduct");
			entityMap.put("tableName", "t_om_mftorderentry");
			entityMap.put("reqoutEntity", "im_mdc_omoutbill");
			entityMap.put("orderEntity", "om_mftorder");
			entityMap.put("stockEntity", "om_mftstock");
			break;
		case "7":
			entityMap.put("transactEntity", "mpdm_transactproduct");
			entityMap.put("tableName", "t_pom_mroorderentry");
			entityMap.put("reqoutEntity", "im_mdc_mftproorder");
			entityMap.put("orderEntity", "pom_mroorder");
			entityMap.put("stockEntity", "pom_mrostock");
			break;
		case "9":
			entityMap.put("transactEntity", "mpdm_transactproduct");
			entityMap.put("tableName", "t_prop_mftorderentry");
			entityMap.put("reqoutEntity", "im_mdc_mftproorder");
			entityMap.put("orderEntity", "prop_mftorder");
			entityMap.put("stockEntity", "prop_mftstock");
			break;
		default:
			entityMap.put("transactEntity", "mpdm_transactproduct");
			entityMap.put("tableName", "t_pom_mftorderentry");
			entityMap.put("reqoutEntity", "im_mdc_mftproorder");
			entityMap.put("orderEntity", "pom_mftorder");
			entityMap.put("stockEntity", "pom_mftstock");
			break;
		}

		return entityMap;
	}

    /**
     * 获取主表ID对应计量单位
     */
    private Set<String> getMaterialUnitData(Set<String> orderList,String tableName) {

        Set<String> unitList = new HashSet<>();
        StringBuilder msb = new StringBuilder();
        // The index counts entries so that the last id is appended without a trailing comma: ids
        // "11" then "abc" give "11,0", because non-numeric ids become 0.
        int index = 0;
        for (String materialId : orderList) {
            index++;
            // 只拼接数字ID，避免SQL注入
            if (index == orderList.size()) {
                msb.append(NumberUtils.toLong(materialId));
                continue;
            }
            msb.append(NumberUtils.toLong(materialId));
            msb.append(",");
        }
        // 查询主表
        String queryMainSql = "select fid,funit,fbaseunit from " + tableName + " where fid in (" + msb + ") ";

        logger.info("queryunitData---" + queryMainSql);
        // 查询主表相关数据
        try (DataSet queryMainData = DB.queryDataSet("queryunitData", new DBRoute("scm"), queryMainSql)) {
            for (Row row : queryMainData) {
                row.getString("fid");
                // 基本计量单位
                row.getString("fbaseunit");
                // 计量单位
                String unit = row.getString("funit");

                unitList.add(unit);
            }
        }

        return unitList;
    }

    /**
     * 获取计量单位精度
     * 
     * @param unitList 计量单位
     * @return map<fid,fprecision@@fprecisiontype>
     */
    public static Map<String, String> getMeasureunitData(Set<String> unitList) {

        // The result maps each unit id to "precision@@precisiontype"; for example, fprecision 2
        // and fprecisiontype 1 give "2@@1".
        Map<String, String> map = new HashMap<>();

        // Builds the same comma-joined list as getMaterialUnitData, with each id passed through
        // NumberUtils.toLong.
        int index = 0;
        StringBuilder msb = new StringBuilder();
        for (String unitId : unitList) {
            index++;
            // 只拼接数字ID，避免SQL注入
            if (index == unitList.size()) {
                msb.append(NumberUtils.toLong(unitId));
                continue;
            }
            msb.append(NumberUtils.toLong(unitId));
            msb.append(",");
        }

        String sqlstr = msb.toString();
        // An empty unit set yields an empty list string, so no query runs and an empty map is
        // returned.
        if (sqlstr.length() > 0) {

            // 查询主表
            String queryMainSql = "select fid,fprecision,fprecisiontype from T_bd_Measureunit where " + " fid in (" + sqlstr + ") ";
            logger.info("queryMeasureunitData---" + queryMainSql);

            // 查询主表相关数据
            try (DataSet queryMainData = DB.queryDataSet("queryMeasureunitData", DBRoute.base, queryMainSql)) {
                for (Row row : queryMainData) {
                    // 计量单位ID
                    String fid = row.getString("fid");

                    // 计量单位精度
                    String precision = row.getString("fprecision");

                    // 计量单位精度类型
                    String precisiontype = row.getString("fprecisiontype");
                    // A repeated fid overwrites the earlier value, keeping the last row read.
                    map.put(fid, precision + "@@" + precisiontype);
                }
            }
        }

        return map;
    }
    
    /**
     * Property list for both order loads: header billno and transactiontype, plus the
     * treeentryentity producttype, qty, pid, baseqty, unit, baseunit, pickstatus and pickingpairs.
     */
    private String selectMftOrderColumn() {
	    return "billno,transactiontype,"
                + "treeentryentity.producttype,treeentryentity.qty" +
                ",treeentryentity.pid,treeentryentity.baseqty," +
                "treeentryentity.unit,treeentryentity.baseunit," +
	    		"treeentryentity.pickstatus," +
	    		"treeentryentity.pickingpairs";
    }
}
