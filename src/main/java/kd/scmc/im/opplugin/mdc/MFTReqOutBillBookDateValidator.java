/*
 * Checks, on audit and unaudit, whether the production orders behind a bill's entries were closed
 * in a period that their accounting organization has already closed, and adds an error for each
 * entry that fails. validate first collects the order entry ids of the qualifying entries, grouped
 * by source entity. getMftOrder queries those order rows and resolves each one's accounting
 * organization through an org-to-parent cache kept in a field. checkBookDate then loads close
 * dates for all those accounting organizations in one service call and compares each order's close
 * book date against the latest closed book date.
 */
package kd.scmc.im.opplugin.mdc;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.common.mdc.utils.OrderBookDateService;
import kd.scmc.im.opplugin.mdc.utils.MFTReqOutValidatorUtils;

public class MFTReqOutBillBookDateValidator extends AbstractValidator {

    /* 营运组织(bos_org)ID和会计主体(bos_org)ID的映射表 */
    // Key:营运组织ID Value:会计主体ID
    private final Map<Long, String> orgIdParentIdMap = new HashMap<>(16);

    /**
     * Builds the order lookup for every operation, but only audit and unaudit go on to run the
     * date check.
     */
    @Override
    public void validate() {
        try (TraceSpan ts = Tracer.create("MFTReqOutBillBookDateValidator", "validate")) {
            String operate = getOperateKey();

            Map<String, Set<Long>> manuEntryIdByStockKey = new HashMap<>(16);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject obj = dataEntity.getDataEntity();
                // When the bill has no productiondomain property, its entries are always collected
                // and no parameter is consulted.
                if(obj.containsProperty("productiondomain")) {
                    String productionDomain = obj.getString("productiondomain");
                    String AppID;
                    if ("A".equals(productionDomain)) {
                        AppID = "064+TL0DU6T9";
                    } else if ("E".equals(productionDomain)) {
                        AppID = "4+6BUQ6OXI8F";
                    } else {
                        // Any other production domain skips the whole bill, so none of its entries
                        // are checked.
                        continue;
                    }
                    // The parameter is read per business org of the bill; a bill with no bizorg
                    // would fail here on the null object.
                    AppParam appParam = new AppParam(AppID, (Long) obj.getDynamicObject("bizorg").getPkValue(), 0L);
                    Map<String, Object> parameterMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
                    // A missing flag is treated as false, so the bill is checked.
                    if (parameterMap.get("notallowlet") != null) {
                        boolean notallowlet = (boolean) parameterMap.get("notallowlet");
                        // 设置为true的时候不需要进行校验
                        if (notallowlet) {
                            continue;
                        }
                    }
                }
                for (DynamicObject entry : obj.getDynamicObjectCollection("billentry")) {
                    if (entry.getLong("mainbillentryid") > 0 || entry.getBoolean("isadd")) {
                        // Entries are grouped by the order entity they are queried from. If no
                        // entry qualifies, nothing is checked.
                        manuEntryIdByStockKey.computeIfAbsent(entry.getString("mainbillentity"), k -> new HashSet<>(16))
                                .add(entry.getLong("manuentryid"));
                    }
                }
            }

            // Keyed by order entry id; if two groups return the same entry id, the later group's
            // row overwrites the earlier one.
            Map<String, Map<String, String>> mftOrder = new HashMap<>(256);
            for (Map.Entry<String, Set<Long>> group : manuEntryIdByStockKey.entrySet()) {
                // If the mapped order entity key is empty, getMftOrder returns an empty map and
                // that group adds nothing.
                mftOrder.putAll(getMftOrder(group.getValue(), MFTReqOutValidatorUtils.getOrderKeyByStockKey(group.getKey())));
            }

            switch (operate) {
                case "audit":
                case "unaudit":
                    checkBookDate(mftOrder, operate);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads order rows from mftOrder, so it must run after getMftOrder has filled it. Each bill
     * entry whose order row has bizstatus "C" is checked in turn and may add one error to its
     * bill.
     */
    private void checkBookDate(Map<String, Map<String, String>> mftOrder, String operate) {

        Set<Long> invOrgs = new HashSet<>(16);
        // accountorg holds the string form of the parent id cached by getMftOrder; it is parsed
        // back to a long here.
        mftOrder.values().forEach(t -> invOrgs.add(Long.parseLong(t.get("accountorg"))));

        // Close dates for all accounting organizations are fetched in a single remote call rather
        // than once per entry.
        Map<Long, Date> acctOrgCloseDateMap = (Map<Long, Date>) DispatchServiceHelper.invokeBizService("fi", "cal",
                "CalCloseService", "getAcctOrgCloseDate", new Object[] {invOrgs});

        // The entity's display name is the first placeholder of every message below.
        String localeName = EntityMetadataCache.getDataEntityType(getEntityKey()).getDisplayName().getLocaleValue();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            for (DynamicObject entry : obj.getDynamicObjectCollection("billentry")) {
                Map<String, String> manuObj = mftOrder.get(entry.getString("manuentryid"));
                // Entries with no matching order row, or a status other than "C", are not checked.
                if (manuObj == null || !StringUtils.equals("C", manuObj.get("bizstatus"))) {
                    continue;
                }
                // 工单关闭记账日期
                String closeBookDate =
                        StringUtils.isNotEmpty(manuObj.get("closebookdate")) ? manuObj.get("closebookdate")
                                : manuObj.get("closetime");
                // 如果关闭记账日期为空这里不做相关处理，给出提示后直接作为跨期处理。
                if (StringUtils.isEmpty(closeBookDate)) {
                    // Reached only when both closebookdate and closetime are empty. For example,
                    // if closebookdate is empty but closetime is set, the code uses closetime
                    // instead and does not come here.
                    String format =
                            ResManager
                                    .loadKDString(
                                            "%1$s“%2$s”第%3$s行对应的工单“%4$s”第%5$s行“工单关闭记账日期”及“关闭日期”均为空，跨期校验失败。",
                                            "MFTReqOutBillBookDateValidator_1", "scmc-mm-mdc", new Object[0]);
                    String info = String.format(format, localeName, obj.get("billno"), entry.get("seq"),
                            manuObj.get("billno"), manuObj.get("seq"));
                    this.addErrorMessage(dataEntity, info);
                    continue;
                }

                // The empty map and the close-date map are passed on to compute the latest book
                // date for this order's org and accounting org.
                Date maxBookDate = OrderBookDateService
                        .queryMaxBookDate(Long.parseLong(manuObj.get("org")),
                                Long.parseLong(manuObj.get("accountorg")), new HashMap<>(),
                                acctOrgCloseDateMap);

                try {
                    // The string must match "yyyy-MM-dd HH:mm:ss"; if it does not, control goes to
                    // the ParseException branch below.
                    SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date compareBookDate = sf.parse(closeBookDate);
                    // 对应工单已关闭且关闭记账日期跨期，进行后续处理
                    boolean isIntertemporal = OrderBookDateService.isIntertemporal(compareBookDate, maxBookDate);
                    // When the dates do not cross periods, the entry passes silently for both
                    // operations.
                    if (isIntertemporal) {
                        SimpleDateFormat sfDay = new SimpleDateFormat("yyyy-MM-dd");
                        // 审核
                        // 对应工单已关闭，且工单关闭记账日期小于等于核算组织关账日期，审核失败
                        if ("audit".equals(operate) && !obj.getBoolean("isvirtualbill")) {

                            // Audit of a virtual bill adds no error, but unaudit of the same bill
                            // still does.
                            String format = ResManager.loadKDString(
                                    "%1$s“%2$s”第%3$s行对应的工单“%4$s”第%5$s行已关闭，且工单关闭记账日期（%6$s）小于等于核算组织关账日期（%7$s），审核失败。",
                                    "MFTReqOutBillBookDateValidator_2", "scmc-mm-mdc", new Object[0]);
                            String info = String.format(format, localeName, obj.get("billno"), entry.get("seq"),
                                    manuObj.get("billno"), manuObj.get("seq"), sfDay.format(compareBookDate),
                                    sfDay.format(maxBookDate));
                            this.addErrorMessage(dataEntity, info);
                        } else if ("unaudit".equals(operate)) {
                            // 对应工单已关闭，且工单关闭记账日期小于等于核算组织关账日期，反审核失败
                            String format = ResManager.loadKDString(
                                    "%1$s“%2$s”第%3$s行对应的工单“%4$s”第%5$s行已关闭，且工单关闭记账日期（%6$s）小于等于核算组织关账日期（%7$s），反审核失败。",
                                    "MFTReqOutBillBookDateValidator_3", "scmc-mm-mdc", new Object[0]);
                            String info = String.format(format, localeName, obj.get("billno"), entry.get("seq"),
                                    manuObj.get("billno"), manuObj.get("seq"), sfDay.format(compareBookDate),
                                    sfDay.format(maxBookDate));
                            this.addErrorMessage(dataEntity, info);

                        }
                    }
                } catch (ParseException e) {
                    // The parser's message is appended so the bad format is visible to the user.
                    String format = ResManager.loadKDString(
                            "%1$s“%2$s”第%3$s行对应的工单“%4$s”第%5$s行“工单关闭记账日期”格式转换异常，异常原因：%6$s。",
                            "MFTReqOutBillBookDateValidator_4", "scmc-mm-mdc", new Object[0]);
                    String info = String.format(format, localeName, obj.get("billno"), entry.get("seq"),
                            manuObj.get("billno"), manuObj.get("seq"), e.getMessage());
                    this.addErrorMessage(dataEntity, info);
                }

            }
        }
    }

    /**
     * Returns one map per order entry row, keyed by treeentryentity.id, holding bill number, org,
     * accounting org, status, seq and both close dates as strings.
     */
    private Map<String, Map<String, String>> getMftOrder(Set<Long> manuEntryId, String entity) {

        if (StringUtils.isEmpty(entity)) {
            return new HashMap<>(0);
        }

        String algoKey = "queryMftOrder";
        String selectFields =
                "id,billno,org,treeentryentity.id,treeentryentity.bizstatus,treeentryentity.seq,treeentryentity.closebookdate,treeentryentity.closetime";

        Map<String, Map<String, String>> map = new HashMap<>(256);
        // A single query covers all entry ids of the group.
        QFilter qFilter = new QFilter("treeentryentity.id", "in", manuEntryId);

        // Try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entity,
                selectFields, new QFilter[] {qFilter}, "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // 获取核算主体
                Map<String, String> map1 = new HashMap<>(16);
                map1.put("id", row.getString("id"));
                map1.put("billno", row.getString("billno"));
                map1.put("org", row.getString("org"));

                Long orgId = row.getLong("org");
                // The cache lives on the validator instance, so it is shared across groups and
                // bills. For example, three rows for the same org cost one org-service call.
                String parentIdStr = orgIdParentIdMap.get(orgId);
                // 如果Map中无key对应的核算主体ID，则处理再存入Map
                if (StringUtils.isEmpty(parentIdStr)) {
                    parentIdStr = String.valueOf(
                            OrgUnitServiceHelper.getParentIdBySelfOrOrgUnitView(orgId.longValue(), "10"));
                    orgIdParentIdMap.put(orgId, parentIdStr);
                }

                map1.put("accountorg", parentIdStr);
                map1.put("treeentryentity.id", row.getString("treeentryentity.id"));
                map1.put("bizstatus", row.getString("treeentryentity.bizstatus"));
                map1.put("seq", row.getString("treeentryentity.seq"));
                map1.put("closebookdate", row.getString("treeentryentity.closebookdate"));
                map1.put("closetime", row.getString("treeentryentity.closetime"));
                // One order can yield many rows, one per tree entry, so each row is stored under
                // its own entry id.
                map.put(row.getString("treeentryentity.id"), map1);
            }
        }

        return map;
    }
}
