/*
 * Checks linked-query lists that split bill ids between the standard and property production
 * domains, and the process-outsourcing form's title, process fields and component lookups. Each
 * test runs one scenario and matches substrings of its trace, and expectations joined with \n fix
 * the order of consecutive events.
 */
package kd.scmc.im.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Scenarios;

/** Production pick/return/feed bills: linked-query lists and the process-outsourcing form plug-ins (forms-bills.md rows 12, 14, 15). */
class MftReqBillFormsTest {

    @Test
    void linkedQuerySplitsStandardAndPropertyDomain() {
        // Ids 5002 and 5003 open a property-domain form directly before the standard list, which
        // then receives only 5001 with domain set A and E.
        String out = Scenarios.run("forms/multi-domain-list.json");
        assertTrue(out.contains("form: bos_list bill=im_mdc_propproorder linkPks=[5002, 5003] show=MainNewTabPage\n"
                + "list: bos_list bill=im_mdc_mftproorder linkPks=[5001] params={domainSet=[\"A\",\"E\"], checkMMCData=true}"), out);
        // The property list receives only domain E.
        assertTrue(out.contains("list: bos_list bill=im_mdc_propproorder linkPks=[5002, 5003] params={domainSet=[\"E\"], checkMMCData=true}"), out);
        // The trace ends with 5001 and 5002 listed together under the standard entity.
        assertTrue(out.endsWith("list: bos_list bill=im_mdc_mftproorder linkPks=[5001, 5002]"), out);
    }

    @Test
    void processOutsourcingTitleAndProcessFields() {
        String out = Scenarios.run("forms/proc-out-title.json");
        // The form shows the process-outsourcing title.
        assertTrue(out.contains("title: 工序委外领料单"), out);
        assertTrue(out.contains("f7: manftechentryid[0]: bos_listf7 bill=manftechentryid filters=[entrymftentryseq = 8001 and (oprinvalid = false)]"), out);
        // Row 2 has no order, so its process lookup is cancelled.
        assertTrue(out.contains("tip: 第2行分录，请先录入工单信息。\nf7: manftechentryid[1]: cancelled"), out);
        // Choosing a process fills six fields on row 0, in this order.
        assertTrue(out.contains("value: processseq[0]: null -> 10\nvalue: oprno[0]: null -> 0010\nvalue: workprocedureid[0]: null -> OP-CUT"
                + "\nvalue: operationdesc[0]: null -> cut\nvalue: oprworkcenter[0]: null -> WC-1\nvalue: machiningtype[0]: null -> A"), out);
        assertTrue(out.contains("value: oprno[0]: 0010 -> null"), out);
        // The trace ends with the process fields hidden and then locked on row 0.
        assertTrue(out.endsWith("visible: false: manftechtype,manftechentryid\nenable: false row 0: manftechtype,manftechentryid"), out);
    }

    @Test
    void componentReplacementMaterialAndOutTypes() {
        String out = Scenarios.run("forms/proc-out-components.json");
        // The replacement picker is refused until manubill is chosen.
        assertTrue(out.contains("tip: 请选择“manubill”。"), out);
        assertTrue(out.contains("form: bos_listf7 bill=im_mdc_mftstockf7 filters=[entryid = 900] callback=materialreplace"), out);
        assertTrue(out.contains("value: materialreplace[0]:  -> M302\nvalue: materialrep[0]: null -> #302\nvalue: stockentryid[0]: null -> 9501"
                + "\nvalue: stockentryseq[0]: null -> 2\nvalue: stockbillno[0]: null -> ST-1"), out);
        // The out owner type and out keeper type are filled as a pair.
        assertTrue(out.contains("value: outownertype[0]: null -> bd_supplier\nvalue: outkeepertype[0]: null -> bos_org"), out);
        // Switching the row to a different order clears the replacement material and its display
        // value.
        assertTrue(out.contains("value: manubill[0]: MO-1 -> MO-2\nvalue: materialreplace[0]: M302 -> null\nvalue: materialrep[0]: #302 -> null"), out);
    }
}
