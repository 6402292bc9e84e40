/*
 * Closes or reopens selected backflush detail rows of a bill, with rows addressed by their index
 * in its "billentry" collection. close and open first run validate over the selected indexes
 * against each row's backflush flag, then extractErrorMessage turns the rejected rows into a
 * message of 1-based row numbers. The accepted rows are then processed inside one required
 * transaction. Closing saves a close record per row to im_mdc_backflushstock and pushes the closed
 * status to the source bills through registered updaters. Reopening deletes the matching records
 * and hands the status refresh to an extension plugin.
 */
package kd.scmc.im.common.mdc.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.scmc.im.business.mdc.backflush.AbstractBackFlushStatusUpdater;
import kd.scmc.im.business.mdc.backflush.BackFlushStatusUpdaterFactory;
import kd.scmc.im.common.mdc.enums.BackFlushStatus;
import kd.scmc.im.mservice.api.mdc.IBackFlushCloseExt;

/**
 * 倒冲关闭帮助类
 */
public class BackFlushCloseHelper {

    private static final Log LOG = LogFactory.getLog(BackFlushCloseHelper.class);

    /**
     * Flags that block closing: close accepts a row only when its flag is not in this list, so a
     * null or unknown flag is accepted.
     */
    private static List<String> CANNOTCLOSESTATUS = new ArrayList<>();


    /**
     * 标识与实体编码映射关系
     */
    private static final Map<String, String> TAG_TO_ENTITY_POM = new HashMap<>();
    /**
     * Tag maps per production domain, chosen in geEntityNameByTag: POM for domain A and any
     * unrecognised domain, OM for C, PROP for E. OM differs from POM only in tag A, and only PROP
     * has tags H and I.
     */
    private static final Map<String, String> TAG_TO_ENTITY_OM = new HashMap<>();
    private static final Map<String, String> TAG_TO_ENTITY_PROP = new HashMap<>();

    static {
        CANNOTCLOSESTATUS.add(BackFlushStatus.ALL_BACKFLUSH.getValue());
        CANNOTCLOSESTATUS.add(BackFlushStatus.OVER_BACKFLUSH_FLAT.getValue());
        CANNOTCLOSESTATUS.add(BackFlushStatus.OVER_BACKFLUSH.getValue());
        CANNOTCLOSESTATUS.add(BackFlushStatus.CLOSE_BACKFLUSH.getValue());

        //映射关系
        TAG_TO_ENTITY_POM.put("A", "im_mdc_mftmanuinbill");
        TAG_TO_ENTITY_POM.put("B", "pom_mftorderreport");
        TAG_TO_ENTITY_POM.put("C", "sfc_processreportbill");
        TAG_TO_ENTITY_POM.put("D", "sfc_protransferbill");
        TAG_TO_ENTITY_POM.put("F",  "sfc_manftech");
        TAG_TO_ENTITY_POM.put("G","im_mdc_mftreturnbill");

        TAG_TO_ENTITY_OM.put("A", "im_mdc_omcmplinbill");
        TAG_TO_ENTITY_OM.put("B", "pom_mftorderreport");
        TAG_TO_ENTITY_OM.put("C", "sfc_processreportbill");
        TAG_TO_ENTITY_OM.put("D", "sfc_protransferbill");
        TAG_TO_ENTITY_OM.put("F",  "sfc_manftech");
        TAG_TO_ENTITY_OM.put("G","im_mdc_mftreturnbill");

        TAG_TO_ENTITY_PROP.put("A", "im_mdc_mftmanuinbill");
        TAG_TO_ENTITY_PROP.put("B", "pom_mftorderreport");
        TAG_TO_ENTITY_PROP.put("C", "sfc_processreportbill");
        TAG_TO_ENTITY_PROP.put("D", "sfc_protransferbill");
        TAG_TO_ENTITY_PROP.put("F",  "sfc_manftech");
        TAG_TO_ENTITY_PROP.put("G","im_mdc_mftreturnbill");
        TAG_TO_ENTITY_PROP.put("H", "prop_mftorderreport");
        TAG_TO_ENTITY_PROP.put("I", "prop_processreportbill");

    }


    /**
     * 倒冲关闭操作
     *
     * @param selectRow 选中行
     * @param bill      倒冲单据
     * @return 返回的错误信息
     */
    public static String close(int[] selectRow, DynamicObject bill) {

        // 倒冲关闭校验
        List<Integer> validIndexs = validate(true, selectRow, bill);

        // The rejection text comes first, and any processing failure is appended after a newline;
        // an empty result means every selected row was closed.
        StringBuilder errorMsg = new StringBuilder();
        // 报错信息处理
        String filterMsg = extractErrorMessage(true, validIndexs, selectRow);
        errorMsg.append(filterMsg);

        // When no selected row passes validation, nothing is written and only the rejection text
        // is returned.
        if (!validIndexs.isEmpty()) {
            // recordLog and updateOriginBillStatus share one transaction, so a failure in the
            // status update also rolls back the records already saved. The exception is not
            // rethrown; it reaches the caller only as text in the returned message.
            try (TXHandle tx = TX.required()) {
                try {
                    recordLog(validIndexs, bill);
                    updateOriginBillStatus(validIndexs, bill);
                } catch (Exception e) {
                    // 处理失败则事务回滚
                    tx.markRollback();
                    LOG.error("backFlush Close Fail:", e);
                    errorMsg.append("\n");
                    errorMsg.append(String.format(ResManager.loadKDString("倒冲关闭失败：%1$s。", "BackFlushCloseHelper_1", "scmc-mm-mdc", new Object[0]), ExceptionUtils.getExceptionStackTraceMessage(e)));
                }
            }
        }

        return errorMsg.toString();
    }


    /**
     * 倒冲取消关闭操作
     *
     * @param selectRow 选中行
     * @param bill      倒冲单据
     * @return 返回错误信息
     */
    public static String open(int[] selectRow, DynamicObject bill) {

        // 倒冲取消关闭校验
        List<Integer> validIndexs = validate(false, selectRow, bill);

        // Built in the same order as close: rejection text first, then any failure text after a
        // newline.
        StringBuilder errorMsg = new StringBuilder();
        // 报错信息处理
        String filterMsg = extractErrorMessage(false, validIndexs, selectRow);
        errorMsg.append(filterMsg);

        if (!validIndexs.isEmpty()) {
            // deleteLog runs before refreshOriginStatus in one transaction, and an exception in
            // either marks the whole transaction for rollback.
            try (TXHandle tx = TX.required()) {
                try {
                    deleteLog(validIndexs, bill);
                    refreshOriginStatus(validIndexs, bill);
                } catch (Exception e) {
                    tx.markRollback();
                    LOG.error("backFlush UnClose Fail:" + e);
                    errorMsg.append("\n");
                    errorMsg.append(String.format(ResManager.loadKDString("倒冲取消关闭失败：%1$s。", "BackFlushCloseHelper_2", "scmc-mm-mdc", new Object[0]), ExceptionUtils.getExceptionStackTraceMessage(e)));
                }
            }
        }

        return errorMsg.toString();
    }

    /**
     * 倒冲关闭判断(isClose为true代表关闭逻辑)
     *
     * @param isClose 是否是关闭逻辑
     * @param index   选中行索引
     * @param bill    单据数据
     */
    private static List<Integer> validate(boolean isClose, int[] index, DynamicObject bill) {
        // Each selected value is used directly as a position in billentry, and the result keeps
        // the selection order. A duplicated index is added twice.
        List<Integer> validateIndexs = new ArrayList<>(index.length);
        DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");

        for (int i : index) {
            DynamicObject billEntry = billEntrys.get(i);
            String bfflag = billEntry.getString("bfflag");
            // Closing accepts any flag outside CANNOTCLOSESTATUS, while reopening accepts only
            // rows whose flag equals CLOSE_BACKFLUSH, so the two operations accept disjoint sets
            // of rows.
            if (isClose && !CANNOTCLOSESTATUS.contains(bfflag)) {
                //关闭操作,可关闭的校验
                validateIndexs.add(i);
            } else if (!isClose && BackFlushStatus.CLOSE_BACKFLUSH.getValue().equals(bfflag)) {
                //取消关闭操作,可取消关闭的校验
                validateIndexs.add(i);
            }
        }
        return validateIndexs;
    }


    /**
     * 记录倒冲关闭日志
     *
     * @param validateIndexs 合法的校验索引
     * @param bill           倒冲单据
     */
    private static void recordLog(List<Integer> validateIndexs, DynamicObject bill) {
        // Records are saved in chunks of at most 5000 rows; for example, 12000 valid rows give
        // three saves of 5000, 5000 and 2000.
        int batchSize = 5000;
        String billType = bill.getDataEntityType().getName();
        DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
        // The current user, the record entity type and the timestamp are looked up once and shared
        // by every record, so all rows of one close get the same operator and time.
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(
                Long.valueOf(RequestContext.get().getCurrUserId()), "bos_user");
        MainEntityType recordEntityType = MetadataServiceHelper.getDataEntityType("im_mdc_backflushstock");
        Date now = KDDateUtils.now();
        int totalSize = validateIndexs.size();

        for (int i = 0; i < totalSize; i += batchSize) {
            int endIndex = Math.min(i + batchSize, totalSize);
            // subList is a view of validateIndexs covering positions i to endIndex-1, which is
            // only read here.
            List<Integer> batchIndexes = validateIndexs.subList(i, endIndex);
            // 只传递需要的上下文参数
            List<DynamicObject> logObjs = createLogObjects(batchIndexes, billEntrys, billType, user, recordEntityType, now);
            if (!logObjs.isEmpty()) {
                SaveServiceHelper.save(logObjs.toArray(new DynamicObject[logObjs.size()]));
            }
        }
    }

    /**
     * Builds one unsaved close record per row, copying the row's source entry id, stock entry id,
     * source tag and business time. bfstatus is always the closed value, and optime and createtime
     * both get the shared timestamp.
     */
    private static List<DynamicObject> createLogObjects(List<Integer> batchIndexes, DynamicObjectCollection billEntrys,
                                                        String billType, DynamicObject user,
                                                        MainEntityType recordEntityType, Date now) {
        List<DynamicObject> logObjs = new ArrayList<>(batchIndexes.size());
        String domain = getDomain(billType); // 提前计算共享值

        for (Integer index : batchIndexes) {
            DynamicObject billEntry = billEntrys.get(index);

            DynamicObject logObj = new DynamicObject(recordEntityType);
            logObj.set("sourcebillentryid", billEntry.getLong("sourcebillentryid"));
            logObj.set("stockentryid", billEntry.getLong("stockentryid"));
            logObj.set("opuser", user);
            logObj.set("optime", now);
            logObj.set("productiondomain", domain);

            String sourceBillTag = billEntry.getString("sourcebillentry");
            // A tag missing from the domain's map yields an empty entity name, which is still
            // stored on the record.
            String entityName = geEntityNameByTag(sourceBillTag, domain);

            logObj.set("sourcebillentry", sourceBillTag);
            logObj.set("sourcebillentity", entityName);
            logObj.set("biztime", billEntry.getDate("biztime"));
            logObj.set("bfstatus", BackFlushStatus.CLOSE_BACKFLUSH.getValue());
            logObj.set("createtime", now); // 使用同一个时间戳
            logObjs.add(logObj);
        }
        return logObjs;
    }


    /**
     * 取消关闭删除关闭记录
     *
     * @param validateIndexs 合法的校验索引
     * @param bill           倒冲单据
     */
    private static void deleteLog(List<Integer> validateIndexs, DynamicObject bill) {
        DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
        // The two id sets feed the query, while pairKeys keeps the exact "sourceId_stockId"
        // combination of each selected row.
        Set<Long> sourceBillEntryidSet = new HashSet<>(16);
        Set<Long> stockEntryIdSet = new HashSet<>(16);
        Set<String> pairKeys = new HashSet<>(16);
        for (Integer index : validateIndexs) {
            DynamicObject billEntry = billEntrys.get(index);
            sourceBillEntryidSet.add(billEntry.getLong("sourcebillentryid"));
            stockEntryIdSet.add(billEntry.getLong("stockentryid"));
            pairKeys.add(billEntry.getLong("sourcebillentryid") + "_" + billEntry.getLong("stockentryid"));
        }
        // Loads records whose source entry id is in the first set and whose stock entry id is in
        // the second set, then deletes only those matching a selected row's id pair.
        QFilter filter = new QFilter("sourcebillentryid", "in", sourceBillEntryidSet);
        filter.and(new QFilter("stockentryid", "in", stockEntryIdSet));
        DynamicObject[] records = BusinessDataServiceHelper.load("im_mdc_backflushstock", "id,sourcebillentryid,stockentryid", new QFilter[]{filter});
        Set<Object> deleteIds = new HashSet<>(16);
        for (DynamicObject record : records) {
            if (pairKeys.contains(record.getLong("sourcebillentryid") + "_" + record.getLong("stockentryid"))) {
                deleteIds.add(record.getPkValue());
            }
        }
        // No delete is issued when none of the loaded records matches a selected pair.
        if (!deleteIds.isEmpty()) {
            DeleteServiceHelper.delete("im_mdc_backflushstock", new QFilter[]{new QFilter("id", "in", deleteIds)});
        }
    }


    /**
     * 更新源单的倒冲状态
     *
     * @param validateIndexs 合法的校验索引
     * @param bill           倒冲单据
     */
    private static void updateOriginBillStatus(List<Integer> validateIndexs, DynamicObject bill) {
        // Source entry ids are grouped by source entity name so that each entity's updater gets
        // its whole list in one call.
        Map<String, List<Long>> entityNameEntryIds = getValidOriginEntry(validateIndexs, bill);

        // 更新源单倒冲状态
        for (Map.Entry<String, List<Long>> entry : entityNameEntryIds.entrySet()) {
            // 只有注册了的才会去更新倒冲状态
            if (BackFlushStatusUpdaterFactory.isSupported(entry.getKey())) {
                // Entity names that the factory does not support are skipped silently, including
                // the empty name produced by an unknown tag.
                AbstractBackFlushStatusUpdater updater = BackFlushStatusUpdaterFactory.getUpdater(entry.getKey());
                updater.updateSourceBillBackFlushStatus_close(entry.getValue());
            }
        }
    }


    /**
     * 刷新原单状态
     *
     * @param validateIndexs 合法的校验索引
     * @param bill           倒冲单据
     */
    private static void refreshOriginStatus(List<Integer> validateIndexs, DynamicObject bill) {
        Map<String, List<Long>> entityNameEntryIds = getValidOriginEntry(validateIndexs, bill);

        // The refresh is routed through the IBackFlushCloseExt plugin point
        // "IM_BackFlushClose_EXT", with DefaultBackFlushCloseExtImpl given as the default
        // implementation. It receives the same entity-name-to-ids grouping that closing uses.
        PluginProxy<IBackFlushCloseExt> extPlugin = PluginProxy.create(new DefaultBackFlushCloseExtImpl(), IBackFlushCloseExt.class, "IM_BackFlushClose_EXT", null);
        extPlugin.callReplaceIfPresent(ext -> {
            ext.refreshOriginStatusWhenOpen(entityNameEntryIds);
            return null;
        });
    }

    /**
     * 获取关闭行的bill实体和entryId
     *
     * @param validateIndexs 合法的校验索引
     * @param bill           倒冲单据
     */
    private static Map<String, List<Long>> getValidOriginEntry(List<Integer> validateIndexs, DynamicObject bill) {
        DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
        // Keyed by source entity name, and each list keeps row order. A source entry id appears
        // once per selected row that references it, so it can repeat.
        Map<String, List<Long>> entityNameEntryIds = new HashMap<>(validateIndexs.size());

        for (Integer index : validateIndexs) {
            DynamicObject billEntry = billEntrys.get(index);

            // The domain depends only on the bill type, so it is the same for every row in this
            // loop.
            String domain = getDomain(bill.getDataEntityType().getName());

            String entityName = geEntityNameByTag(billEntry.getString("sourcebillentry"), domain);
            entityNameEntryIds
                    .computeIfAbsent(entityName, k -> new ArrayList<>())
                    .add(billEntry.getLong("sourcebillentryid"));
        }

        return entityNameEntryIds;
    }


    /**
     * 获取不合法的索引，并处理错误信息
     *
     * @param isClose        是否是关闭逻辑
     * @param validateIndexs 合法的校验索引
     * @param selectRow      选中行索引
     */
    private static String extractErrorMessage(boolean isClose, List<Integer> validateIndexs, int[] selectRow) {
        // When every selected row passed validation, the message part is empty.
        List<Integer> missIndex = findMissing(validateIndexs, selectRow);
        if (missIndex.isEmpty()) {
            return "";
        }

        // 限制最大拼接数量
        final int limit = 20;
        String indexStr;

        indexStr = missIndex.stream()
                .limit(limit)
                .map(String::valueOf)
                .collect(Collectors.joining(","));

        if (missIndex.size() > limit) {
            indexStr += ".....";
        }

        // The close message names the flags that block closing, and the reopen message names those
        // that block reopening.
        return isClose ? String.format(ResManager.loadKDString("倒冲明细第“%1$s”行，倒冲标识为全部倒冲、超额倒冲、已关闭不允许倒冲关闭操作。", "BackFlushCloseHelper_3", "scmc-mm-mdc", new Object[0]), indexStr) : String.format(ResManager.loadKDString("倒冲明细第“%1$s”行，倒冲标识为未倒冲、部分倒冲、全部倒冲、超额倒冲不允许取消关闭操作。", "BackFlushCloseHelper_4", "scmc-mm-mdc", new Object[0]), indexStr);
    }

    /**
     * Selected indexes absent from the valid list are reported as 1-based row numbers; for
     * example, selectRow {0,3,5} with valid [3] gives [1,6].
     */
    private static List<Integer> findMissing(List<Integer> validateIndexs, int[] selectRow) {
        // 返回未通过校验的行号（从1开始）
        List<Integer> missing = new ArrayList<>();
        for (int index : selectRow) {
            if (!validateIndexs.contains(index)) {
                missing.add(index + 1);
            }
        }
        return missing;
    }


    /**
     * 根据标识获取实体
     *
     * @param tag    标识
     * @param domain 领域
     * @return 返回实体名称
     */
    private static String geEntityNameByTag(String tag, String domain) {
        Map<String, String> tagToEntityMap = null;
        // Domain codes come from getDomain. Any code other than A, C or E falls back to the POM
        // map.
        switch (domain) {
            case "A":
                tagToEntityMap = TAG_TO_ENTITY_POM;
                break;
            case "C":
                tagToEntityMap = TAG_TO_ENTITY_OM;
                break;
            case "E":
                tagToEntityMap = TAG_TO_ENTITY_PROP;
                break;
            default:
                tagToEntityMap = TAG_TO_ENTITY_POM;
                break;
        }
        // An unknown or null tag maps to the empty string rather than null.
        return tagToEntityMap.getOrDefault(tag, "");
    }


    /**
     * 获取领域
     *
     * @param billName 单据名称
     */
    private static String getDomain(String billName) {
        // Starts from "A", so any bill type other than the three backflush forms is treated like
        // im_mdc_backflushform and resolves through the POM map.
        String domain = "A";
        switch (billName) {
            case "im_mdc_backflushform":
                domain = "A";
                break;
            case "im_mdc_ombackflushform":
                domain = "C";
                break;
            case "im_mdc_propbackflushform":
                domain = "E";
                break;
            default:
                break;
        }

        return domain;
    }

}
