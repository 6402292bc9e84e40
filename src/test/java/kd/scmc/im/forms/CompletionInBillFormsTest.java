/*
 * Runs scenarios for the production completion inbound bill and checks its trace: process lookups,
 * new-bill defaults and lookup filters, order and work-center picks, field edits and row
 * operations. Each test calls Scenarios.run once and matches substrings of the result.
 * Expectations joined with \n fix the order of consecutive events, and endsWith fixes the final
 * event.
 */
package kd.scmc.im.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Scenarios;

/** Production completion inbound bill (forms-bills.md rows 13, 16-19). */
class CompletionInBillFormsTest {

    @Test
    void processLookupFollowsTheOrderEntryAndDomain() {
        String out = Scenarios.run("forms/completion-in-process.json");
        // The bill entity is recorded before the process lookups run.
        assertTrue(out.contains("value: billentity: null -> im_mdc_mftmanuinbill"), out);
        assertTrue(out.contains("f7: manftechentryid[0]: bos_listf7 bill=manftechentryid filters=[entrymftentryseq = 8001 and (oprinvalid = false)]"), out);
        // Row 2 has no order entry, so its process lookup is cancelled with a tip naming that row.
        assertTrue(out.contains("tip: 第2行分录，请先录入工单信息。\nf7: manftechentryid[1]: cancelled"), out);
        assertTrue(out.contains("value: manftechtype[2]: null -> im_mdc_manftech_f7"), out);
        // Editing process information is refused for outsourcing business.
        assertTrue(out.contains("tip: 抱歉，工序信息编辑暂不支持委外业务。"), out);
    }

    @Test
    void newBillDefaultsAndLookupFilters() {
        String out = Scenarios.run("forms/completion-in-defaults.json");
        assertTrue(out.contains("value: productionorg: null -> FAC\nvalue: shipper: null -> CO"), out);
        assertTrue(out.contains("value: entrysettleorg[0]: null -> 1000"), out);
        // Each new row gets quality status A, zero receival and received quantities, and isadd
        // true, in this order.
        assertTrue(out.contains("value: qualitystatus[0]: null -> A\nvalue: receivalqty[0]: null -> 0\nvalue: receivedqty[0]: null -> 0\nvalue: isadd[0]: null -> true"), out);
        assertTrue(out.contains("f7: productionorg: bos_listf7 bill=bos_org filters=[id in [1001, 1005]]"), out);
        assertTrue(out.contains("f7: material[0]: bos_listf7 bill=material filters=[masterid in [301]]"), out);
        assertTrue(out.contains("f7: producedept[0]: bos_listf7 bill=producedept filters=[id in [1006]] params={isIncludeAllSub=true}"), out);
        assertTrue(out.contains("f7: shipper: bos_listf7 bill=bos_org filters=[id in [1000]]"), out);
        // With no inbound org entered, the production org lookup is cancelled right after the tip.
        assertTrue(out.contains("tip: 请录入“入库组织”。\nf7: productionorg: cancelled"), out);
    }

    @Test
    void pickedOrderAndWorkCenterFillTheRows() {
        String out = Scenarios.run("forms/completion-in-pick.json");
        // Picking an order while no inventory transaction is filled stops at a tip.
        assertTrue(out.contains("tip: 请填写库存事务。"), out);
        // All filter conditions of the order picker are matched as one list, including org 1001,
        // status C and the bounds on the tree entry status, with manubill as the callback.
        assertTrue(out.contains("form: bos_listf7 bill=pom_mftorder filters=[org.id = 1001; billstatus = 'C'; treeentryentity.producttype = 'C'; "
                + "treeentryentity.bizstatus not in [B, C, D]; treeentryentity.planstatus = 'C'; treeentryentity.taskstatus in [B, C, D]] callback=manubill"), out);
        // The picked order fills row 0's material attribute, second unit, department and
        // warehouse, in this order.
        assertTrue(out.contains("value: materialattr[0]: null -> 10040\nvalue: unit2nd[0]: null -> BOX\nvalue: producedept[0]: FAC -> #1006\nvalue: warehouse[0]: #60 -> WH-1"), out);
        assertTrue(out.contains("value: manubill[0]:  -> MO-1\nvalue: manubillid[0]: null -> 800\nvalue: manuentryid[0]: 0 -> 8001"), out);
        // the work center goes to every row of the same order entry
        assertTrue(out.contains("value: workcenter[0]: null -> Line 1\nvalue: workcenterid[0]: null -> 71\nvalue: workcenter[1]: null -> Line 1\nvalue: workcenterid[1]: null -> 71"), out);
    }

    @Test
    void fieldEditsMapStatusConvertQtyAndStillWorkAfterAnUnknownWorkCenter() {
        String out = Scenarios.run("forms/completion-in-edits.json");
        // Quality status B moves the inventory status from 110 to 115.
        assertTrue(out.contains("value: qualitystatus[0]: null -> B\nvalue: invstatus[0]: 110 -> 115"), out);
        // The converted base quantity 36 is also copied into the receival quantity.
        assertTrue(out.contains("value: baseqty[0]: null -> 36\nvalue: receivalqty[0]: null -> 36"), out);
        assertTrue(out.contains("value: materialmasterid[1]: null -> 302"), out);
        // a work center that is not found must not leave the form deaf to later edits
        assertTrue(out.contains("value: qualitystatus[1]: null -> C\nvalue: invstatus[1]: null -> 111"), out);
        // Changing the production org deletes every row directly afterwards.
        assertTrue(out.contains("value: productionorg: FAC -> FAC2\nrow: billentry: all rows deleted"), out);
    }

    @Test
    void rowOperationsGuardsCascadeAndBackflush() {
        String out = Scenarios.run("forms/completion-in-row-ops.json");
        // Backflush opens a new tab with the bill number, the org and the bill type as parameters.
        assertTrue(out.contains("form: im_mdc_backflushform status=ADDNEW show=MainNewTabPage params={bfBillnosList=[IN-1], productionOrg=1001, billType=im_mdc_mftmanuinbill}"), out);
        assertTrue(out.contains("tip: 关联单据生成的“完工入库单”不允许复制。\nformOperate: copy cancelled"), out);
        // Deleting with no row selected is cancelled with a tip.
        assertTrue(out.contains("tip: 请选中需要删除的分录。\nformOperate: deleterow cancelled"), out);
        // A row that has been backflushed, with pick bill BF-1, cannot be deleted.
        assertTrue(out.contains("tip: 第1行分录已经倒冲，倒冲领料单编号“BF-1”不允许删除。"), out);
        // Rows are deleted one at a time, later index first (2, then 1), which keeps the earlier
        // index unchanged.
        assertTrue(out.contains("formOperate: deleterow\nrow: billentry: deleted rows [2]\nrow: billentry: deleted rows [1]"), out);
        // an unlinked row of type C goes with the rows of its order entry, and the row after it stays
        assertTrue(out.contains("bill: {\"billentry\":[{\"manuentryid\":8001},{\"manuentryid\":8003},{\"manuentryid\":8005}]}"), out);
        // rows from a source bill keep the production organization locked, also when a manual row is current
        assertTrue(out.contains("formOperate: addproduct\nrow: billentry: added row 2"), out);
        // The trace must end with the production org disabled.
        assertTrue(out.endsWith("enable: false: productionorg"), out);
    }
}
