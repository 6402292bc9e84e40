/*
 * Checks the outsourcing completion inbound form through four scenarios: defaults and cascades on
 * a new bill, price, tax and discount guards, lookup filters, and backflush and charge-against
 * handling. Each assertion looks for a single trace line, so most expectations here do not fix the
 * order of events.
 */
package kd.scmc.im.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Scenarios;

/** Outsourcing completion in-bill form (forms-bills rows 20-23). */
class OmCmplInBillFormTest {

    @Test
    void newBillDefaultsAndCascades() {
        String out = Scenarios.run("forms/omcmpl-new.json");
        assertTrue(out.contains("value: exratetable: null -> ER"), out);
        assertTrue(out.contains("value: entrysettleorg[0]: null -> ORG1"), out);
        // Setting the rate table moves the exchange rate from 1 to 7.1.
        assertTrue(out.contains("value: exchangerate: 1 -> 7.1"), out);
        assertTrue(out.contains("value: curamountandtax[0]: null -> 355"), out);
        assertTrue(out.contains("value: owner[0]: null -> ORG1"), out);
        assertTrue(out.contains("value: entryaccountorg[0]: null -> ORG1"), out);
        assertTrue(out.contains("value: invstatus[0]: null -> 113"), out);
        assertTrue(out.contains("value: invoicesupplier[0]: null -> SUP2"), out);
        assertTrue(out.contains("value: providersupplier[0]: null -> SUP1"), out);
        // the supplier's settlement currency has no rate in the table
        assertTrue(out.contains("value: exratetable: ER -> null"), out);
        // The tip names both currencies and reports that price and amounts were left unchanged.
        assertTrue(out.contains("tip: 汇率表中未查询到“CNY”和“EUR”间的有效汇率，“单价”和“金额信息”未更新。"), out);
    }

    @Test
    void priceTaxAndDiscountGuards() {
        String out = Scenarios.run("forms/omcmpl-prices.json");
        // A discount rate of 120 is reset to 0, and an error tip says it may not exceed 100
        // percent.
        assertTrue(out.contains("value: discountrate[0]: 120 -> 0"), out);
        assertTrue(out.contains("errorTip: 折扣方式为“折扣率”时，单位折扣（率）应小于等于100%。"), out);
        // 10.17 is 11.3 less ten percent.
        assertTrue(out.contains("value: actualtaxprice[0]: 11.3 -> 10.17"), out);
        // The total scales the same way: 113 / 11.3 = 101.7 / 10.17 = 10.
        assertTrue(out.contains("value: amountandtax[0]: 113 -> 101.7"), out);
        // A tax of 200 exceeds the total and becomes 11.7, the tax share of 101.7 at 13 percent
        // (101.7 / 1.13 = 90).
        assertTrue(out.contains("value: taxamount[0]: 200 -> 11.7"), out);
        assertTrue(out.contains("tip: 税额应需满足条件：0≤税额≤价税合计。"), out);
        // Price and tax drops to 0.
        assertTrue(out.contains("value: priceandtax[0]: 11.3 -> 0"), out);
        assertTrue(out.contains("value: taxrateid[0]: V13 -> null"), out);
        // The discount type changes from A to the literal text NULL.
        assertTrue(out.contains("value: discounttype[0]: A -> NULL"), out);
    }

    @Test
    void lookupFilters() {
        String out = Scenarios.run("forms/omcmpl-f7.json");
        // The header supplier lookup shows only suppliers whose enablevmi is '1'.
        assertTrue(out.contains("f7: supplier: bos_listf7 bill=bd_supplier filters=[enablevmi = '1']"), out);
        assertTrue(out.contains("tip: 请先选择供应商。"), out);
        // Without a supplier, the provider supplier lookup is cancelled.
        assertTrue(out.contains("f7: providersupplier[0]: cancelled"), out);
        assertTrue(out.contains("filters=[supplierid = 402 and (invalid = false)]"), out);
        // Only the start of the tax-rate filter is matched, since the filter goes on with a value.
        assertTrue(out.contains("f7: taxrateid[0]: bos_listf7 bill=taxrateid filters=[activedate <= "), out);
        // The process filter uses the order's bill number and entry sequence as string values.
        assertTrue(out.contains("filters=[entrymftentryseq.headbillno = 'OM-1' and (entrymftentryseq.entryseq = '2') and (oprinvalid = false)]"), out);
        assertTrue(out.contains("tip: 第2行分录，请先录入工单信息。"), out);
        // The account org lookup uses a custom filter, not a plain one.
        assertTrue(out.contains("f7: entryaccountorg[0]: bos_listf7 bill=entryaccountorg custom=[id in [1001]]"), out);
        assertTrue(out.contains("f7: bizoperatorgroup: bos_listf7 bill=bizoperatorgroup filters=[id = 0]"), out);
        assertTrue(out.contains("f7: wbs[0]: bos_listf7 bill=wbs filters=[id in [71]]"), out);
    }

    @Test
    void backflushChargeAgainstAndBackflushedRows() {
        String out = Scenarios.run("forms/omcmpl-backflush.json");
        // Row 0 has material, quality status, unit and quantity locked.
        assertTrue(out.contains("enable: false row 0: material,qualitystatus,unit,qty,"), out);
        // Row 1 does not get that lock.
        assertTrue(!out.contains("enable: false row 1: material,"), out);
        // Backflush opens in edit mode with bill OC-4 and org 1002.
        assertTrue(out.contains("form: im_mdc_ombackflushform status=EDIT show=MainNewTabPage params={bfBillnosList=[OC-4], productionOrg=1002, billType=im_mdc_omcmplinbill}"), out);
        assertTrue(out.contains("tip: 第1行分录已经倒冲，倒冲领料单编号“OO-1”不允许删除。"), out);
        assertTrue(out.contains("row: billentry: delete cancelled"), out);
        // Charge against passes its source id as an option.
        assertTrue(out.contains("formOperate: chargeagainst option={fromid=im_mdc_omcmplinbil_opm}"), out);
        assertTrue(out.contains("\"wipqty\":-10,\"useqty\":60"), out);
    }
}
