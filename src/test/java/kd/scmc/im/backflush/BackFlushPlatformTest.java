/*
 * Drives the backflush platform form and its progress popup through recorded scenarios, and checks
 * the transcript for tips, value changes, opened forms and grid data. OUT caches the text by
 * scenario name, so each scenario runs once per class and tests that share it read the same output
 * whatever order they run in. The assertions match exact Chinese tips and JSON key order.
 */
package kd.scmc.im.backflush;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Scenarios;

/** The backflush platform form (MftBackFlushEdit) and its progress popup (BackFlushProgressEdit), through the runner. */
class BackFlushPlatformTest {
    /**
     * computeIfAbsent records no entry when the run throws, so a failed scenario is not cached.
     */
    private static final Map<String, String> OUT = new ConcurrentHashMap<>();

    static String run(String scenario) {
        return OUT.computeIfAbsent(scenario, s -> Scenarios.run("backflush/" + s + ".json"));
    }

    /** bfquery: the in-bill's components become rows (due qty = in qty x demand / order qty), sorted by bill; closed orders stay out; more rows than querymax are refused. */
    @Test
    void bfqueryFillsBackflushableRows() {
        String form = run("platform-form");
        // The missing production org is reported as a tip.
        assertTrue(form.contains("tip: 请录入生产组织。"), form);
        // MI-000 gives 2 due and MI-001 gives 10, listed in bill order, both on entry 8101.
        assertTrue(form.contains("bill: {\"billentry\":[{\"orderno\":\"MO-001\",\"sourcebillno\":\"MI-000\",\"stockentryid\":8101,"
                + "\"materielmasterid\":\"C-01\",\"canbfqty\":\"2\""), form);
        assertTrue(form.contains("{\"orderno\":\"MO-001\",\"sourcebillno\":\"MI-001\",\"stockentryid\":8101,\"materielmasterid\":\"C-01\","
                + "\"canbfqty\":\"10\",\"unbfqty\":\"10\",\"nowbfqty\":\"10\",\"bfflag\":\"A\",\"unit2nd\":\"BOX\",\"qtyunit2nd\":\"1\"}"), form);
        // the outsourced form tags its process reports B: their components (backflush time B) become rows too
        String omReport = run("om-report-query");
        // The component of process report PR-001 becomes a row.
        assertTrue(omReport.contains("bill: {\"billentry\":[{\"sourcebillno\":\"PR-001\",\"materielmasterid\":\"C-01\",\"canbfqty\":\"10\""), omReport);
        String page = run("generate-page");
        assertTrue(page.contains("{\"orderno\":\"MO-001\",\"sourcebillno\":\"MI-001\",\"materielmasterid\":\"C-02\",\"canbfqty\":\"5\","
                + "\"actissuebfqty\":\"5\",\"nowbfqty\":\"0\",\"bfflag\":\"C\"}"), page);
        // The closed order MO-002 is left out of the page.
        assertFalse(page.contains("\"orderno\":\"MO-002\""), page);
        String opened = run("close-reopen"); // opened from an in-bill: its number, the org and "closed orders too" are set and queried
        // Opening from an in-bill sets the bill number, the org and closeorder, so MO-002 appears.
        assertTrue(opened.contains("value: sourcebillnomain:  -> MI-001\nvalue: org: #0 -> ORG1\nvalue: closeorder: null -> true"), opened);
        assertTrue(opened.contains("{\"orderno\":\"MO-002\",\"sourcebillno\":\"MI-001\",\"materielmasterid\":\"C-01\",\"canbfqty\":\"4\""), opened);
        // The platform-form transcript ends with the querymax refusal, hence endsWith.
        assertTrue(form.endsWith("exception: kd.bos.exception.KDBizException: 查询数据过多，请缩小查询范围。"), form);
    }

    /** generate: checks the selection, marks the lines and opens the progress popup; refuses an empty selection and a closed row. */
    @Test
    void generateChecksSelectionAndOpensProgress() {
        String page = run("generate-page");
        // The popup opens floating with callback progressbarap, and generate is disabled while it
        // runs.
        assertTrue(page.contains("form: im_mdc_backflushpro show=Floating callback=progressbarap params={opKey=generate}"), page);
        assertTrue(page.contains("enable: false: generate"), page);
        String form = run("platform-form");
        // An empty selection cancels the operation with a tip.
        assertTrue(form.contains("tip: 请选择要执行的数据。\nformOperate: generate cancelled"), form);
        String close = run("close-reopen");
        // Closed rows 1 and 3 are refused one by one.
        assertTrue(close.contains("tip: 倒冲明细第“1”行，倒冲标识为已关闭不允许倒冲领料操作。\nformOperate: generate cancelled"), close);
        assertTrue(close.contains("tip: 倒冲明细第“3”行，倒冲标识为已关闭不允许倒冲领料操作。\nformOperate: generate cancelled"), close);
    }

    /** The progress popup starts the worker, asks before a close that would stop it, closes at 100 % and hands the log to the platform, which shows it and queries again. */
    @Test
    void progressPopupRunsWorkerAndShowsLog() {
        String batch = run("generate-batch");
        // Closing during a run asks for confirmation, and answering no cancels the close.
        assertTrue(batch.contains("confirm: 退出将终止当前任务，是否继续？ [YesNo callback=checkContinue]\nclose: im_mdc_backflushpro cancelled"), batch);
        String page = run("generate-page");
        // Progress reaches 2/2 and 100 % before the popup closes.
        assertTrue(page.contains("label: lblprogress: 处理进度：2/2。\nprogress: progressbarap: 100%  完成"), page);
        // The log list opens after the close, followed by a new query.
        assertTrue(page.contains("close: im_mdc_backflushpro\nform: bos_list bill=im_mdc_backflushlog"), page);
        assertTrue(page.contains("showdata=1}\nformOperate: bfquery"), page);
        // generate is enabled again once the run is over.
        assertTrue(page.contains("enable: true: generate"), page);
    }

    /** viewproorder: the pick bill made for the selected line opens; once it is undone there is none to open. */
    @Test
    void viewproorderOpensPickBill() {
        String page = run("generate-page");
        // The pick bill 9001 opens in view mode; once it is undone, a tip says there is none.
        assertTrue(page.contains("formOperate: viewproorder\noperate: viewproorder im_mdc_backflushform: success=true"), page);
        assertTrue(page.contains("form: im_mdc_mftproorder pk=9001 status=VIEW"), page);
        assertTrue(page.contains("\ntip: 没有倒冲领/退料单。\n== im_mdc_mftproorder"), page);
    }

    /** bfclose / bfunclose refresh the grid: the open row closes (closer shown) and reopens; the done row is refused both times; nothing selected is refused. */
    @Test
    void closeAndReopenRefreshGrid() {
        String close = run("close-reopen");
        // bfclose runs on the selected rows 0 and 1.
        assertTrue(close.contains("formOperate: bfclose option={selectedRow=0,1}"), close);
        // The closed row shows flag CLOSED and its closer; reopening sets flag A and clears the
        // closer.
        assertTrue(close.contains("bill: {\"billentry\":[{\"materielmasterid\":\"C-01\",\"actissuebfqty\":\"0\",\"nowbfqty\":\"10\","
                + "\"bfflag\":\"CLOSED\",\"closer\":\"U100\"}"), close);
        assertTrue(close.contains("bill: {\"billentry\":[{\"materielmasterid\":\"C-01\",\"bfflag\":\"A\",\"closer\":null}"), close);
        // Running with nothing selected is refused.
        assertTrue(close.contains("tip: 请选择要执行的数据。\nformOperate: bfclose cancelled"), close);
    }

    /** Header helpers: the bill-number picker is filtered and fills the field, F7 filters, the order opens from its number; the WBS picker offers the project's WBS (a failing WBS service is shown), and project and WBS follow each other. */
    @Test
    void headerHelpersPickAndNavigate() {
        String form = run("platform-form");
        // The picker lists audited in-bills of pom_mftorder for org 1, and picking two bills joins
        // their numbers with ';'.
        assertTrue(form.contains("form: bos_listf7 bill=im_mdc_mftmanuinbill multi filters=[billstatus = 'C' and (billtype.billformid = "
                + "'im_mdc_mftmanuinbill') and (billentry.mainbillentity = 'pom_mftorder') and (productionorg = 1)] callback=sourcebill"), form);
        assertTrue(form.contains("value: sourcebillnomain:  -> MI-000;MI-001"), form);
        // Track numbers are limited to status 0 and enabled.
        assertTrue(form.contains("f7: tracknumber: bos_listf7 bill=tracknumber filters=[trackstatus = '0' and (enable = '1')]"), form);
        assertTrue(form.contains("form: pom_mftorder pk=7000 status=VIEW"), form);
        // The WBS list is limited to id 71 for the project.
        assertTrue(form.contains("f7: wbs: bos_listf7 bill=wbs filters=[id in [71]]"), form);
        // also after a quantity edit on a row without a second unit
        assertTrue(form.contains("value: wbs: null -> W-2\nvalue: projectmain: PJ-1 -> PJ-2"), form);
        // An unknown project clears the WBS.
        assertTrue(form.contains("value: projectmain: PJ-2 -> PJ-X\nvalue: wbs: W-2 -> null"), form);
        // A failing WBS service shows an error tip, and the list is offered with no ids.
        assertTrue(form.contains("errorTip: project PJ-X not found\nf7: wbs: bos_listf7 bill=bd_wbs filters=[id in []]"), form);
    }

    /** Row edits: the backflush quantity converts to the second unit; the shelf-life confirm applies the dates. */
    @Test
    void rowEditsConvertQuantityAndApplyDates() {
        String form = run("platform-form");
        // A backflush quantity of 12 gives 1.2 in the second unit, a ratio of 10 to 1.
        assertTrue(form.contains("value: nowbfqty[2]: 10 -> 12\nvalue: qtyunit2nd[2]: 1 -> 1.2"), form);
        // Confirming the shelf life fills both the expiry and the production date.
        assertTrue(form.contains("value: expirydate[0]: null -> 2025-06-01\nvalue: producedate[0]: null -> 2024-06-01"), form);
    }
}
