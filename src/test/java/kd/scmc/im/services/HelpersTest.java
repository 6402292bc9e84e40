/*
 * Runs scenarios for helpers that other plug-ins call, each checking the printed bills, operation
 * results or error lines. Rework orders block an apply-bill submit. Trace values are filled by
 * requirement type. An outsourcing receipt is pushed on in-bill audit. Order selection keeps its
 * default filters. An imported apply bill is checked and completed.
 */
package kd.scmc.im.services;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Scenarios;

/** Helpers other plug-ins call: rework orders, trace values, outsourcing receipts on in-bill audit, the order-select extension defaults, apply-bill import. */
class HelpersTest {

    @Test
    void reworkOrdersBlockTheApplyBillSubmit() {
        String out = Scenarios.run("services/helper-rework-orders.json");
        // The submit of 7901 and 7902 reports success=false overall while 7902 alone passes.
        assertTrue(out.contains("operate: submit im_mdc_mftomreqapplybill: success=false ok=[7902]"), out);
        // 7901's error names row 1's rework material detail and the production type the rule
        // forbids.
        assertTrue(out.contains("error: bill 7901 (APPLY-1) Error: 第1行分录返工物料明细，工单的生产类型不能为标准生产或在产改制。"), out);
    }

    @Test
    void traceValuesFollowTheRequirementType() {
        String out = Scenarios.run("services/helper-trace-values.json");
        // The row gets project PJ-1 and track number TN-1, while wbs is printed as null.
        assertTrue(out.contains("bill: {\"billentry\":[{\"project\":\"PJ-1\",\"wbs\":null,\"tracknumber\":\"TN-1\"}]}"), out);
        // opened for matching-rule picking: the row is left untouched
        assertTrue(out.contains("bill: {\"billentry\":[{}]}"), out);
    }

    @Test
    void inBillAuditPushesTheOutsourcingReceipt() {
        String out = Scenarios.run("services/helper-push-pur-receipt.json");
        assertTrue(out.contains("operate: audit im_mdc_mftmanuinbill: success=true ok=[8201, 8202]"), out);
        // The receipt is the slice between the im_mdc_omcmplinbill dump and the
        // im_mdc_mftmanuinbill dump, so the receipt dump must come first in the output or
        // substring throws.
        String receipt = out.substring(out.indexOf("== im_mdc_omcmplinbill"), out.indexOf("== im_mdc_mftmanuinbill"));
        assertTrue(receipt.contains("\"billstatus\":\"C\""), out);
        // The receipt takes qty 5, order OM-6601, source purchase order 5501 row 55011, and the
        // audited in-bill 8201 as its source system bill.
        assertTrue(receipt.contains("\"qty\":5,\"baseqty\":5,\"manubill\":\"OM-6601\""), out);
        assertTrue(receipt.contains("\"srcbillentity\":\"pm_om_purorderbill\",\"srcbillid\":5501,\"srcbillentryid\":55011"), out);
        assertTrue(receipt.contains("\"srcsysbillid\":8201"), out);
        // The bizsource fields are searched in the whole output, outside the receipt slice.
        assertTrue(out.contains("\"bizsourceentryid\":55011,\"bizsourcebillid\":5501,\"bizsourcenumber\":\"PUR-5501\",\"bizsourcebilltypee_id\":\"pm_om_purorderbill\""), out);
        // the process of IN-8202's order row has no outsourcing purchase order
        assertTrue(out.contains("error: bill 8202 (Receiver) Info: 单据“IN-8202”无对应的工序委外订单，需手工生成订单后下推工序委外接收单。"), out);
    }

    @Test
    void orderSelectExtensionDefaultsAddNothing() {
        String out = Scenarios.run("services/ext-order-select.json");
        // The F7 list on pom_mftorder is multi-select with callback orderno, and its filter list
        // has exactly these three parts, so any filter the extension added would break the match.
        assertTrue(out.contains("form: bos_listf7 bill=pom_mftorder multi filters=[org.id = 1001 and (billstatus = 'C') and (treeentryentity.producttype = 'C') and (treeentryentity.bizstatus = 'A'); treeentryentity.planstatus = 'C'; transactiontype.isoffreqallowed = true] callback=orderno"), out);
        // Two selected rows of MO-1, 8001 and 8002, become two bill rows, each with its own
        // mainbillnumber.
        assertTrue(out.contains("bill: {\"billentry\":[{\"orderno\":\"MO-1\",\"orderentryid\":8001,\"mainbillnumber\":\"ST-1\"},{\"orderno\":\"MO-1\",\"orderentryid\":8002,\"mainbillnumber\":\"ST-2\"}]}"), out);
    }

    @Test
    void importedApplyBillIsCheckedAndCompleted() {
        String out = Scenarios.run("services/import-apply-bill.json");
        // An import with no application org is cancelled with that message.
        assertTrue(out.contains("import: cancelled: 请填写申请组织。"), out);
        // the out-location belongs to the out-warehouse: accepted
        assertFalse(out.contains("调出仓位值不在调出仓库对应“可选仓位”的范围之内"), out);
        // The completed bill has org and invorg both FAC and a filled applyuser and applydept, and
        // its row keeps the out-warehouse and out-location it was given.
        assertTrue(out.contains("bill: {\"org\":\"FAC\",\"billentry\":[{\"qty\":\"2\",\"outwarehouseid\":\"WH-1\",\"outlocation\":\"L-1\",\"orderentryseq\":\"1\"}],\"invorg\":\"FAC\",\"applyuser\":\"U100\",\"applydept\":1101}"), out);
    }
}
