/*
 * Writes serial-number inspection status back to the serial-number master file for stock-in bills.
 * From the given bills it collects entry and bill ids and queries two things: each entry's
 * material, and the bill's serial-number relation rows. It joins these to master-file records
 * matched by serial number and material, and also by inventory org when uniqueness control
 * includes it. It then batch-updates each matched master record's fqcstatus with the relation
 * row's inspection type in a new transaction. The two entity-specific entry points act only for
 * their own bill entity.
 */
package kd.scmc.im.opplugin.mdc;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class CkSnHelper {

    /**
     * Uniqueness-control value that adds the inventory org to the master-file match in
     * getSnRelJoinSnMainDs.
     */
    public static final String UNQ_INVORG = "1";

    /**
     * Only the first bill's entity name is checked, so the whole array is treated as bills of that
     * one entity; null or empty input does nothing.
     */
    public static void writeBackSnMainCkSta4MftManIn(DynamicObject[] bills) {
        if (bills == null || bills.length < 1) {
            return;
        }
        String entityName = bills[0].getDataEntityType().getName();
        if ("im_mdc_mftmanuinbill".equals(entityName)) {
            writeBackSnMainCkSta(bills);
        }
    }

    /**
     * Same gate as writeBackSnMainCkSta4MftManIn, but for the im_mdc_omcmplinbill entity.
     */
    public static void writeBackSnMainCkSta4OmCmp(DynamicObject[] bills) {
        if (bills == null || bills.length < 1) {
            return;
        }
        String entityName = bills[0].getDataEntityType().getName();
        if ("im_mdc_omcmplinbill".equals(entityName)) {
            writeBackSnMainCkSta(bills);
        }
    }

    public static void writeBackSnMainCkSta(DynamicObject[] bills) {
        // Defaults the material path to the bill entry's materialmasterid field.
        writeBackSnMainCkSta(bills, "billentry.materialmasterid");
    }

    /**
    * @discription 存货  回写SN主档检验状态
    */
    public static void writeBackSnMainCkSta(DynamicObject[] bills, String materialMstField) {
        if (bills == null || bills.length < 1) {
            return;
        }
        // The first bill's entity name is used to query entry materials for every bill in the
        // array.
        String entityName = bills[0].getDataEntityType().getName();

        // The DataSets built below are read inside this Algo context, which is closed once the
        // update has run.
        try (AlgoContext context = Algo.newContext()) {
            DataSet snDs = getSnRelJoinSnMainDs(bills, entityName, materialMstField);

            updateSnMainByOccBillEntId(snDs);
        }
    }

    private static DataSet getSnRelJoinSnMainDs(DynamicObject[] bills, String entityName, String materialMstField) {
        Map<Long, Long> entIdBillIdMap = getEntIdBillIdMap(bills);
        DataSet entIdMatDs = getBillEntIdMatDs(entityName, entIdBillIdMap.keySet(),
            entIdBillIdMap.values(), materialMstField);
        DataSet snDs = getSnRelByBillIds(entIdBillIdMap.keySet(), entIdBillIdMap.values());
        // A copy is iterated to gather serial numbers, so snDs itself is still available for the
        // joins below.
        DataSet smMainDs = getSnMainDs(snDs.copy());
        Set<String> snUnqctrl = getSnUnqctrl();
        // Joining on entryid adds each relation row's material; the select keeps all relation
        // fields plus materialmasterid.
        snDs = snDs.join(entIdMatDs).on("entryid", "entryid")
            .select(snDs.getRowMeta().getFieldNames(), new String[] {"materialmasterid"}).finish();
        JoinDataSet snJoinMainDs = snDs.join(smMainDs).on("snnumber", "number").on("materialmasterid", "material");
        // For example, a check range of ",1," yields {"1"} and adds the invorg condition, while an
        // empty set matches on serial number and material only.
        for (String unqctrl : snUnqctrl) {
            if (unqctrl.equals(UNQ_INVORG)) {
                snJoinMainDs = snJoinMainDs.on("invorg", "invorg");
            }
        }
        // Result rows carry the relation fields plus the master record id renamed to snmainid,
        // which the update uses as its key.
        snDs = snJoinMainDs.select(snDs.getRowMeta().getFieldNames(), new String[] {"id snmainid"}).finish();
        return snDs;
    }

    private static DataSet getBillEntIdMatDs(String entityName, Set<Long> entIds, Collection<Long> billIds,
        String materialMstField) {
        QFilter billF = new QFilter("id", "in", billIds);
        billF.and("billentry.id", "in", entIds);
        DataSet billEntIdMatDs = QueryServiceHelper.queryDataSet("", entityName,
            materialMstField + " materialmasterid,billentry.id entryid", billF.toArray(), null);
        return billEntIdMatDs;
    }

    private static DataSet getSnMainDs(DataSet snRelDs) {
        Set<String> snNos = new HashSet<>(16);
        for (Row row : snRelDs) {
            snNos.add(row.getString("snnumber"));
        }
        // Master records are fetched by serial number only; material and inventory org are matched
        // later in the join.
        QFilter mainF = new QFilter("number", "in", snNos);
        String sels = "id,number,material,invorg";
        DataSet snMainDs = QueryServiceHelper.queryDataSet("CkSnHelper", "bd_snmainfile", sels, mainF.toArray(), "");
        return snMainDs;
    }

    /**
     * Keys are entry ids, so an entry id seen twice keeps the last bill id; bills with no entries
     * add nothing.
     */
    private static Map<Long, Long> getEntIdBillIdMap(DynamicObject[] bills) {
        Map<Long, Long> entIdBillIdMap = new HashMap<>(16);
        for (DynamicObject billDyc : bills) {
            DynamicObjectCollection entDycs = billDyc.getDynamicObjectCollection("billentry");
            for (DynamicObject entDyc : entDycs) {
                entIdBillIdMap.put(entDyc.getLong("id"), billDyc.getLong("id"));
            }
        }
        return entIdBillIdMap;
    }

    private static void updateSnMainByOccBillEntId(DataSet snDs) {
        List<Object[]> snMainStaUpdateParams = new ArrayList<>(16);
        for (Row row : snDs) {
            Long snMainId = row.getLong("snmainid");
            String inspectType = row.getString("inspecttype");
            // Parameter order matches the UPDATE placeholders: status first, then the master
            // record id.
            snMainStaUpdateParams.add(new Object[] {inspectType, snMainId});
        }

        if (snMainStaUpdateParams.size() > 0) {
            String sql = "UPDATE t_bd_snmainfile set fqcstatus = ? WHERE fid = ? ";
            // Runs in its own new transaction in batches of 10000 parameter sets, e.g. 25000 rows
            // give batches of 10000, 10000 and 5000.
            try (TXHandle t1 = TX.requiresNew()) {
                Lists.partition(snMainStaUpdateParams, 10000).forEach(
                    tmpParams -> DB.executeBatch(new DBRoute("sys"), sql, tmpParams));
            }
        }
    }

    private static DataSet getSnRelByBillIds(Set<Long> entIds, Collection<Long> billIds) {
        QFilter snF = new QFilter("billid", "in", billIds);
        snF.and("entryid", "in", entIds);
        DataSet reportSnDs = QueryServiceHelper.queryDataSet("CkSnHelper", "sbs_billsnrelation_mmc",
            "billid,entryid,entryentity.snnumber snnumber,entryentity.inspecttype inspecttype,entryentity.invorg invorg",
            snF.toArray(), null);
        return reportSnDs;
    }

    /**
     * Stored check-range value that means serial numbers are globally unique.
     */
    private static String GLOBAL_UNIQUE_VAL = ",0,";

    /**
    * @discription 读取序列号唯一性控制范围，全局唯一时返回空集合
    */
    @SdkDeprecated
    public static Set<String> getSnUnqctrl() {
        DynamicObject snumberCfg = BusinessDataServiceHelper.loadSingleFromCache("bd_sndimension",
            new QFilter("number", "=", "SNUMBER").toArray());
        String sncheckrange = snumberCfg.getString("sncheckrange");
        if (sncheckrange == null || sncheckrange.isEmpty() || GLOBAL_UNIQUE_VAL.equals(sncheckrange)) {
            return Collections.emptySet();
        }
        // Strips the first and last character and splits on commas, e.g. ",1,2," yields {"1","2"}.
        return new HashSet<>(Arrays.asList(sncheckrange.substring(1, sncheckrange.length() - 1).split(",")));
    }

}
