/*
 * Runs the business-event scenarios and checks their text output. The first computes pick status
 * and pick pairs on order rows and emits one close-order event. The second pushes and audits a
 * delivery notice after an in-bill audit. The notice checks read only the output from the
 * sm_delivernotice dump onwards, so values printed earlier cannot satisfy them.
 */
package kd.scmc.im.services;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Scenarios;

/** The business-event plug-ins: order pick attributes ("auditCalMaterial") and delivery notices after in-bill audit. */
class BusinessEventsTest {

    @Test
    void pickAttributesOfOrdersAndCloseOrderEvents() {
        String out = Scenarios.run("services/event-cal-material.json");
        // Order row 80011 gets pickstatus B and pickingpairs 40, the same 40 that the simulate
        // service returns for 80011 in MdcCheckMftorderServiceTest.
        assertTrue(out.contains("\"id\":80011,\"pid\":\"0\",\"producttype\":\"C\",\"qty\":100,\"baseqty\":100,\"unit\":{\"id\":11},\"pickstatus\":\"B\",\"pickingpairs\":40}"), out);
        // MO-2's transaction type computes neither volume nor auto-close: it is left as it was
        assertTrue(out.contains("\"id\":80021,\"pid\":\"0\",\"producttype\":\"C\",\"qty\":100,\"baseqty\":100,\"unit\":{\"id\":11},\"pickstatus\":\"A\"}"), out);
        // One closeMftOrder event lists both 80011 and 80021, even though 80021's pick attributes
        // are not recomputed.
        assertTrue(out.contains("event: closeMftOrder {\"modetype\":\"1\",\"isautoflag\":\"0\",\"pageId\":\"\",\"appId\":\"im\",\"iscloseorder\":\"1\",\"orderentryids\":[\"80011\",\"80021\"]}"), out);
    }

    @Test
    void deliveryNoticeFromAnInBillOfASalesOrder() {
        String out = Scenarios.run("services/event-deliver-notice.json");
        // IN-2 traces to no sales order: nothing is pushed for it
        assertTrue(Pattern.compile("event: im_mdc_mftmanuinbill.audit null\nevent: AutoGenDeliverNoticeEvent -> \\d+\nfire: im_mdc_mftmanuinbill.audit -> \\[\\d+]\nstep:").matcher(out).find(), out);
        assertTrue(out.contains("operate: audit sm_delivernotice: success=true"), out);
        // If the notice dump were missing, indexOf would give -1 and substring would throw, so the
        // test would stop with an exception and not an assertion message.
        String notice = out.substring(out.indexOf("== sm_delivernotice"));
        assertTrue(notice.contains("\"billstatus\":\"C\""), out);
        // The quantities are matched as one fragment: qty 2.5 against baseqty 5, delivery limits 3
        // and 2, and base limits 6 and 4.
        assertTrue(notice.contains("\"qty\":2.5,\"baseqty\":5,\"auxqty\":0,\"deliverqtyup\":3,\"deliverqtydown\":2,\"deliverbaseqtyup\":6,\"deliverbaseqtydown\":4"), out);
        // The notice row keeps its source bill 3001 and row 30011, and its header link points at
        // in-bill 9001.
        assertTrue(notice.contains("\"srcbillid\":3001,\"srcbillentryid\":30011"), out);
        assertTrue(notice.contains("\"billhead_lk_sbillid\":9001,\"billhead_lk_sid\":9001"), out);
        assertTrue(notice.contains("\"amount\":7.5"), out);
    }
}
