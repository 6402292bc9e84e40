/*
 * Checks the backflush-related forms: the guard on opening the log, the difference-share bill with
 * its list and parameter dialog, the downstream viewer, and WBS handling on the pick bill. Each
 * test runs one scenario through Scenarios.run and matches pieces of the returned trace.
 * Expectations joined with \n fix the order of consecutive events, and endsWith requires an event
 * to be the last one. Several tests check both the refusal tip and the form that opens once its
 * precondition holds.
 */
package kd.scmc.im.forms;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Scenarios;

/** Backflush log guards, difference-share list/dialog/bill views, downstream viewer, pick bill WBS (forms-backflush rows 8, 11-17). */
class BackflushFormsTest {

    @Test
    void backflushLogOpensOnlyFromThePlatform() {
        String out = Scenarios.run("forms/backflushlog-open.json");
        // Opening the log form or a plain list directly is cancelled with the back-end page
        // message.
        assertTrue(out.contains("open: im_mdc_backflushlog cancelled: 后端页面不显示。"), out);
        assertTrue(out.contains("open: bos_list cancelled: 后端页面不显示。"), out);
        // The list opened with showdata=1 is the path that goes through.
        assertTrue(out.contains("list: bos_list bill=im_mdc_backflushlog params={showdata=1}"), out);
        // Splitting with limit -1 keeps trailing empty pieces, so a length of 3 means "cancelled"
        // occurs exactly twice: the two refused opens and no others.
        assertTrue(out.split("cancelled", -1).length == 3, out);
    }

    @Test
    void diffShareBillViewsLogDownstreamBillsAndOrder() {
        String out = Scenarios.run("forms/diffshare-edit-view.json");
        // Linking before any push-down allocation exists produces only a tip.
        assertTrue(out.contains("tip: 请先下推分配再联查。"), out);
        assertTrue(out.contains("form: bos_list bill=im_mdc_backdiffshare_log filters=[diffshareid = 9001] show=MainNewTabPage"), out);
        assertTrue(out.contains("form: pom_mftorder pk=8001 status=VIEW show=MainNewTabPage"), out);
        // The viewer receives both downstream id lists keyed by entity, and here the return-order
        // list is empty.
        assertTrue(out.contains("form: im_mdc_proorderview show=MainNewTabPage params={paramList={im_mdc_mftproorder=[5001], im_mdc_mftreturnorder=[]}, entityname=im_mdc_backdifshare}"), out);
        assertTrue(out.contains("tip: 没有分摊详情信息。"), out);
    }

    @Test
    void diffShareBillCountsLookupsAndSaveGuard() {
        String out = Scenarios.run("forms/diffshare-edit-checks.json");
        // Four values on row 0 change in this order: the difference and waiting quantities both
        // become 3, then the change and share flags become true.
        assertTrue(out.contains("value: difnum[0]: 0 -> 3\nvalue: waitsharenum[0]: 0 -> 3\nvalue: ischange[0]: false -> true\nvalue: difshare[0]: false -> true"), out);
        // The inventory count starts at -1 and is replaced by 7.
        assertTrue(out.contains("value: inventorynum[0]: -1 -> 7"), out);
        assertTrue(out.contains("f7: mulwarehouse: bos_listf7 bill=mulwarehouse filters=[id in [501]]"), out);
        // Row 1 has no material, so its warehouse lookup is refused with a tip.
        assertTrue(out.contains("tip: 请录入物料。\nf7: warehouse[1]: cancelled"), out);
        // Saving is cancelled when the header field indateend has been edited since the last
        // query.
        assertTrue(out.contains("tip: 基本信息中“indateend”值已经被修改，请先查询再操作。\nformOperate: save cancelled"), out);
        // The org switch asks a Yes/No question under the callback invorg.
        assertTrue(out.contains("confirm: 组织切换，将清除单据信息，是否确认切换？ [YesNo callback=invorg]"), out);
        // The org moves from ORG2 to ORG1.
        assertTrue(out.contains("value: invorg: ORG2 -> ORG1"), out);
        // chosen warehouses filter the locations; Yes to an org change clears the multi-select fields
        assertTrue(out.contains("f7: mullocation: bos_listf7 bill=mullocation filters=[id in [61]]"), out);
        // The multi-select fields are emptied one after another, and ematerialinv is enabled again
        // between them.
        assertTrue(out.contains("value: smaterialinv: [1 rows] -> [0 rows]\nenable: true: ematerialinv\nvalue: mulwarehouse: [1 rows] -> [0 rows]"), out);
        // a production org that is no accounting org and has no company still opens the inventory-org picker
        assertTrue(out.endsWith("f7: invorg: bos_listf7 bill=bos_org params={isIncludeAllSub=true}"), out);
    }

    @Test
    void diffShareListViewsDownstreamBillsLogAndParameters() {
        String out = Scenarios.run("forms/diffshare-list.json");
        // Viewing share details before they exist produces a tip.
        assertTrue(out.contains("tip: 分摊明细未生成。"), out);
        assertTrue(out.contains("form: im_mdc_proorderview show=MainNewTabPage params={paramList={im_mdc_mftproorder=[5001], im_mdc_mftreturnorder=[5002]}, entityname=im_mdc_backdifshare}"), out);
        // Viewing share details for several bills at once is refused.
        assertTrue(out.contains("tip: 不支持批量查看分摊详情，请重新选择单据。"), out);
        assertTrue(out.contains("form: bos_list bill=im_mdc_backdiffshare_log filters=[diffshareid = 9001] show=MainNewTabPage"), out);
        // The parameter dialog opens as a modal in add mode and receives the bill form id.
        assertTrue(out.contains("form: im_mdc_backdiffshare_para status=ADDNEW show=Modal params={billFormId=im_mdc_backdifshare}"), out);
    }

    @Test
    void diffShareParameterDialogSavesTheSettingAndAsksBeforeDroppingChanges() {
        String out = Scenarios.run("forms/diffshare-parameter.json");
        assertTrue(out.contains("label: labelap: 用料清单匹配维度"), out);
        assertTrue(out.contains("value: allocationway: null -> storage"), out);
        // Closing the dialog after a change asks before the change is discarded.
        assertTrue(out.contains("confirm: 检测到您有更改内容，是否不保存直接退出？"), out);
        // The saved parameter record holds the pfauxpty flag and the allocation way next to its
        // source, creator, enable and status fields.
        assertTrue(out.contains("{\"source\":\"systemparameter\",\"creator\":100,\"enable\":1,\"status\":\"A\",\"pfauxpty\":true,\"allocationway\":\"storage\""), out);
        // reopened: the stored setting is shown, and cancelling without changes closes at once
        assertTrue(out.contains("value: pfauxpty: null -> true\nvalue: allocationway: null -> storage\nstep: {\"click\":\"btncancel\"}\nclose: im_mdc_backdiffshare_para"), out);
    }

    @Test
    void assetDiffShareBillDefaults() {
        String out = Scenarios.run("forms/diffshare-prop-new.json");
        // The asset bill carries both plug-ins, with the shared edit plug-in listed first.
        assertTrue(out.contains("plugins=[MftBackDiffShareEdit, PropBackDiffShareFormPlugin]"), out);
        assertTrue(out.contains("value: billtype: null -> im_mdc_propbackdifshare_BT_S"), out);
        assertTrue(out.contains("value: productiondomain:  -> E"), out);
    }

    @Test
    void downstreamViewerOpensOneListPerIdSetAndClosesAfterTheLast() {
        String out = Scenarios.run("forms/diffshare-viewer.json");
        // Each entity gets its own list: ids 5001 and 5003 share one, and each list uses its
        // entity name as the callback.
        assertTrue(out.contains("form: bos_list bill=im_mdc_propproorder linkPks=[5001, 5003] show=NewTabPage callback=im_mdc_propproorder"), out);
        assertTrue(out.contains("form: bos_list bill=im_mdc_propmftreturnorder linkPks=[5002] show=NewTabPage callback=im_mdc_propmftreturnorder"), out);
        // Closing the last open list also closes the viewer.
        assertTrue(out.contains("step: {\"closed\":\"im_mdc_propmftreturnorder\"}\nclose: im_mdc_proorderview"), out);
        assertTrue(out.contains("form: bos_list bill=im_mdc_mftreturnorder linkPks=[5002]"), out);
        // The standard return-order list also opens for 5002, but no standard product-order list
        // is opened by id.
        assertFalse(out.contains("bill=im_mdc_mftproorder linkPks"), out);
    }

    @Test
    void pickBillWbsFollowsProjectAndServiceErrorsAreShown() {
        String out = Scenarios.run("forms/pickbill-wbs.json");
        // The WBS lookup is limited to the ids of the row's project.
        assertTrue(out.contains("f7: wbs[0]: bos_listf7 bill=wbs filters=[id in [71]]"), out);
        // Choosing W-2 moves the project to PJ-2.
        assertTrue(out.contains("value: wbs[0]: null -> W-2\nvalue: project[0]: PJ-1 -> PJ-2"), out);
        // Changing the project clears the WBS.
        assertTrue(out.contains("value: project[0]: PJ-1 -> PJ-2\nvalue: wbs[0]: W-1 -> null"), out);
        // A no-trace requirement type clears the project, the WBS and the track number, in that
        // order.
        assertTrue(out.contains("value: requiretype[0]: null -> RT-NOTRACE\nvalue: project[0]: PJ-1 -> null\nvalue: wbs[0]: W-1 -> null\nvalue: tracknumber[0]: T-1 -> null"), out);
        // A project the service cannot find is reported as an error tip carrying the service's
        // message.
        assertTrue(out.contains("errorTip: project PJ-X not found"), out);
        // The lookup for row 1 gets an empty id list, so it offers nothing.
        assertTrue(out.contains("f7: wbs[1]: bos_listf7 bill=bd_wbs filters=[id in []]"), out);
        // after submit, the fields the manufacturing-strategy configuration names are refreshed on every row
        assertTrue(out.contains("operate: submit im_mdc_mftproorder: success=true ok=[100002]\nupdate: tracknumber[0]\nupdate: tracknumber[1]"), out);
    }
}
