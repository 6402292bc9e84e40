/*
 * Handles the submit operation of this requisition bill. It adds the fields it reads to the loaded
 * field set, registers MdcBackApplyBillSubmitOnAddVal, and in the transaction marks every detail
 * row as submitted. For bills with reqtype C, it also builds sub-entries from upstream stock
 * entries. Upstream ids from all qualifying bills are gathered first, so one batched query over
 * type A stock data serves the whole batch. beginOperationTransaction depends on
 * onPreparePropertys having listed reqtype, materialtype, mainbillid, rowstatus and the subentry
 * fields.
 */
package kd.scmc.im.opplugin.mdc.applybill;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scmc.im.formplugin.mdc.mftreqbill.MdcApplyBillUtils;
import kd.scmc.im.opplugin.mdc.applybill.validate.MdcBackApplyBillSubmitOnAddVal;

public class MdcBackApplyBillSubmitOp extends AbstractOperationServicePlugIn {

    /**
     * prepareProperties
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Keys are added to the framework's list after the superclass call, so its own keys stay
        // in place. Entries such as srcbillentity and mainbillentity are loaded for use by the
        // validator or utilities.
        List<String> keys = e.getFieldKeys();

        keys.add("org");
        keys.add("billentry");
        keys.add("material");
        keys.add("mainbillid");
        keys.add("baseqty");
        keys.add("qty");
        keys.add("auditqty");
        keys.add("rowstatus");
        keys.add("reqtype");
        keys.add("materialtype");
        keys.add("materielmasterid");
        keys.add("configuredcode");
        keys.add("auxpty");
        keys.add("mversion");
        keys.add("fullsize");
        keys.add("length");
        keys.add("width");
        keys.add("height");
        keys.add("workcard");
        keys.add("orderno");
        keys.add("material");
        keys.add("deliverdate");
        keys.add("demanddate");
        keys.add("billentry.ecostcenter");
        keys.add("billentry.rework");
        keys.add("billentry.baseqty");
        keys.add("billentry.auditbaseqty");
        keys.add("billentry.srcbillentity");
        keys.add("billentry.mainbillentity");
        keys.add("billentry.isadd");
        keys.add("billentry.orderid");
        keys.add("applydept");
        keys.add("workcenter");
        keys.add("workstation");
        keys.add("subentry");
        keys.add("subentry.refstockentryid");
        keys.add("subentry.refmaterial");
        keys.add("subentry.refunit");
        keys.add("subentry.refbaseqty");
        keys.add("subentry.refauditbaseqty");
        keys.add("subentry.refstockno");
        keys.add("subentry.refstockentryid");
        keys.add("subentry.refstockentryseq");
        keys.add("subentry.backbaseqty");
        keys.add("subentry.wipqty");
        keys.add("subentry.workcener");
        keys.add("subentry.refworkstation");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Submit checks come from MdcBackApplyBillSubmitOnAddVal and are registered for this
        // operation.
        e.addValidator(new MdcBackApplyBillSubmitOnAddVal());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String materialtype = "A";
        DynamicObject[] bills = e.getDataEntities();
        // 上层单据分录Id
        Set<Long> stockIdset = new HashSet<>(bills.length * 3);
        // First pass: every row of every bill is set to rowstatus B. Only rows of bills with
        // reqtype C and material type A add their mainbillid to the set. The capacity bills.length
        // * 3 is only an initial size hint.
        for (DynamicObject bill : bills) {
            String reqtype = (String) bill.get("reqtype");
            // Read per bill; only type-A rows are collected, so the batch query runs with type A.
            String billMaterialtype = (String) bill.get("materialtype");
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");

            for (DynamicObject entry : entrys) {
                if (StringUtils.equals("C", reqtype) && StringUtils.equals("A", billMaterialtype)) {
                    // A null mainbillid becomes 0. For example, rows holding null, 55 and 55 leave
                    // the set as {0, 55}, because duplicates collapse.
                    long stockid = entry.get("mainbillid") == null ? 0L : entry.getLong("mainbillid");
                    stockIdset.add(stockid);
                }
                // 设置行状态为提交态
                entry.set("rowstatus", "B");

            }
        }
        // An empty set means no bill had reqtype C with type A, so no query runs and no
        // sub-entries are built.
        if (stockIdset.size() > 0) {
            // 批量查询上层单据的数据包
            try (DataSet allDataSets = MdcApplyBillUtils.queryStockDataset(stockIdset, materialtype)) {
                // Every bill with reqtype C is handled here, even one whose material type added no
                // ids. Each row is matched against the same DataSet, which is closed when the try
                // block ends.
                for (DynamicObject bill : bills) {
                    String reqtype = (String) bill.get("reqtype");
                    if (StringUtils.equals("C", reqtype)) {
                        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
                        for (DynamicObject billentry : entrys) {
                            // 根据上层单据分录数据生成子分录
                            MdcApplyBillUtils.createSubEntryFromStockEntry(allDataSets, billentry);
                        }
                    }
                }
            }
        }
    }


}
