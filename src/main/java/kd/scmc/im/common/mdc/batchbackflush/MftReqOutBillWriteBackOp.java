/*
 * Keeps the quantity columns of pom_mftstock or prop_mftstock entry rows in step with the lines of
 * im_mdc_mftproorder bills that point at them through mainbillentryid. On save and submit,
 * beforeExecuteOperationTransaction compares the quantities being saved with the stored ones and
 * keeps the per-entry differences in diffQtyMap. That hook must therefore run before
 * endOperationTransaction for the same operation. endOperationTransaction locks the referenced
 * entry rows, lets updateStocks check the issue ceiling and build parameter lists, then runs
 * batched SQL: save, submit and delete move foutqty, while audit and unaudit move factissueqty,
 * funissueqty, fcansendqty and fwipqty. Bills whose execsqlwb is false, and virtual bills, are
 * skipped in both hooks.
 */
package kd.scmc.im.common.mdc.batchbackflush;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生产组件清单回写生产订单领料 单据操作插件
 */
public class MftReqOutBillWriteBackOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(MftReqOutBillWriteBackOp.class);

    /**
     * All raw SQL in this class runs on this route: the row locks, the entry query and the batched
     * updates.
     */
    public static final DBRoute scmDBRoute = new DBRoute("scm");
    /**
     * Parameters are (delta, entry id). Save and submit pass the quantity difference and delete
     * passes its negation, so foutqty rises or falls by the change.
     */
    public static final String updateSql1 = " update t_pom_manustockentry set foutqty = foutqty + ? where fdetailid = ? ";
    /**
     * Parameters are (delta, delta, entry id), so factissueqty gains what funissueqty loses and
     * their sum stays the same. Audit passes the bill quantity and unaudit passes its negation.
     */
    public static final String updateSql2 = " update t_pom_manustockentry set factissueqty = factissueqty + ?, funissueqty = funissueqty - ? where fdetailid = ?  ";
    /**
     * Companion update on the _a table with the same (delta, delta, id) shape: fcansendqty falls
     * by the amount fwipqty rises.
     */
    public static final String updateSql3 = " update t_pom_manustockentry_a set fcansendqty = fcansendqty - ? ,fwipqty = fwipqty + ?  where fdetailid = ?  ";

    /**
     * prop_mftstock counterpart of updateSql1, taking the same (delta, id) parameters.
     */
    public static final String updateSql11 = " update t_prop_manustockentry set foutqty = foutqty + ? where fdetailid = ? ";
    /**
     * prop_mftstock counterpart of updateSql2 and updateSql3 combined into one statement on the
     * main table, so it takes the delta four times followed by the entry id.
     */
    public static final String updateSql21 = " update t_prop_manustockentry set factissueqty = factissueqty + ?, funissueqty = funissueqty - ?, fcansendqty = fcansendqty - ? ,fwipqty = fwipqty + ? where fdetailid = ?  ";

    // 支持生产的单据
    private static final Set<String> billSet = Sets.newHashSet("im_mdc_mftproorder");
    // 支持来源生产/用料清单
    private static final Set<String> srcEntitySet = Sets.newHashSet("pom_mftstock", "prop_mftstock");

    /**
     * Per-entry quantity change for save and submit, keyed by mainbillentryid; a positive value
     * means the saved bills now take more than the stored ones. beforeExecuteOperationTransaction
     * rebuilds it and endOperationTransaction reads it, so the plug-in instance carries this state
     * between the two hooks.
     */
    private Map<Long, BigDecimal> diffQtyMap = new HashMap<>(16);

    /**
     * Source entity of the stored bill lines read in beforeExecuteOperationTransaction, used when the
     * saved bill no longer has any sourced line.
     */
    private String diffStockEntity;

    /* 
     * 加载 execsqlwb 字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // execsqlwb must be loaded because both transaction hooks skip every bill whose execsqlwb
        // is false.
        e.getFieldKeys().add("execsqlwb");
    }

    /* 
     * 保存、提交时计算领料数量差额
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // Shared state is reset first so that an earlier operation's differences or entity cannot
        // carry into this one. For non-save operations the map stays empty.
        diffQtyMap = new HashMap<>(16);
        diffStockEntity = null;
        if (isSave(operationKey)) {
            List<String> execSqlWbStr = new ArrayList<>(16);
            DynamicObject[] dataEntities = e.getDataEntities();
            Set<Long> billIdSet = new HashSet<>(16);
            Map<Long, BigDecimal> newQtyMap = new HashMap<>(16);
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject dataEntity = dataEntities[i];
                dataEntity.getBoolean("ischargeoff");
                String name = dataEntity.getDataEntityType().getName();
                // Only im_mdc_mftproorder bills take part; other entities are passed over.
                if (!billSet.contains(name)) {
                    continue;
                }
                boolean execsqlwb = dataEntity.getBoolean("execsqlwb");
                // The flag is collected for the log line below even when the bill is then skipped.
                execSqlWbStr.add(String.valueOf(execsqlwb));
                if (!execsqlwb) {
                    continue;
                }
                if (dataEntity.getBoolean("isvirtualbill")) {
                    continue;
                }
                // Only bills with a primary key are looked up in queryOldData. A bill without one
                // adds no stored quantity, so its lines count in full as new quantity.
                if (dataEntity.getPkValue() != null) {
                    billIdSet.add((Long) dataEntity.getPkValue());
                }
                DynamicObjectCollection billEntry = dataEntity.getDynamicObjectCollection("billentry");
                for (DynamicObject dynamicObject : billEntry) {
                    // A line counts only when it references pom_mftstock or prop_mftstock with a
                    // non-zero entry id and a non-zero baseqty.
                    if (dynamicObject.get("mainbillentity") == null) {
                        continue;
                    }
                    if (!srcEntitySet.contains(dynamicObject.getString("mainbillentity"))) {
                        continue;
                    }
                    Long mftStockEntryId = dynamicObject.getLong("mainbillentryid");
                    if (mftStockEntryId == null || mftStockEntryId.equals(0L)) {
                        continue;
                    }
                    BigDecimal qty = dynamicObject.getBigDecimal("baseqty");
                    if (qty.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    // Several lines, even from different bills, may point at the same entry, and
                    // their baseqty values are summed. For example, lines of 4 and 6 on entry 101
                    // give 10.
                    BigDecimal oldqty = newQtyMap.get(mftStockEntryId);
                    if (oldqty == null) {
                        newQtyMap.put(mftStockEntryId, qty);
                    } else {
                        newQtyMap.put(mftStockEntryId, qty.add(oldqty));
                    }
                }
            }
            logger.info("beforeExecuteOperationTransaction------execsqlwb----==>{}", execSqlWbStr);
            // The stored totals for the same bills are read from the database and compared with
            // the in-memory totals gathered above.
            Map<Long, BigDecimal> oldQtyMap = queryOldData(billIdSet);
            genDiffQty(oldQtyMap, newQtyMap);
        }

    }

    /**
     * Fills diffQtyMap with newQty minus oldQty per entry id. Entries found only in the stored map
     * get the negated old quantity, entries found only in the new map get their full quantity, and
     * unchanged entries are left out. Example: old {101=5, 102=3} and new {101=8, 103=2} give
     * {101=3, 102=-3, 103=2}. It adds to diffQtyMap without clearing it, so it relies on the reset
     * in beforeExecuteOperationTransaction.
     */
    public void genDiffQty(Map<Long, BigDecimal> oldQtyMap, Map<Long, BigDecimal> newQtyMap) {
        for (Map.Entry<Long, BigDecimal> olds : oldQtyMap.entrySet()) {
            Long id = olds.getKey();
            BigDecimal oldQty = olds.getValue();
            BigDecimal newQty = newQtyMap.get(id) == null ? BigDecimal.ZERO : newQtyMap.get(id);
            BigDecimal diffQty = newQty.subtract(oldQty);
            if (diffQty.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            diffQtyMap.put(id, diffQty);
        }
        // This second pass picks up entries that had no stored quantity.
        for (Map.Entry<Long, BigDecimal> news : newQtyMap.entrySet()) {
            Long id = news.getKey();
            BigDecimal newQty = news.getValue();
            if (oldQtyMap.containsKey(id)) {
                continue;
            }
            diffQtyMap.put(id, newQty);
        }
    }

    /**
     * Sums the stored baseqty per mainbillentryid over the entry lines of the given non-virtual
     * bills. Null or empty input returns an empty map without running a query.
     */
    private Map<Long, BigDecimal> queryOldData(Set<Long> billIdSet) {
        if (billIdSet == null || billIdSet.isEmpty()) {
            return new HashMap<>(16);
        }
        String algoKey = "MftReqOutBillWriteBackOp_queryOldData";
        QFilter filter = new QFilter("id", "in", billIdSet);
        filter.and(new QFilter("isvirtualbill", "=", false));
        Map<Long, BigDecimal> dataMap = new HashMap<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "im_mdc_mftproorder",
                "billentry.baseqty baseqty ,billentry.mainbillentryid mainbillentryid ,billentry.mainbillentity mainbillentity ", new QFilter[] {filter},
                "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long mainbillentryid = row.getLong("mainbillentryid");
                // Rows without a source entry id add nothing.
                if (mainbillentryid == null || mainbillentryid.equals(0L)) {
                    continue;
                }
                String mainbillentity = row.getString("mainbillentity");
                // The value is overwritten on each row that names a known source entity, so the
                // last such row decides it, including a row whose baseqty is zero.
                if (srcEntitySet.contains(mainbillentity)) {
                    diffStockEntity = mainbillentity;
                }
                BigDecimal baseqty = row.getBigDecimal("baseqty");
                if (baseqty.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                BigDecimal oldqty = dataMap.get(mainbillentryid);
                if (oldqty == null) {
                    dataMap.put(mainbillentryid, baseqty);
                } else {
                    dataMap.put(mainbillentryid, baseqty.add(oldqty));
                }
            }
        }
        return dataMap;
    }

    /**
     * Reads the current quantities and control fields of the given entries, joining the main entry
     * table to its _a table on fdetailid. Any stockEntity other than prop_mftstock uses the pom
     * tables. The caller must close the returned DataSet; updateStocks does so with
     * try-with-resources.
     */
    private DataSet queryStockEntryData(Set<Long> mftStockIdSet, String stockEntity) {
        String algoKey = "MftReqOutBillWriteBackOp_queryStockEntryData";
        // 默认
        String stockEntryMainTable = "t_pom_manustockentry";
        String stockEntryMainTable_a = "t_pom_manustockentry_a";
        if ("prop_mftstock".equals(stockEntity)) {
            stockEntryMainTable = "t_prop_manustockentry";
            stockEntryMainTable_a = "t_prop_manustockentry_a";
        }
        SqlBuilder sb = new SqlBuilder();
        sb.append(" select ");
        sb.append(" a.fdetailid ");
        sb.append(" , a.foutqty ");
        sb.append(" ,a.factissueqty ");
        sb.append(" ,a.funissueqty ");
        sb.append(" ,a.fdemandqty ");
        sb.append(" ,a.fuseqty ");
        sb.append(" ,a.fissuemode ");
        sb.append(" ,a.fisjumplevel ");
        // For prop_mftstock the control and quantity columns come from alias a (main table), and
        // for pom_mftstock from alias b (the _a table). The result column names match either way,
        // so updateStocks reads both alike.
        if ("prop_mftstock".equals(stockEntity)) {
            // 用料清单
            sb.append(" ,a.foverissuecontrl ");
            sb.append(" ,a.fextraratioqty ");
            sb.append(" ,a.frejectedqty ");
            sb.append(" ,a.ffeedingqty ");
            sb.append(" ,a.fscrapqty ");
            sb.append(" ,a.fcansendqty ");
            sb.append(" ,a.fwipqty  ");
            sb.append(" ,a.fisbulkmaterial ");
        } else {
            sb.append(" ,b.foverissuecontrl ");
            sb.append(" ,b.fextraratioqty ");
            sb.append(" ,b.frejectedqty ");
            sb.append(" ,b.ffeedingqty ");
            sb.append(" ,b.fscrapqty ");
            sb.append(" ,b.fcansendqty ");
            sb.append(" ,b.fwipqty  ");
            sb.append(" ,b.fisbulkmaterial ");
        }
        String from = " from  " + stockEntryMainTable + "  a ";
        String inner = " inner join  " + stockEntryMainTable_a + "  b ";
        sb.append(from);
        sb.append(inner);
        sb.append(" on a.fdetailid = b.fdetailid ");
        sb.append(" where ");
        // The entry ids go in as an IN list, and endOperationTransaction reaches this only with a
        // non-empty set.
        sb.appendIn("a.fdetailid", new ArrayList<>(mftStockIdSet));
        return DB.queryDataSet(algoKey, scmDBRoute, sb);
    }

    /* 
     * 更新
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // Holds the per-entry quantity to apply: the bills' own baseqty totals for audit, unaudit
        // and delete, or diffQtyMap for save and submit.
        Map<Long, BigDecimal> diffQtyTmpMap = new HashMap<>(16);
        // Only these five operation keys are handled; any other operation does nothing here.
        if ("save".equals(operationKey) || "submit".equals(operationKey) || "delete".equals(operationKey)
                || "audit".equals(operationKey) || "unaudit".equals(operationKey)) {
            List<String> execSqlWbStr = new ArrayList<>(16);
            DynamicObject[] dataEntities = e.getDataEntities();
            Set<Long> mftStockEntryIdSet = new HashSet<>(16);
            Map<Long, String> mftMap = new HashMap<>(16);// 生产组件清单分录ID、生产组件清单号及物料
            // For save and submit the starting choice is the entity seen in the stored lines,
            // otherwise pom_mftstock. Any sourced line in the current bills overrides it and the
            // last such line wins. That single value then picks every table used below for the
            // whole batch.
            String stockEntity = isSave(operationKey) && diffStockEntity != null ? diffStockEntity : "pom_mftstock";
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject dataEntity = dataEntities[i];
                String name = dataEntity.getDataEntityType().getName();
                if (!billSet.contains(name)) {
                    continue;
                }
                boolean execsqlwb = dataEntity.getBoolean("execsqlwb");
                execSqlWbStr.add(String.valueOf(execsqlwb));
                if (!execsqlwb) {
                    continue;
                }
                if (dataEntity.getBoolean("isvirtualbill")) {
                    continue;
                }
                DynamicObjectCollection billEntry = dataEntity.getDynamicObjectCollection("billentry");
                for (DynamicObject dynamicObject : billEntry) {
                    if (dynamicObject.get("mainbillentity") == null) {
                        continue;
                    }
                    if (!srcEntitySet.contains(dynamicObject.getString("mainbillentity"))) {
                        continue;
                    }
                    stockEntity = dynamicObject.getString("mainbillentity");// 来源清单实体
                    Long mftStockEntryId = dynamicObject.getLong("mainbillentryid");
                    if (mftStockEntryId == null || mftStockEntryId.equals(0L)) {
                        continue;
                    }
                    // The id is collected even for a zero-quantity line. Its row is then locked
                    // and read, but updateStocks skips it unless diffQtyTmpMap holds a non-zero
                    // value for it.
                    mftStockEntryIdSet.add(mftStockEntryId);
                    BigDecimal qty = dynamicObject.getBigDecimal("baseqty");
                    if (qty.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    // Save and submit do not use the raw quantity here; the precomputed difference
                    // replaces it below.
                    if (isAudit(operationKey) || isUnAudit(operationKey) || isDelete(operationKey)) {
                        BigDecimal oldqty = diffQtyTmpMap.get(mftStockEntryId);
                        if (oldqty == null) {
                            diffQtyTmpMap.put(mftStockEntryId, qty);
                        } else {
                            diffQtyTmpMap.put(mftStockEntryId, qty.add(oldqty));
                        }
                    }
                    // mftMap keeps mainbillnumber, followed by the material master number when
                    // present, for the audit error message.
                    String materialDesc = dynamicObject.getString("mainbillnumber");// 生产组件清单号
                    DynamicObject material = dynamicObject.getDynamicObject("material");// 物料
                    if (material != null && material.getDynamicObject("masterid") != null) {
                        materialDesc += " " + material.getDynamicObject("masterid").getString("number");
                    }
                    mftMap.put(mftStockEntryId, materialDesc);
                }
            }
            logger.info("endOperationTransaction------execsqlwb----==>{}", execSqlWbStr);
            if (isSave(operationKey)) {
                // 为保存使用
                diffQtyTmpMap = diffQtyMap;
                if (diffQtyTmpMap != null && !diffQtyTmpMap.isEmpty()) {
                    mftStockEntryIdSet.addAll(diffQtyTmpMap.keySet());
                }

            }
            List<Object[]> updateList1 = new ArrayList<>(16);
            List<Object[]> updateList2 = new ArrayList<>(16);
            List<Object[]> updateList3 = new ArrayList<>(16);
            logger.info("stockEntity----" + stockEntity);
            logger.info("mftStockEntryIdSet----" + mftStockEntryIdSet);
            // With no entries, nothing is locked or written.
            if (!mftStockEntryIdSet.isEmpty()) {
                try {
                    // 加锁
                    SqlBuilder loackSql = new SqlBuilder();
                    // Each referenced row is first updated to itself to take a row lock, so
                    // concurrent writers cannot change the values updateStocks reads and writes
                    // while the lock is held. For pom_mftstock both tables are locked because
                    // updateSql3 writes the _a table. For prop_mftstock only the main table is
                    // written.
                    if ("prop_mftstock".equals(stockEntity)) {
                        loackSql.appendIn(
                                "update t_prop_manustockentry set fdetailid=fdetailid  where fdetailid ",
                                new ArrayList<>(mftStockEntryIdSet));
                    } else {
                        loackSql.appendIn(
                                "update t_pom_manustockentry set fdetailid=fdetailid  where fdetailid ",
                                new ArrayList<>(mftStockEntryIdSet));
                        SqlBuilder loackSql2 = new SqlBuilder();
                        loackSql2.appendIn(
                                "update t_pom_manustockentry_a set fdetailid=fdetailid  where fdetailid ",
                                new ArrayList<>(mftStockEntryIdSet));
                        DB.execute(scmDBRoute, loackSql2);
                    }
                    DB.execute(scmDBRoute, loackSql);

                    // 更新领料数量
                    updateStocks(mftStockEntryIdSet, operationKey, updateList1, updateList2, updateList3, diffQtyTmpMap,
                            stockEntity, mftMap);

                    // The batches go to the same table family that was locked and queried, and
                    // empty lists are not sent.
                    if ("prop_mftstock".equals(stockEntity)) {
                        if (!updateList1.isEmpty()) {
                            DB.executeBatch(scmDBRoute, updateSql11, updateList1);
                        }
                        if (!updateList2.isEmpty()) {
                            DB.executeBatch(scmDBRoute, updateSql21, updateList2);
                        }
                    } else {
                        if (!updateList1.isEmpty()) {
                            DB.executeBatch(scmDBRoute, updateSql1, updateList1);
                        }
                        if (!updateList2.isEmpty()) {
                            DB.executeBatch(scmDBRoute, updateSql2, updateList2);
                        }
                        if (!updateList3.isEmpty()) {
                            DB.executeBatch(scmDBRoute, updateSql3, updateList3);
                        }
                    }
                } catch (Exception ee) {
                    // Any failure, including the ceiling errors raised in updateStocks, is logged
                    // and rethrown as a KDBizException with code mftreqbackWriteError that carries
                    // the original message.
                    logger.error(ee.getMessage(), ee);
                    ErrorCode errorCode = new ErrorCode("mftreqbackWriteError", ee.getMessage());
                    throw new KDBizException(errorCode, new Object[0]);
                }
            }
        }
    }

    /**
     * Submit is handled like save: both use the stored-versus-new difference.
     */
    private boolean isSave(String operationKey) {
        return "save".equalsIgnoreCase(operationKey)
                || "submit".equalsIgnoreCase(operationKey);
    }

    private boolean isDelete(String operationKey) {
        return "delete".equalsIgnoreCase(operationKey);
    }

    private boolean isAudit(String operationKey) {
        return "audit".equalsIgnoreCase(operationKey);
    }

    private boolean isUnAudit(String operationKey) {
        return "unaudit".equalsIgnoreCase(operationKey);
    }

    /**
     * For each queried entry with a non-zero value in diffQtyTmpMap, checks the ceiling where one
     * applies and adds a parameter row to the list for the operation; entries missing from the map
     * or at zero are skipped. The lists are filled in place for the caller to execute. A
     * KDBizException is thrown at the first entry over its ceiling, before any batch has run.
     */
    public void updateStocks(Set<Long> mftStockIdSet, String operationKey, List<Object[]> updateList1,
                             List<Object[]> updateList2, List<Object[]> updateList3, Map<Long, BigDecimal> diffQtyTmpMap,
                             String stockEntity, Map<Long, String> mftMap) {
        try (DataSet ds = queryStockEntryData(mftStockIdSet, stockEntity)) {
            while (ds.hasNext()) {
                Row arow = ds.next();
                BigDecimal foutqty = arow.getBigDecimal("foutqty");
                BigDecimal factissueqty = arow.getBigDecimal("factissueqty");
                arow.getBigDecimal("fdemandqty");
                String foverissuecontrl = arow.getString("foverissuecontrl");
                BigDecimal fextraratioqty = arow.getBigDecimal("fextraratioqty");
                BigDecimal frejectedqty = arow.getBigDecimal("frejectedqty");
                BigDecimal ffeedingqty = arow.getBigDecimal("ffeedingqty");
                BigDecimal fscrapqty = arow.getBigDecimal("fscrapqty");
                arow.getString("fissuemode");
                arow.getBoolean("fisjumplevel");
                arow.getBoolean("fisbulkmaterial");

                String mftMaterialDesc;
                Long mftStockEntryId = arow.getLong("fdetailid");
                BigDecimal diffQty = diffQtyTmpMap.get(mftStockEntryId);
                if (diffQty == null || diffQty.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                if (isSave(operationKey)) {
                    // The ceiling applies only when foverissuecontrl is B. Example: foutqty 10,
                    // diffQty 3 and fextraratioqty 12 give 13 > 12, so saving fails. A negative
                    // diffQty fails only if foutqty is already past the ceiling.
                    if ("B".equalsIgnoreCase(foverissuecontrl) && foutqty.add(diffQty).compareTo(fextraratioqty) > 0) {
                        String msg = String.format(ResManager.loadKDString(
                                "生产组件清单的下推领料数量超过分录领料上限数量，不允许保存。组件清单分录ID：%1$s。",
                                "MftReqOutBillWriteBackOp_2", "scmc-mm-mdc"), mftStockEntryId);
                        // The prop_mftstock case replaces the message with the material-list
                        // wording.
                        if ("prop_mftstock".equals(stockEntity)) {
                            msg = String.format(ResManager.loadKDString(
                                    "用料清单的下推领料数量超过分录领料上限数量，不允许保存，用料清单分录ID：%1$s。",
                                    "MftReqOutBillWriteBackOp_3", "scmc-mm-mdc"), mftStockEntryId);
                        }
                        throw new KDBizException(new ErrorCode("updateStocksValidData", msg), new Object[0]);
                    }
                    // foutqty grows by diffQty, or shrinks when the saved lines now total less
                    // than before.
                    updateList1.add(new Object[] {diffQty, mftStockEntryId});
                } else if (isDelete(operationKey)) {
                    // Delete takes the bill's quantity back off foutqty without any ceiling check.
                    updateList1.add(new Object[] {BigDecimal.ZERO.subtract(diffQty), mftStockEntryId});
                } else if (isAudit(operationKey)) {
                    // Audit checks the net issued quantity, factissueqty + diffQty - frejectedqty
                    // + ffeedingqty - fscrapqty. Example: 10 + 4 - 2 + 1 - 0 = 13 against
                    // fextraratioqty 12, so the audit fails.
                    if ("B".equalsIgnoreCase(foverissuecontrl)
                            && factissueqty.add(diffQty).subtract(frejectedqty).add(ffeedingqty).subtract(fscrapqty)
                            .compareTo(fextraratioqty) > 0) {
                        // Zero values print as 0 rather than in a scaled form such as 0.0000.
                        String factissueqtystr = factissueqty.compareTo(BigDecimal.ZERO) == 0 ? "0"
                                : factissueqty.toString();
                        String frejectedqtystr = frejectedqty.compareTo(BigDecimal.ZERO) == 0 ? "0"
                                : frejectedqty.toString();
                        String ffeedingqtystr = ffeedingqty.compareTo(BigDecimal.ZERO) == 0 ? "0"
                                : ffeedingqty.toString();
                        String fscrapqtystr = fscrapqty.compareTo(BigDecimal.ZERO) == 0 ? "0" : fscrapqty.toString();
                        String fextraratioqtystr = fextraratioqty.compareTo(BigDecimal.ZERO) == 0 ? "0"
                                : fextraratioqty.toString();
                        String msg = String.format(ResManager.loadKDString(
                                "组件清单分录ID：%7$s，组件清单不可超发，已实发数量（%1$s）+本次审核数量（%2$s）-退料数量（%3$s）+补料数量（%4$s）-报废数量（%5$s）>领料上限数量（%6$s）=审核失败。",
                                "MftReqOutBillWriteBackOp_6", "scmc-mm-mdc"), factissueqtystr, diffQty, frejectedqtystr,
                                ffeedingqtystr, fscrapqtystr, fextraratioqtystr, mftStockEntryId);
                        if ("prop_mftstock".equals(stockEntity)) {
                            msg = String.format(ResManager.loadKDString(
                                    "用料清单分录ID：%7$s，用料清单不可超发，已实发数量（%1$s）+本次审核数量（%2$s）-退料数量（%3$s）+补料数量（%4$s）-报废数量（%5$s）>领料上限数量（%6$s）=审核失败。",
                                    "MftReqOutBillWriteBackOp_7", "scmc-mm-mdc"), factissueqtystr, diffQty,
                                    frejectedqtystr,
                                    ffeedingqtystr, fscrapqtystr, fextraratioqtystr, mftStockEntryId);
                        }
                        // When a description was captured it is appended to the message. For
                        // prop_mftstock both the component-list sentence and the material-list
                        // sentence are appended.
                        mftMaterialDesc = mftMap.get(mftStockEntryId);
                        if (mftMaterialDesc != null) {
                            msg += String.format(ResManager.loadKDString("组件清单号及物料：%1$s。",
                                    "MftReqOutBillWriteBackOp_8", "scmc-mm-mdc"), mftMaterialDesc);
                            if ("prop_mftstock".equals(stockEntity)) {
                                msg += String.format(ResManager.loadKDString("用料清单号及物料：%1$s。",
                                        "MftReqOutBillWriteBackOp_9", "scmc-mm-mdc"), mftMaterialDesc);
                            }
                        }
                        throw new KDBizException(new ErrorCode("updateStocksValidData", msg), new Object[0]);
                    }
                    // prop_mftstock takes one four-delta row for updateSql21, while pom_mftstock
                    // takes one row for each of updateSql2 and updateSql3.
                    if ("prop_mftstock".equals(stockEntity)) {
                        updateList2.add(
                                new Object[] {diffQty, diffQty, diffQty, diffQty, mftStockEntryId});
                    } else {
                        updateList2.add(new Object[] {diffQty, diffQty, mftStockEntryId});
                        updateList3.add(new Object[] {diffQty, diffQty, mftStockEntryId});
                    }
                } else if (isUnAudit(operationKey)) {
                    // Unaudit applies the same updates with the negated quantity and no ceiling
                    // check.
                    BigDecimal unDiffQty = BigDecimal.ZERO.subtract(diffQty);
                    if ("prop_mftstock".equals(stockEntity)) {
                        updateList2.add(
                                new Object[] {unDiffQty, unDiffQty, unDiffQty, unDiffQty, mftStockEntryId});
                    } else {
                        updateList2.add(new Object[] {unDiffQty, unDiffQty, mftStockEntryId});
                        updateList3.add(new Object[] {unDiffQty, unDiffQty, mftStockEntryId});
                    }
                }
            }
        }

    }

    /**
     * Nothing is done after the transaction; all writes happen in endOperationTransaction.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }

}
