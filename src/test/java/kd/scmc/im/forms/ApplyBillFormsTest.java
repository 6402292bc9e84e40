/*
 * Drives the request and return apply-bill forms through scripted scenarios and checks the text
 * trace that each scenario returns. Every test passes one JSON scenario path to Scenarios.run and
 * asserts on substrings of the returned String. The whole trace is passed as the failure message,
 * so a failed match prints everything that did happen. An expected string that joins several trace
 * lines with \n requires those lines to appear next to each other and in that order, not just
 * somewhere in the output.
 */
package kd.scmc.im.forms;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Scenarios;

/** Request/return apply bills and their lists (forms-bills.md rows 1-8). */
class ApplyBillFormsTest {

    @Test
    void listHidesReturnTypesAndPassesLayoutOnAudit() {
        // The request list is checked first: its request-type filter and its column both offer
        // only A and B, and both lines must come directly before the list opens.
        String out = Scenarios.run("forms/apply-bill-list.json");
        assertTrue(out.contains("filter: reqtype: [A, B]\ncolumn: reqtype: [A, B]\nlist: bos_list bill=im_mdc_mftreqapplybill"), out);
        // Auditing from the list passes the bill's layout name as an operation option.
        assertTrue(out.contains("formOperate: audit option={layoutname=im_mdc_mftreqapplybill}"), out);
        // the return-apply list keeps every request type
        assertTrue(out.contains("filter: reqtype: [A, B, C, D, E]\ncolumn: reqtype: [A, B, C, D, E]\nlist: bos_list bill=im_mdc_mftreturnapplybill"), out);
    }

    @Test
    void newAndCopiedRequestBillsGetTheirDefaults() {
        String out = Scenarios.run("forms/apply-bill-defaults.json");
        // A new request bill gets four header defaults, each starting from null, in exactly this
        // order.
        assertTrue(out.contains("value: materialtype: null -> C\nvalue: billtype: null -> im_mdc_omreqapplybill_BT_S\nvalue: biztype: null -> WX110\nvalue: accountorg: null -> 1000"), out);
        // the copy: currency, rework flag, stock links and base quantities of the row
        assertTrue(out.contains("value: settlecurrency: null -> 1\nvalue: rework: null -> true"), out);
        // The copied row keeps its link to the stock bill, with the id 900, the entity and the
        // number set one after another.
        assertTrue(out.contains("value: mainbillid[0]: null -> 900\nvalue: mainbillentity[0]: null -> pom_mftstock\nvalue: mainbillnumber[0]: null -> ST-1"), out);
        // The quantities on the copied row are audit 3 and base 4, and both the unpicked quantity
        // and the unpicked base quantity are 2.
        assertTrue(out.contains("value: auditbaseqty[0]: null -> 3\nvalue: baseqty[0]: null -> 4\nvalue: unpickqty[0]: null -> 2\nvalue: unpickbaseqty[0]: null -> 2"), out);
        // the copy of an audited bill is a new bill: unlocked, status A, no number yet
        assertTrue(out.contains("update: unpickbaseqty[0]\nenable: true: billentry,unit,auditqty"), out);
        // Only the start of the bill JSON is matched, so other header fields may follow
        // materialtype.
        assertTrue(out.contains("bill: {\"billstatus\":\"A\",\"materialtype\":\"A\""), out);
    }

    @Test
    void newReturnBillGetsBillTypeAndQcOrg() {
        String out = Scenarios.run("forms/return-apply-defaults.json");
        // A new return bill gets the same four defaults in the same order, with material type A
        // and its own bill type.
        assertTrue(out.contains("value: materialtype: null -> A\nvalue: billtype: null -> im_mdc_mftreturnapplybill_BT_S\nvalue: biztype: null -> WX110\nvalue: accountorg: null -> 1000"), out);
        // Row 0 has no quality-control org, so it gets QC directly.
        assertTrue(out.contains("value: qcorg[0]: null -> QC"), out);
        // Row 1 held FAC: it is cleared first, checkback is then set to false, and only after that
        // is QC written, as three consecutive lines.
        assertTrue(out.contains("value: qcorg[1]: FAC -> null\nvalue: checkback[1]: null -> false\nvalue: qcorg[1]: null -> QC"), out);
        // feedback reasons: return type C gives group attribute A, request type E gives B
        assertTrue(out.contains("f7: backfeedreason: bos_listf7 bill=backfeedreason filters=[feedreasongroup.groupattribute = 'A']\nstep: {\"setValue\":\"reqtype\""), out);
        assertTrue(out.contains("f7: backfeedreason: bos_listf7 bill=backfeedreason filters=[feedreasongroup.groupattribute = 'B']"), out);
    }

    @Test
    void pickedWorkOrdersFillTheSelectedRowAndNewRows() {
        String out = Scenarios.run("forms/apply-bill-pick-orders.json");
        // Clicking orderno before an applying org is filled stops at a tip, and the tip must
        // follow the click step directly.
        assertTrue(out.contains("step: {\"click\":\"orderno\",\"row\":0}\ntip: 请填写申请组织。"), out);
        // Once the org is set, the order picker opens in multi-select mode, filtered by org 1001
        // and status C; the match ends before any further conditions.
        assertTrue(out.contains("form: bos_listf7 bill=pom_mftorder multi filters=[org.id = 1001 and (billstatus = 'C')"), out);
        assertTrue(out.contains("\"orderno\":\"MO-1\",\"orderid\":800,\"orderentryid\":8001,\"orderentryseq\":\"1\",\"srcbillnumber\":\"ST-1\""), out);
        // A second picked order entry, 8002, fills a new row, and ST-2 with id 901 serves as both
        // its source bill and its main bill.
        assertTrue(out.contains("\"orderentryid\":8002,\"orderentryseq\":\"2\",\"srcbillnumber\":\"ST-2\",\"mainbillnumber\":\"ST-2\",\"mainbillid\":901"), out);
    }

    @Test
    void replacementMaterialComesFromThePickerThatWasOpened() {
        String out = Scenarios.run("forms/apply-bill-replace-material.json");
        // Without an order on the row, the replacement picker does not open and only this tip
        // appears.
        assertTrue(out.contains("tip: 请选择2orderno。"), out);
        // The stock picker is limited to stock entry 900, and its answer comes back under the
        // callback materialreplace.
        assertTrue(out.contains("form: bos_listf7 bill=im_mdc_mftstockf7 filters=[entryid = 900] callback=materialreplace"), out);
        // im_mdc_mftomreqapplybill opens the production picker, so the answer is read from it too
        assertTrue(out.contains("value: materialreplace[0]: null -> M302\nvalue: materialrep[0]: null -> #302\nvalue: stockentryid[0]: null -> 9501"
                + "\nvalue: stockentryseq[0]: null -> 2\nvalue: stockbillno[0]: null -> ST-1"), out);
    }

    @Test
    void lookupsAreFilteredByOrgWarehouseOrderAndProject() {
        String out = Scenarios.run("forms/apply-bill-lookups.json");
        // Each lookup must be filtered to an exact id list, so any change in which ids are allowed
        // changes these strings.
        assertTrue(out.contains("f7: warehouse[0]: bos_listf7 bill=bd_warehouse filters=[id in [61]]"), out);
        assertTrue(out.contains("f7: location[0]: bos_listf7 bill=location filters=[id in [71, 72]]"), out);
        assertTrue(out.contains("f7: manftechentryid[0]: bos_listf7 bill=manftechentryid filters=[entrymftentryseq = 8001 and (oprinvalid = false)]"), out);
        assertTrue(out.contains("f7: wbs[0]: bos_listf7 bill=wbs filters=[id in [51, 52]]"), out);
        // With no out-inventory org entered, a tip appears and the outwarehouseid lookup is
        // cancelled right after it.
        assertTrue(out.contains("tip: 请录入“调出库存组织”。\nf7: outwarehouseid[0]: cancelled"), out);
        // feedback reasons: request type A gives group attribute B, D gives A
        assertTrue(out.contains("f7: backfeedreason: bos_listf7 bill=backfeedreason filters=[feedreasongroup.groupattribute = 'B']\nstep: {\"setValue\":\"reqtype\""), out);
        assertTrue(out.contains("f7: backfeedreason: bos_listf7 bill=backfeedreason filters=[feedreasongroup.groupattribute = 'A']"), out);
    }

    @Test
    void rowEditsSetSupplierLocationQuantitiesAndOrgChangeAsks() {
        String out = Scenarios.run("forms/apply-bill-field-edits.json");
        assertTrue(out.contains("value: supplierid[0]: FAC -> CO"), out);
        // Picking warehouse WH-1 clears the location #71 and then enables location on row 0.
        assertTrue(out.contains("value: warehouse[0]: null -> WH-1\nvalue: location[0]: #71 -> null\nenable: true row 0: location"), out);
        assertTrue(out.contains("value: auditbaseqty[0]: null -> 24\nvalue: baseqty[0]: null -> 12\nvalue: unpickqty[0]: null -> 2\nvalue: unpickbaseqty[0]: null -> 24"), out);
        // Changing the inventory org asks for confirmation first; answering No puts FAC back in
        // place of FAC2.
        assertTrue(out.contains("confirm: 切换库存组织将清除物料明细信息，是否切换？ [OKCancel callback=headinvorgchange]\n"
                + "step: {\"confirm\":\"headinvorgchange\",\"result\":\"No\"}\nvalue: invorg: FAC2 -> FAC"), out);
        // Answering Yes deletes every entry row.
        assertTrue(out.contains("\"result\":\"Yes\"}\nrow: billentry: all rows deleted"), out);
        // No exception may appear anywhere in this trace.
        assertFalse(out.contains("exception"), out);
    }

    @Test
    void rowCloseNeedsSelectedRowsAndStatusLocksTheForm() {
        String out = Scenarios.run("forms/apply-bill-row-close.json");
        // Closing rows with none selected shows a tip and cancels the operation.
        assertTrue(out.contains("tip: 请选择至少一行分录。\nformOperate: entryclose cancelled"), out);
        // The selected row ids are sent as one string with each id followed by @, so rows 101 and
        // 103 give 101@103@.
        assertTrue(out.contains("formOperate: entryclose option={entryids=101@103@}"), out);
        // A successful close is followed directly by a refresh.
        assertTrue(out.contains("operate: entryclose im_mdc_mftreqapplybill: success=true ok=[7001]\nformOperate: refresh"), out);
        assertTrue(out.contains("formOperate: unaudit option={layoutname=im_mdc_mftreqapplybill}"), out);
        assertTrue(out.contains("value: isadd[3]: null -> 1"), out);
        // The status lock disables the entry grid, unit, audit quantity and business time in one
        // step.
        assertTrue(out.contains("enable: false: billentry,unit,auditqty,biztime"), out);
        // After the close, rows 101 and 103 have status D, while row 102, which was not selected,
        // stays C.
        assertTrue(out.contains("\"billentry\":[{\"id\":101,\"rowstatus\":\"D\",\"seq\":1},{\"id\":102,\"rowstatus\":\"C\",\"seq\":2},{\"id\":103,\"rowstatus\":\"D\""), out);
    }

    @Test
    void baseQuantityOverflowNamesTheBaseQuantity() {
        String out = Scenarios.run("forms/apply-bill-qty-overflow.json");
        // The range error must name baseqty and carry its value.
        assertTrue(out.contains("exception: kd.bos.exception.KDBizException: “baseqty”的值“108000000000000”超出允许的范围"), out);
    }
}
