/*
 * Registers a fixed table of permission-item rows for inventory bill entities with the platform's
 * permission upgrade utility, as the post-SQL step of an upgrade, and reports the outcome as an
 * UpgradeResult. The single method builds the table, passes it with a StringBuilder to
 * AppendPermBySureAppEntPermItemUtil.upgrade, and turns the returned PermResult into success or
 * failure. Exceptions from that call are caught, logged with their stack trace and turned into a
 * failed result instead of propagating.
 */
package kd.scmc.im.mservice.upgrade.permission;

import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.AppendPermBySureAppEntPermItemUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

/**
 * Function: Upgrade service to update permission items
 */
public class PermissionItemUpgradeService implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(PermissionItemUpgradeService.class);
    /**
     * App identifier placed in both the first and fourth position of every row in the table below.
     */
    private static final String APP_IM = "=9Q86DR2P+Q";

    /**
     * ITEM_CLOSE and ITEM_UN_CLOSE are paired only with the two apply-bill entities;
     * ITEM_IM_GET_ACCOUNTING_COST is paired with the other nine entities.
     */
    public static final String ITEM_CLOSE = "01L1OZ8JGMB3";
    public static final String ITEM_UN_CLOSE = "01RJ+=4PYY4G";
    public static final String ITEM_IM_GET_ACCOUNTING_COST = "53WP42L=CGD9";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbkey, String sqlFileName) {
        // Each row holds seven values: app, entity, one of two fixed item ids, the same app and
        // entity again, one of the three constants, and null. For each apply bill every fixed id
        // is crossed with both close constants, giving four rows; each of the nine other entities
        // gets one row per fixed id, giving two, so the table has 4 + 4 + 18 = 26 rows.
        List<Object[]> old2NewPermMapList = Arrays.asList(
                new Object[]{APP_IM, "im_mdc_mftomreqapplybill", "804f6478000000ac", APP_IM, "im_mdc_mftomreqapplybill", ITEM_CLOSE, null},
                new Object[]{APP_IM, "im_mdc_mftomreqapplybill", "804f6478000000ac", APP_IM, "im_mdc_mftomreqapplybill", ITEM_UN_CLOSE, null},
                new Object[]{APP_IM, "im_mdc_mftomreqapplybill", "47162f66000000ac", APP_IM, "im_mdc_mftomreqapplybill", ITEM_CLOSE, null},
                new Object[]{APP_IM, "im_mdc_mftomreqapplybill", "47162f66000000ac", APP_IM, "im_mdc_mftomreqapplybill", ITEM_UN_CLOSE, null},
                new Object[]{APP_IM, "im_mdc_mftreturnapplybill", "804f6478000000ac", APP_IM, "im_mdc_mftreturnapplybill", ITEM_CLOSE, null},
                new Object[]{APP_IM, "im_mdc_mftreturnapplybill", "804f6478000000ac", APP_IM, "im_mdc_mftreturnapplybill", ITEM_UN_CLOSE, null},
                new Object[]{APP_IM, "im_mdc_mftreturnapplybill", "47162f66000000ac", APP_IM, "im_mdc_mftreturnapplybill", ITEM_CLOSE, null},
                new Object[]{APP_IM, "im_mdc_mftreturnapplybill", "47162f66000000ac", APP_IM, "im_mdc_mftreturnapplybill", ITEM_UN_CLOSE, null},
                new Object[]{APP_IM, "im_mdc_mftproorder", "804f6478000000ac", APP_IM, "im_mdc_mftproorder", ITEM_IM_GET_ACCOUNTING_COST, null},
                new Object[]{APP_IM, "im_mdc_mftproorder", "47162f66000000ac", APP_IM, "im_mdc_mftproorder", ITEM_IM_GET_ACCOUNTING_COST, null},
                new Object[]{APP_IM, "im_mdc_mftreturnorder", "804f6478000000ac", APP_IM, "im_mdc_mftreturnorder", ITEM_IM_GET_ACCOUNTING_COST, null},
                new Object[]{APP_IM, "im_mdc_mftreturnorder", "47162f66000000ac", APP_IM, "im_mdc_mftreturnorder", ITEM_IM_GET_ACCOUNTING_COST, null},
                new Object[]{APP_IM, "im_mdc_mftfeedorder", "804f6478000000ac", APP_IM, "im_mdc_mftfeedorder", ITEM_IM_GET_ACCOUNTING_COST, null},
                new Object[]{APP_IM, "im_mdc_mftfeedorder", "47162f66000000ac", APP_IM, "im_mdc_mftfeedorder", ITEM_IM_GET_ACCOUNTING_COST, null},
                new Object[]{APP_IM, "im_mdc_omoutbill", "804f6478000000ac", APP_IM, "im_mdc_omoutbill", ITEM_IM_GET_ACCOUNTING_COST, null},
                new Object[]{APP_IM, "im_mdc_omoutbill", "47162f66000000ac", APP_IM, "im_mdc_omoutbill", ITEM_IM_GET_ACCOUNTING_COST, null},
                new Object[]{APP_IM, "im_mdc_omreturnbill", "804f6478000000ac", APP_IM, "im_mdc_omreturnbill", ITEM_IM_GET_ACCOUNTING_COST, null},
                new Object[]{APP_IM, "im_mdc_omreturnbill", "47162f66000000ac", APP_IM, "im_mdc_omreturnbill", ITEM_IM_GET_ACCOUNTING_COST, null},
                new Object[]{APP_IM, "im_mdc_omfeedbill", "804f6478000000ac", APP_IM, "im_mdc_omfeedbill", ITEM_IM_GET_ACCOUNTING_COST, null},
                new Object[]{APP_IM, "im_mdc_omfeedbill", "47162f66000000ac", APP_IM, "im_mdc_omfeedbill", ITEM_IM_GET_ACCOUNTING_COST, null},
                new Object[]{APP_IM, "im_mdc_omproorder", "804f6478000000ac", APP_IM, "im_mdc_omproorder", ITEM_IM_GET_ACCOUNTING_COST, null},
                new Object[]{APP_IM, "im_mdc_omproorder", "47162f66000000ac", APP_IM, "im_mdc_omproorder", ITEM_IM_GET_ACCOUNTING_COST, null},
                new Object[]{APP_IM, "im_mdc_omreturnorder", "804f6478000000ac", APP_IM, "im_mdc_omreturnorder", ITEM_IM_GET_ACCOUNTING_COST, null},
                new Object[]{APP_IM, "im_mdc_omreturnorder", "47162f66000000ac", APP_IM, "im_mdc_omreturnorder", ITEM_IM_GET_ACCOUNTING_COST, null},
                new Object[]{APP_IM, "im_mdc_omfeedorder", "804f6478000000ac", APP_IM, "im_mdc_omfeedorder", ITEM_IM_GET_ACCOUNTING_COST, null},
                new Object[]{APP_IM, "im_mdc_omfeedorder", "47162f66000000ac", APP_IM, "im_mdc_omfeedorder", ITEM_IM_GET_ACCOUNTING_COST, null}
        );

        UpgradeResult result = new UpgradeResult();
        // Set before the try, so this level holds on the success, failure and exception paths
        // alike.
        result.setEl("warning");
        try {
            // On success and on exception this start message remains the final log; only the
            // failure branch replaces it.
            result.setLog("Permission item upgrade service starts.");
            // Whatever the utility writes into this builder is copied into the result only when
            // the returned PermResult is not ok.
            StringBuilder pProcessInfo = new StringBuilder();
            PermResult upgradeResult = AppendPermBySureAppEntPermItemUtil.upgrade(old2NewPermMapList, pProcessInfo);
            if (upgradeResult.isOk()) {
                // Success leaves error info unset.
                result.setSuccess(true);
            } else {
                // A not-ok PermResult is reported as a failure carrying the builder text, not as
                // an exception.
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
                result.setLog("Permission item upgrade service finish.");
            }
        } catch (Exception e) {
            // Only the exception message reaches the caller; getMessage may return null, in which
            // case error info is null.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = "An exception occurred in the permission item upgrade service.";
            // The full stack trace goes to the server log, since the returned result carries only
            // the message.
            logger.error(errorInfo + ExceptionUtils.getExceptionStackTraceMessage(e), e);
        }
        // Returned on every path that reaches here, with success, error info and log set as by the
        // branch taken.
        return result;
    }
}
