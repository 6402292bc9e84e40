/*
 * Drives the outsourcing pick, feed and return bill form through scenario JSON files with
 * Scenarios.run and checks the returned text log by substring. Each log line starts with a kind
 * such as form, tip, value, f7, message, operate or event, so the assertions match log lines
 * rather than object state. Every assertion passes the full log as its failure message, so a
 * failed match prints the whole run.
 */
package kd.scmc.im.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Scenarios;

/** Outsourcing pick/feed/return bills (forms-bills rows 27-29). */
class OmReqOutBillFormTest {

    /** Rows picked from the order list point at the outsourcing component list (om_mftstock), as typed rows do. */
    @Test
    void pickedOrdersFillTheSelectedRowAndClones() {
        String out = Scenarios.run("forms/omreqout-pick.json");
        // The order lookup is a multi-select list on om_mftorder limited to audited orders, rows
        // with product type C and business status A, and org 1001; its result comes back through
        // the manubill callback.
        assertTrue(out.contains("form: bos_listf7 bill=om_mftorder multi filters=[billstatus = 'C'; transactiontype.isoffreqallowed = true; "
                + "treeentryentity.planstatus in [C]; treeentryentity.bizstatus = 'A'; treeentryentity.producttype = 'C'; org = 1001] callback=manubill"), out);
        assertTrue(out.contains("tip: 委外工单OM-1所对应的组件清单CL-2未审核。"), out);
        assertTrue(out.contains("{\"manubill\":\"OM-1\",\"manubillid\":800,\"manuentryid\":801,\"manuentry\":1,\"srcbillnumber\":\"CL-1\",\"mainbillid\":811,\"mainbillentity\":\"om_mftstock\",\"isrework\":false}"), out);
        // A further picked row becomes a new entry marked isadd "1", here order row 4 linked to
        // CL-4 and mainbillid 814.
        assertTrue(out.contains("\"isadd\":\"1\",\"manubill\":\"OM-1\",\"manubillid\":800,\"manuentryid\":804,\"manuentry\":4,\"srcbillnumber\":\"CL-4\",\"mainbillid\":814,\"mainbillentity\":\"om_mftstock\""), out);
    }

    @Test
    void typedOrderNumberAndRow() {
        String out = Scenarios.run("forms/omreqout-typed.json");
        assertTrue(out.contains("value: manuentryid[0]: null -> 801"), out);
        assertTrue(out.contains("value: mainbillentity[0]: null -> om_mftstock"), out);
        assertTrue(out.contains("value: manuentry[0]:  -> 1"), out);
        assertTrue(out.contains("tip: 委外组件清单CL-2未审核。"), out);
        assertTrue(out.contains("value: manuentry[0]: 2 -> 1"), out);
        assertTrue(out.contains("value: mainbillid[0]: 811 -> 814"), out);
        // a row number that is not a whole number is told like a row that does not qualify
        assertTrue(out.contains("tip: 委外工单“OM-1”第4a行不满足条件"), out);
        // Taken with the tip above: a row typed as 4a is reported as not qualifying, and the field
        // ends at 4.
        assertTrue(out.contains("value: manuentry[0]: 4a -> 4"), out);
        assertTrue(out.contains("tip: 委外工单“OM-X”第4行不满足条件"), out);
        assertTrue(out.contains("value: manubill[0]: OM-X -> OM-1"), out);
    }

    @Test
    void defaultsLookupsAndOperations() {
        String out = Scenarios.run("forms/omreqout-defaults.json");
        assertTrue(out.contains("value: supplyowner: null -> CO"), out);
        assertTrue(out.contains("value: bizorg: null -> PLANT"), out);
        assertTrue(out.contains("f7: bizorg: bos_listf7 bill=bos_org filters=[id in [1001]]"), out);
        assertTrue(out.contains("message: 请选择一行数据。"), out);
        assertTrue(out.contains("value: outownertype[0]: bos_org -> bd_supplier"), out);
        assertTrue(out.contains("value: outkeepertype[0]: bos_org -> bd_supplier"), out);
        assertTrue(out.contains("message: 请录入物料。"), out);
        assertTrue(out.contains("value: isadd[1]: null -> 1"), out);
        // the row's order link opens the order; the warehouse lookup keeps the org's warehouses, or asks for the org
        assertTrue(out.contains("form: om_mftorder pk=800 status=VIEW show=MainNewTabPage"), out);
        assertTrue(out.contains("f7: warehouse[0]: bos_listf7 bill=bd_warehouse filters=[id in [501]]"), out);
        // The tip and the cancelled lookup must be adjacent log lines, so without an org the
        // lookup is cancelled right after asking for it.
        assertTrue(out.contains("tip: 请录入库存组织。\nf7: warehouse[0]: cancelled"), out);
        String ops = Scenarios.run("forms/omreqout-return-ops.json");
        // The newline in the expected text requires the aculuseqty operation on om_mftstock 811 to
        // be logged directly after the charge-against of return bill 6501.
        assertTrue(ops.contains("operate: chargeagainst im_mdc_omreturnbill: success=true ok=[6501]\noperate: aculuseqty om_mftstock: success=true ok=[811]"), ops);
        // the form's unaudit is manual; it recomputes the outsourcing order's pick status (4 of 10 issued: partly picked)
        assertTrue(ops.contains("formOperate: unaudit option={ismanual=true}"), ops);
        assertTrue(ops.contains("event: CalMaterialServiceEventImpl -> "), ops);
        assertTrue(ops.contains("operate: unaudit im_mdc_omreturnbill: success=true ok=[6501]"), ops);
        assertTrue(ops.contains("\"producttype\":\"C\",\"qty\":10,\"unit\":{\"id\":401},\"pickstatus\":\"B\",\"pickingpairs\":4}"), ops);
    }
}
