/*
 * Repairs manually added rows on manufacturing inbound bills that have no link to a source
 * production order row. execute loads the bills named in the CommonParam outside the caller's
 * transaction. updateFixLink skips charge-off bills and sends each hand-added, unlinked row to
 * MftRowLinkUtils.fixRowLink. When productiondomain is "A", each repaired row also gets a
 * pom_xmftorderlog change record, saved at once, whose detail line is filled from the matching
 * pom_mftorder entry row.
 */
package kd.scmc.im.mservice.mdc.dtx;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.common.mdc.consts.XMftOrderChangeLogConsts;
import kd.scmc.im.common.mdc.helper.GetEntityNameHelper;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;
import kd.scmc.im.common.mdc.utils.MftRowLinkUtils;

/**
 * 修复完工入库单手工新增行与生产订单行的关联关系
 */
public class InBillFixLinkServiceImpl extends EventualConsistencyService {

    @Override
    public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        if (param != null) {
            CommonParam commonParam = (CommonParam) param;
            List<Long> ids = (List<Long>) commonParam.get("ids");
            String entityName = (String) commonParam.get("entityName");
            // productiondomain selects the source order entity in fixRowLink and decides whether
            // change logs are written.
            String productiondomain = (String) commonParam.get("productiondomain");
            // Null ids or an empty entity name skip all work. The response is null either way.
            if (ids != null && StringUtils.isNotEmpty(entityName)) {
                try (TXHandle txHandle = TX.notSupported()) {
                    DynamicObject[] inbills = BusinessDataServiceHelper.load(ids.toArray(),
                            MetadataServiceHelper.getDataEntityType(entityName));
                    updateFixLink(inbills, productiondomain);
                }
            }
        }
        return null;
    }

    private void updateFixLink(DynamicObject[] inbills, String productiondomain) {
        for (DynamicObject inbill : inbills) {
            Object inbillId = inbill.getPkValue();
            Boolean ischargeoff = inbill.getBoolean("ischargeoff");
            // Charge-off bills are skipped whole, so none of their rows are relinked or logged.
            if (ischargeoff) {
                continue;
            }
            DynamicObjectCollection billentryCollection = inbill.getDynamicObjectCollection("billentry");
            for (DynamicObject xBillNew : billentryCollection) {
                Boolean isadd = xBillNew.getBoolean("isadd");
                DynamicObjectCollection linkRows = xBillNew.getDynamicObjectCollection("billentry_lk");
                // A row is repaired only when it was added by hand and still has no link rows.
                // Rows that are already linked, including rows fixed by an earlier run, are left
                // alone.
                if (!isadd || !linkRows.isEmpty()) {
                    continue;
                }
                fixRowLink(xBillNew, inbillId, productiondomain);
                // Putting the literal first means a null productiondomain simply fails the check,
                // and "a" matches as well as "A".
                if ("A".equalsIgnoreCase(productiondomain)) {
                    // 插入单据变更信息
                    insertXmftOrderLog(xBillNew, inbill);
                }
            }
        }
    }

    /**
     * The target is always the manufacturing inbound bill entity and its billentry. The source
     * entity comes from productiondomain. The row's manubill value is passed as the source bill
     * number, and the field name manuentry names the source row-sequence field.
     */
    private void fixRowLink(DynamicObject xBillNew, Object targetBillId, String productiondomain) {
        String targetEntityNumber = "im_mdc_mftmanuinbill";
        String targetEntryKey = "billentry";
        String srcBillNo = xBillNew.getString("manubill");

        String srcBillTypeFld = GetEntityNameHelper.getOrderEntityName(productiondomain);
        String srcEntryFld = "treeentryentity";
        String srcRowSeqFld = "manuentry";
        MftRowLinkUtils.fixRowLink(targetEntityNumber, targetEntryKey, srcBillTypeFld, srcEntryFld,
                srcRowSeqFld, targetBillId, srcBillNo);
    }

    /**
     * Builds one log per repaired row and saves it with its own save call, so a bill with two
     * repaired rows produces two saves.
     */
    private DynamicObject insertXmftOrderLog(DynamicObject row, DynamicObject manuBill) {
        DynamicObject xmftOrderlog = BusinessDataServiceHelper.newDynamicObject("pom_xmftorderlog");
        dealXMftOrderChangeLog(xmftOrderlog, manuBill, row);
        SaveServiceHelper.save(new DynamicObject[] { xmftOrderlog });
        return xmftOrderlog;
    }

    /**
     * Fills the log header from the inbound bill and the row, then looks up the source order entry
     * row to build a single detail line for the log.
     */
    private void dealXMftOrderChangeLog(DynamicObject xmftOrderlog, DynamicObject manubill, DynamicObject row) {
        //单据变更状态
        xmftOrderlog.set("changestatus", "B");
        //变更分类
        xmftOrderlog.set("changetype", "A");
        //完工入库单ID
        xmftOrderlog.set("xbillid", manubill.getPkValue());
        //完工入库单编号
        xmftOrderlog.set("xbillno", manubill.get("billno"));
        //变更时间取本单据记账日期
        xmftOrderlog.set("biztime", manubill.get("bookdate"));
        // The bill's book date serves as both the change time and the begin book date.
        xmftOrderlog.set("beginbookdate", manubill.get("bookdate"));
        xmftOrderlog.set("xreason",
                ResManager.loadKDString("完工入库手工新增“联副产品”行。", "MftManuInBillAuditOp_0", "scmc-mm-mdc"));
        xmftOrderlog.set("org", manubill.get("productionorg"));
        //来源生产订单
        xmftOrderlog.set("srcbillid", row.get("manubillid"));
        xmftOrderlog.set("srcbillno", row.get("manubill"));
        xmftOrderlog.set("srcbillentryid", row.get("manuentryid"));
        xmftOrderlog.set("srcbillentryseq", row.get("manuentry"));
        //完工入库单
        xmftOrderlog.set("xbillentryid", row.getPkValue());
        xmftOrderlog.set("xbillentryseq", row.get("seq"));
        // 创建人
        xmftOrderlog.set("creator", manubill.get("auditor"));

        // 查询来源生产订单行信息，用于填充变更信息行
        String selectFields = "id,billno,billstatus,treeentryentity.id,treeentryentity.seq,"
                + "treeentryentity.producttype,treeentryentity.material,treeentryentity.iscontrolqty,"
                + "treeentryentity.baseqty,treeentryentity.inwarmin,treeentryentity.planendtime,"
                + "treeentryentity.rcvinhighlimit,treeentryentity.rcvinlowlimit,treeentryentity.transmittime,"
                + "transactiontype,treeentryentity.qty,treeentryentity.planpreparetime,treeentryentity.planbegintime,"
                + "treeentryentity.batchno,treeentryentity.inwardept.name,"
                + "treeentryentity.warehouse.name,treeentryentity.location.name,"
                + "treeentryentity.unit unitid,treeentryentity.baseunit baseunitid";
        // The filter takes the single entry id held in the row's manuentryid, so the loop normally
        // sees one order row. Any further row would overwrite the same keys in valueMap.
        QFilter qFilter = new QFilter("treeentryentity.id", "=", (Long) row.get("manuentryid"));
        // Values are keyed by the order field names from selectFields. The map from
        // XMftOrderChangeLogConsts later turns these keys into log column names.
        Map<String, Object> valueMap = new HashMap(64);
        // This localised "none" text replaces empty department, warehouse and location names, and
        // blank batch numbers.
        String nullName = ResManager.loadKDString("无", "MftManuInBillAuditOp_1", "scmc-mm-mdc");
        // Starts as the localised "yes" text and is switched to "no" when the order row does not
        // control quantity.
        String isControl = ResManager.loadKDString("是", "MftManuInBillAuditOp_2", "scmc-mm-mdc");
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryOrderEntry", "pom_mftorder", selectFields,
                new QFilter[] { qFilter }, "");) {
            while (dataSet.hasNext()) {
                Row mftRow = dataSet.next();
                Long unitID = mftRow.getLong("unitid");
                Long baseunitid = mftRow.getLong("baseunitid");
                DynamicObject unit = getUnit(unitID);
                DynamicObject baseUnit = getUnit(baseunitid);
                // Each quantity is rounded to its own unit's precision using that unit's rounding
                // setting: baseqty with the base unit, qty with the order unit.
                int basePrecision = baseUnit.getInt("precision");
                int precision = unit.getInt("precision");
                String basePrecisionaccount = baseUnit.getString("precisionaccount");
                String precisionaccount = unit.getString("precisionaccount");
                valueMap.put("id", mftRow.getLong("id"));
                valueMap.put("billno", mftRow.getString("billno"));
                valueMap.put("billstatus", mftRow.getString("billstatus"));
                valueMap.put("treeentryentity.id", mftRow.getLong("treeentryentity.id"));
                valueMap.put("treeentryentity.seq", mftRow.getString("treeentryentity.seq"));
                valueMap.put("treeentryentity.producttype", mftRow.getString("treeentryentity.producttype"));
                valueMap.put("treeentryentity.material", mftRow.getLong("treeentryentity.material"));
                // A zero quantity is stored as the integer 0; any other is rounded and stored as a
                // plain string. For example, 1E+3 with precision 2 becomes "1000.00" rather than
                // scientific notation.
                valueMap.put("treeentryentity.baseqty",
                        BigDecimal.ZERO.compareTo(mftRow.getBigDecimal("treeentryentity.baseqty")) == 0 ? 0
                                : mftRow.getBigDecimal("treeentryentity.baseqty").setScale(basePrecision,
                                        MftReqOutBillUtil.getPrecisionaccount(basePrecisionaccount)).toPlainString());
                valueMap.put("treeentryentity.qty",
                        BigDecimal.ZERO.compareTo(mftRow.getBigDecimal("treeentryentity.qty")) == 0 ? 0
                                : mftRow.getBigDecimal("treeentryentity.qty").setScale(precision,
                                        MftReqOutBillUtil.getPrecisionaccount(precisionaccount)).toPlainString());
                valueMap.put("treeentryentity.planpreparetime", mftRow.getDate("treeentryentity.planpreparetime"));
                valueMap.put("treeentryentity.planbegintime", mftRow.getDate("treeentryentity.planbegintime"));
                valueMap.put("treeentryentity.planendtime", mftRow.getDate("treeentryentity.planendtime"));
                valueMap.put("treeentryentity.inwardept.name",
                        mftRow.getString("treeentryentity.inwardept.name") == null ? nullName
                                : mftRow.getString("treeentryentity.inwardept.name"));
                valueMap.put("treeentryentity.warehouse.name",
                        mftRow.getString("treeentryentity.warehouse.name") == null ? nullName
                                : mftRow.getString("treeentryentity.warehouse.name"));
                valueMap.put("treeentryentity.location.name",
                        mftRow.getString("treeentryentity.location.name") == null ? nullName
                                : mftRow.getString("treeentryentity.location.name"));
                if (!mftRow.getBoolean("treeentryentity.iscontrolqty")) {
                    isControl = ResManager.loadKDString("否", "MftManuInBillAuditOp_3", "scmc-mm-mdc");
                }
                valueMap.put("treeentryentity.iscontrolqty", isControl);
                // The receipt limits are not rounded. Zero becomes 0, and other values are stored
                // as plain strings at their own scale.
                valueMap.put("treeentryentity.rcvinhighlimit",
                        BigDecimal.ZERO.compareTo(mftRow.getBigDecimal("treeentryentity.rcvinhighlimit")) == 0 ? 0
                                : mftRow.getBigDecimal("treeentryentity.rcvinhighlimit").toPlainString());
                valueMap.put("treeentryentity.rcvinlowlimit",
                        BigDecimal.ZERO.compareTo(mftRow.getBigDecimal("treeentryentity.rcvinlowlimit")) == 0 ? 0
                                : mftRow.getBigDecimal("treeentryentity.rcvinlowlimit").toPlainString());
                String bacthno = nullName;
                // A blank batch number falls back to the "none" text, the same as the name fields
                // above.
                if (!kd.bos.util.StringUtils.isBlank(mftRow.getString("treeentryentity.batchno"))) {
                    bacthno = mftRow.getString("treeentryentity.batchno");
                }
                valueMap.put("treeentryentity.batchno", bacthno);
            }
        }
        //新增生产订单变更信息行
        if (!valueMap.isEmpty()) {
            DynamicObjectCollection entryentity = xmftOrderlog.getDynamicObjectCollection("entryentity");
            DynamicObject addNew = entryentity.addNew();
            // Each log column gets the value stored under its mapped order field name. A column
            // whose order field was never put into valueMap gets null.
            Map<String, String> xmftLogAndOrderCorrespodingMap = XMftOrderChangeLogConsts.getXMFTLogMap();
            for (Map.Entry<String, String> entry : xmftLogAndOrderCorrespodingMap.entrySet()) {
                String xMftOrderChangeLogColName = entry.getKey();
                String orderName = entry.getValue();
                addNew.set(xMftOrderChangeLogColName, valueMap.get(orderName));
            }
        }


    }

    /**
     * Reads the unit from the platform cache, selecting only the fields needed here. The caller
     * uses precision and precisionaccount for rounding.
     */
    private DynamicObject getUnit(Long unitID) {
        String selectProperties = "id,number,name,precisionaccount,precision";
        QFilter qFilter1 = new QFilter("id", "=", unitID);
        DynamicObject unit = BusinessDataServiceHelper.loadSingleFromCache("bd_measureunits", selectProperties,
                new QFilter[] { qFilter1 });
        return unit;
    }

}
