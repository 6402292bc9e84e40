/*
 * Checks the outsourcing inbound list and form: collaborative receiving gated on supplier
 * collaboration, the write-off question on audit, and defaults, supplier cascades, tax and price
 * guards on a new bill. One test compares two scenarios, with collaboration on and with it off.
 * Another runs the list audit scenario and the form audit scenario side by side.
 */
package kd.scmc.im.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Scenarios;

/** Outsourcing in-bill list and form (forms-bills rows 24-26). */
class OmInBillFormTest {

    @Test
    void listOpensCollaborativeReceiveOnlyWithSupplierCollaboration() {
        String out = Scenarios.run("forms/ominbill-list.json");
        // With collaboration on, the batch receive page opens.
        assertTrue(out.contains("form: pur_batreceive show=MainNewTabPage"), out);
        String off = Scenarios.run("forms/ominbill-list-nocq.json");
        // With collaboration off, only a tip appears.
        assertTrue(off.contains("tip: 未启用供应商协同，无法协同入库。"), off);
        // The receive page must not open at all in that case.
        assertTrue(!off.contains("pur_batreceive"), off);
    }

    /** A return-direction bill selected first no longer ends the check for the bills after it. */
    @Test
    void auditAsksToWriteOffCompletedOrderRowsAndReRunsWithTheAnswer() {
        String list = Scenarios.run("forms/ominbill-list.json");
        // The list audit asks about OI-2 row 1 and cancels the first audit attempt.
        assertTrue(list.contains("confirm: 委外入库单“OI-2第1行分录，”关联的委外订单行已完全入库，是否完全核销？ [YesNo callback=audit]"), list);
        assertTrue(list.contains("formOperate: audit cancelled"), list);
        // The audit runs again with afterconfirm set to true.
        assertTrue(list.contains("formOperate: audit option={afterconfirm=true}"), list);
        // Row 60021 is fully written off with base quantity 20; the && lets the two pieces appear
        // apart in the trace.
        assertTrue(list.contains("\"id\":60021,") && list.contains("\"baseqty\":20,\"completewriteoff\":true}"), list);
        // Row 60022, on order row 312, stays not written off.
        assertTrue(list.contains("\"id\":60022,\"ispresent\":false,\"mainbillid\":31,\"mainbillentryid\":312,\"mainbillentryseq\":2,\"baseqty\":20,\"completewriteoff\":false"), list);

        String form = Scenarios.run("forms/ominbill-edit-audit.json");
        // The form asks about row 2 under its own callback.
        assertTrue(form.contains("confirm: 委外入库单“OI-2第2行分录，”关联的委外订单行已完全入库，是否完全核销？ [YesNo callback=completeWriteOff]"), form);
        assertTrue(form.contains("operate: audit im_mdc_ominbill: success=true ok=[6002]"), form);
        // Here row 60022 holds base quantity 5 and is not written off.
        assertTrue(form.contains("\"id\":60022,\"ispresent\":false,\"mainbillid\":31,\"mainbillentryid\":312,\"mainbillentryseq\":2,\"baseqty\":5,\"completewriteoff\":false"), form);
        // The audited bill ends in status C.
        assertTrue(form.contains("\"billstatus\":\"C\""), form);
    }

    @Test
    void newBillDefaultsSupplierCascadeTaxAndPriceGuard() {
        String out = Scenarios.run("forms/ominbill-edit.json");
        assertTrue(out.contains("value: currency: null -> CNY"), out);
        assertTrue(out.contains("value: exratetable: null -> ER"), out);
        assertTrue(out.contains("value: entrysettleorg[0]: null -> ORG1"), out);
        assertTrue(out.contains("value: taxpayertype[0]: null -> 1"), out);
        assertTrue(out.contains("value: invoicebiztype: null -> DEFAULT"), out);
        assertTrue(out.contains("value: settlecurrency: null -> USD"), out);
        assertTrue(out.contains("value: exchangerate: null -> 7.1"), out);
        assertTrue(out.contains("value: providersupplier[0]: null -> SUP2"), out);
        // The tax rate fills a deductible rate of 13.
        assertTrue(out.contains("value: deductiblerate[0]: 0 -> 13"), out);
        // The total moves from 0 to 113.
        assertTrue(out.contains("value: amountandtax[0]: 0 -> 113"), out);
        // An actual price of 12, which is above the price, is set back to 10.
        assertTrue(out.contains("value: actualprice[0]: 12 -> 10"), out);
        assertTrue(out.contains("tip: 实际单价应小于等于单价。"), out);
        // Only the start of the tax-rate filter is matched.
        assertTrue(out.contains("f7: taxrateid[0]: bos_listf7 bill=bd_taxrate filters=[activedate <= "), out);
        // a web API import clears on each row only the fields its own source row leaves out
        assertTrue(out.contains("bill: {\"billentry\":[{\"owner\":\"ORG1\",\"keeper\":null},{\"owner\":null,\"keeper\":\"ORG1\"}]}"), out);
    }
}
