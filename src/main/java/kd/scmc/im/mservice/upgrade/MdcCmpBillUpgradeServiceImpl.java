/*
 * Fills fbillentity on each t_im_mdc_productinbill row with the form id of its bill type during an
 * upgrade. beforeExecuteSqlWithResult wraps doUpgrade and runs it once on a thread pool under a
 * fixed name. It returns an UpgradeResult that doUpgrade fills in later. doUpgrade first checks
 * that both tables exist. It then joins the bills, read through the scm route, with
 * t_bas_billtype, read through the sys route, in memory, and writes the form ids back in batches
 * of 1000.
 */
package kd.scmc.im.mservice.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPools;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;

public class MdcCmpBillUpgradeServiceImpl implements IUpgradeService {

    private static final Log log = LogFactory.getLog(MdcCmpBillUpgradeServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        DBRoute scmRoute = new DBRoute("scm");
        DBRoute sysRoute = new DBRoute("sys");
        String uniqueNotRequestContextThreadName = "MdcCmpBillUpgradeServiceImpl";
        // The result object is captured by the task and returned right away. Any log or success
        // flag appears on it only after doUpgrade has run.
        Runnable wrapRunnable = ThreadLifeCycleManager.wrapRunnable(() -> doUpgrade(scmRoute, sysRoute, result));
        ThreadPools.executeOnceIncludeRequestContext(uniqueNotRequestContextThreadName, wrapRunnable);
        return result;
    }

    private void doUpgrade(DBRoute scmRoute, DBRoute sysRoute, UpgradeResult result) {
        // All DataSet work runs inside this Algo context, including billTypeIds and the joined
        // set, which have no try-with-resources of their own.
        try (AlgoContext context = Algo.newContext()) {
            // An empty result from this KSQL_USERTABLES lookup means the named table does not
            // exist.
            String switchSql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = ? ";
            try (DataSet sysTableSet = DB.queryDataSet(this.getClass().getName(), sysRoute, switchSql,
                new String[] {"t_bas_billtype"})) {
                // A missing table is reported as success with nothing done, although it is logged
                // at error level.
                if (!sysTableSet.hasNext()) {
                    String logstr = "MdcCmpBillUpgradeServiceImpl upgrade t_bas_billtype ,t_bas_billtype has not exists.";
                    log.error(logstr);
                    result.setLog(logstr);
                    result.setSuccess(true);
                    return;
                }
            }
            try (DataSet scmTableSet = DB.queryDataSet(this.getClass().getName(), scmRoute, switchSql, new String[]
                {"t_im_mdc_productinbill"})) {
                if (!scmTableSet.hasNext()) {
                    String logstr = "MdcCmpBillUpgradeServiceImpl upgrade t_im_mdc_productinbill ,t_im_mdc_productinbill has not exists.";
                    log.error(logstr);
                    result.setLog(logstr);
                    result.setSuccess(true);
                    return;
                }
            }
            SqlBuilder billTypeSql = new SqlBuilder();
            billTypeSql.append("select fid, fbilltypeid from t_im_mdc_productinbill");
            DataSet billTypeIds = DB.queryDataSet(this.getClass().getName(), scmRoute,
                billTypeSql);
            SqlBuilder formSql = new SqlBuilder();
            formSql.append("select fid typeid,fbillformid from t_bas_billtype");
            List<Object[]> paramsList = new ArrayList<>(10);
            try (DataSet formIds = DB.queryDataSet(this.getClass().getName(), sysRoute, formSql)) {
                // The tables sit behind different routes, so they are joined in memory on
                // fbilltypeid = typeid. Columns from both sides are kept so that fid and
                // fbillformid can be read by name.
                DataSet finishDataSet = billTypeIds.join(formIds)
                    .on("fbilltypeid", "typeid")
                    .select(billTypeIds.getRowMeta().getFieldNames(), formIds.getRowMeta().getFieldNames())
                    .finish();
                for (Row row : finishDataSet) {
                    // The parameter order matches the placeholders: the form id for fbillentity
                    // first, then the bill fid.
                    paramsList.add(new Object[] {row.get("fbillformid"), row.get("fid")});
                }
            }
            // With no joined rows, no update runs and no completion line is logged.
            if (CollectionUtils.isNotEmpty(paramsList)) {
                String updateSql = "update t_im_mdc_productinbill set fbillentity = ? where fid = ?";
                // Batches cap the size of each executeBatch call, so 2500 rows become three calls
                // of 1000, 1000 and 500.
                List<List<Object[]>> partition = ListUtils.partition(paramsList, 1000);
                for (List<Object[]> batch : partition) {
                    batchExcuteUpdate(DBRoute.of("scm"), updateSql, batch);
                }
                log.info("MdcCmpBillUpgradeServiceImpl upgrade " + "t_im_mdc_productinbill" + " end,count:" + paramsList.size());
            }
        } catch (Exception e) {
            log.error(e);
            result.setLog(e.toString());
            result.setSuccess(false);
        }
    }

    /**
     * Runs all parameter arrays of one batch against the same update statement.
     */
    private void batchExcuteUpdate(DBRoute dbKey, String updateSql, List<Object[]> objects) {
        DB.executeBatch(dbKey, updateSql, objects);
    }

}
