/*
 * Handles a business event that carries the ids of inbound bills, finds the sales order entries
 * those bills came from, and pushes those entries to "sm_delivernotice" bills that are then saved,
 * submitted and audited. For "im_mdc_mftmanuinbill" the sales order link is read from each entry's
 * bizsource fields; for "im_mdc_omcmplinbill" it is traced upstream through the business flow
 * tracker. Both lookups fill one shared nested map from sales order entry id to inbound bill id to
 * a list of inbound entry data maps, which dealTarget later uses to split, scale and link the
 * pushed notices. The steps run in a fixed order: lookup, sales order filter, push, split, merge,
 * amount calculation, save, submit, audit.
 */
package kd.scmc.im.mservice.mdc.event;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.mpscmm.msbd.business.helper.BillAmountHelper;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;

/**
 * Holds no state besides the logger, so every handleEvent call builds its own maps and nothing is
 * shared between events.
 */
public class AutoGenDeliverNoticeEvent implements IEventServicePlugin {

    private final static Log logger = LogFactory.getLog(AutoGenDeliverNoticeEvent.class);

    @Override
    public Object handleEvent(KDBizEvent evt) {
        //事件实体
        EntityEvent entityEvent = (EntityEvent) evt;
        //获取公有的事件参数
        List<String> businessKeys = entityEvent.getBusinesskeys();
        String entityNumber = entityEvent.getEntityNumber();
        // Each business key must be a numeric bill id; a non-numeric key makes parseLong throw and
        // fails the whole event before anything is pushed.
        List<Long> mftmanuinbillIds = businessKeys.stream().map(Long::parseLong).collect(Collectors.toList());
        logger.info(entityNumber + ":mftmanuinbillIds:" + mftmanuinbillIds);
        if (!mftmanuinbillIds.isEmpty()) {
            Map<Long, Map<Long, List<Map<String, Object>>>> solarderEntryMap = new HashMap<>(16);//Long销售订单分录id，Map<Long id,List<Map<String,Object>>> 入库单id，List<Map<String,Object>> 入库单分录的数据
            // Maps sales order entry id to the material master id of the inbound entry that points
            // at it; entity numbers other than the two handled below leave it empty, so nothing is
            // pushed.
            Map<Long, Long> salOrderEntryIdSet = new HashMap<>(16);
            if ("im_mdc_mftmanuinbill".equals(entityNumber)) {//生产入库单通过分录上的来源业务单据信息获取销售的数据
                salOrderEntryIdSet = getSalOrderIdMap(entityNumber, mftmanuinbillIds, solarderEntryMap);
            } else if ("im_mdc_omcmplinbill".equals(entityNumber)) {//完工入库单通过业务流追溯销售数据
                salOrderEntryIdSet = getSalOrderIdMapByBotp(entityNumber, mftmanuinbillIds, solarderEntryMap);
            }
            logger.info("salOrderEntryIdSet:" + salOrderEntryIdSet + "---solarderEntryMap----" + solarderEntryMap);
            if (!salOrderEntryIdSet.isEmpty()) {
                //获取和入库单相关联的销售订单id，key:销售订单分录id  value:销售订单id
                Map<Long, Long> salOrderEntryIdToId = getSalOrderEntryIdToId(salOrderEntryIdSet);
                logger.info("salOrderEntryIdToId:" + salOrderEntryIdToId);
                // Empty when no requested entry passes the bill type, business type and material
                // filters, in which case no push happens.
                if (!salOrderEntryIdToId.isEmpty()) {
                    //销售订单下推发货通知单并保存提交审核
                    pushSalOrderToDeliverNotice(salOrderEntryIdToId, solarderEntryMap, entityNumber);
                }
            }
        }
        // Always ends by returning the interface's default result, whether or not notices were
        // generated.
        return IEventServicePlugin.super.handleEvent(evt);
    }

    /**
     * Fills solarderEntryMap from tracker links and returns sales order entry id to material
     * master id; when two inbound entries point at the same order entry, the material of the later
     * row overwrites the earlier one.
     */
    private Map<Long, Long> getSalOrderIdMapByBotp(String entityNumber, List<Long> mftmanuinbillIds, Map<Long, Map<Long, List<Map<String, Object>>>> solarderEntryMap) {
        Map<Long, Long> inBillEntryIdToSalOrderId = new HashMap<>(16);
        Map<Long, Long> inBillEntryIdToSalOrderEntryId = new HashMap<>(16);
        //能追溯到销售订单的入库单id集合
        Set<Long> inbillIds = new HashSet<>(4);
        handleLinkUpNodes(entityNumber, mftmanuinbillIds.toArray(new Long[0]), "sm_salorder", inBillEntryIdToSalOrderId, inBillEntryIdToSalOrderEntryId, inbillIds);
        // Only bills with at least one traced sales order node are queried; with none the caller
        // receives an empty map and stops.
        if (inbillIds.isEmpty()) {
            return Collections.emptyMap();
        }
        String strsql = "id,billentry.material.masterid,billentry.id,billentry.manuentryid " +
                ",billentry.baseqty,billentry.baseunit,billentry.unit2nd,billentry.unit,billentry.auxpty";
        QFilter qf = new QFilter("id", "in", inbillIds);
        Map<Long, Long> bizsourceEntryIdSet = new HashMap<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("query-" + entityNumber, entityNumber, strsql, qf.toArray(), null, -1)) {
            for (Row row : dataSet) {
                Long id = row.getLong("id");
                Long entryid = row.getLong("billentry.id");
                // The query returns every entry of the traced bills, so entries not linked to a
                // sales order get null here and are skipped by the check below.
                Long bizsourcebillid = inBillEntryIdToSalOrderId.get(entryid);
                Long bizsourceentryid = inBillEntryIdToSalOrderEntryId.get(entryid);
                Long materialmasterid = row.getLong("billentry.material.masterid");
                BigDecimal baseqty = row.getBigDecimal("billentry.baseqty");
                Long baseunit = row.getLong("billentry.baseunit");
                Long unit2nd = row.getLong("billentry.unit2nd");
                Long unit = row.getLong("billentry.unit");
                Long flexfield = row.getLong("billentry.auxpty");
                if (bizsourceentryid != null && bizsourcebillid != null
                        && Long.compare(bizsourceentryid, 0L) != 0 && Long.compare(bizsourcebillid, 0L) != 0) {
                    bizsourceEntryIdSet.put(bizsourceentryid, materialmasterid);
                    List<Map<String, Object>> inbillentryMap = new ArrayList<>(16);
                    Map<Long, List<Map<String, Object>>> inbillMap = new HashMap<>(16);
                    Map<String, Object> tempMap = new HashMap<>(16);
                    // Get-or-create on both levels; the lists and maps are put back below, so
                    // repeated keys accumulate. Example: entries e1 and e2 of inbound bill 10,
                    // both from order entry 5, give {5: {10: [e1, e2]}}.
                    if (solarderEntryMap.containsKey(bizsourceentryid)) {
                        inbillMap = solarderEntryMap.get(bizsourceentryid);
                    }
                    if (inbillMap.containsKey(id)) {
                        inbillentryMap = inbillMap.get(id);
                    }
                    tempMap.put("entryid", entryid);
                    tempMap.put("id", id);
                    tempMap.put("baseqty", baseqty);
                    tempMap.put("baseunit", baseunit);
                    tempMap.put("unit2nd", unit2nd);
                    tempMap.put("unit", unit);
                    tempMap.put("auxpty", flexfield);
                    tempMap.put("bizsourcebillid", bizsourcebillid);
                    tempMap.put("materialmasterid", materialmasterid);
                    inbillentryMap.add(tempMap);
                    inbillMap.put(id, inbillentryMap);
                    solarderEntryMap.put(bizsourceentryid, inbillMap);
                }
            }
        }
        return bizsourceEntryIdSet;
    }

    /**
     * For each upstream link node of the current bills, collects the nearest ancestors on the
     * target entity's main table and records entry id to source bill id and source entry id; the
     * caller guarantees curIds is not empty.
     */
    private void handleLinkUpNodes(final String curEntity, final Long[] curIds, final String targetEntity,
                                         final Map<Long, Long> inBillEntryIdToSalOrderId,
                                         Map<Long, Long> inBillEntryIdToSalOrderEntryId,
                                         Set<Long> inbillIds) {
        List<BFRowLinkUpNode> linkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(curEntity, curIds, null);
        if (linkUpNodes == null || linkUpNodes.isEmpty()) {
            return;
        }
        TableDefine tableDefine = EntityMetadataCache.loadMainTableDefine(targetEntity);
        Long upTableId = tableDefine.getTableId();
        for (BFRowLinkUpNode linkUpNode : linkUpNodes) {
            // The excluded bill id is the first requested id only; other requested ids are not
            // excluded.
            List<BFRowLinkUpNode> sourceNodes = findSourceNodes(linkUpNode, upTableId, curIds[0]);
            for (BFRowLinkUpNode sourceNode : sourceNodes) {
                Long entryId = linkUpNode.getRowId().getEntryId();
                Long billId = linkUpNode.getRowId().getBillId();
                // A bill is recorded only inside this inner loop, so bills whose nodes have no
                // matching ancestor never reach inbillIds.
                inbillIds.add(billId);
                inBillEntryIdToSalOrderId.put(entryId, sourceNode.getRowId().getBillId());
                // If one entry has several matching source nodes, the last one iterated wins in
                // both maps.
                inBillEntryIdToSalOrderEntryId.put(entryId, sourceNode.getRowId().getEntryId());
            }
        }
    }

    /**
     * 递归查找上游中主表为sMainTableId且单据id不等于id的节点，找到后不再继续向上查找
     */
    private static List<BFRowLinkUpNode> findSourceNodes(BFRowLinkUpNode node,
                                                         Long sMainTableId,
                                                         Long id) {
        // An empty list means no node on this branch matched; a matching node is returned without
        // walking its own sources.
        List<BFRowLinkUpNode> nodes = new ArrayList<>(10);
        if (node.getRowId().getMainTableId().compareTo(sMainTableId) == 0
                && node.getRowId().getBillId().compareTo(id) != 0) {
            nodes.add(node);
        } else {
            for (BFRowLinkUpNode sNode : node.getSNodes().values()) {
                nodes.addAll(findSourceNodes(sNode, sMainTableId, id));
            }
        }
        return nodes;
    }


    /**
     * Builds one selected row per sales order entry under its order id and pushes them with a
     * fixed conversion rule id; the generated targets are loaded into memory and adjusted before
     * anything is saved.
     */
    private void pushSalOrderToDeliverNotice(Map<Long, Long> salOrderEntryIdToId, Map<Long, Map<Long, List<Map<String, Object>>>> solarderEntryMap, String entityNumber) {
        String targetEntityNumber = "sm_delivernotice";
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("sm_salorder");//源单实体
        pushArgs.setTargetEntityNumber(targetEntityNumber);//待生成的目标单
        pushArgs.setRuleId("636045670121236480");//下推规则
        pushArgs.setBuildConvReport(true);

        //需要下推的源单分录行集合
        List<ListSelectedRow> needPushRows = new ArrayList<>(10);
        for (Map.Entry<Long, Long> entry : salOrderEntryIdToId.entrySet()) {
            ListSelectedRow srcBill = new ListSelectedRow(entry.getValue());
            srcBill.setEntryEntityKey("billentry");
            srcBill.setEntryPrimaryKeyValue(entry.getKey());
            needPushRows.add(srcBill);
        }

        pushArgs.setSelectedRows(needPushRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);//单据下推生成
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetEntityNumber);
        // These notices are not persisted yet; dealTarget and mergeTarget edit them in place
        // before the save below.
        List<DynamicObject> dyns = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
        logger.info("pushSalOrderToDeliverNotice--dyns:" + dyns.size());
        //下推生成的发货通知单按入库单拆分(遍历分录按关联的入库单数据复制分录行或单据，计算数量，创建关联关系)
        dealTarget(dyns, solarderEntryMap, entityNumber);
        //合并相同销售订单和相同入库单生成的发货通知单
        List<DynamicObject> mergeDyns = mergeTarget(dyns);
        DynamicObject[] array = mergeDyns.toArray(new DynamicObject[0]);
        // Amounts are calculated only after quantities were rescaled and rows were added, so
        // totals match the final entries.
        BillAmountHelper.calcFullAmount(array);
        OperationResult result = null;
        OperateOption operateOption = StockBackFlushUtils.getOperateOption();
        // The same option object, carrying this variable, is reused for save, submit and audit.
        operateOption.setVariableValue("ishasright", "true");
        try {
            // A thrown exception is rewrapped as KDBizException with its stack trace text; a bill
            // that fails without throwing simply does not appear in the success ids.
            result = SaveServiceHelper.saveOperate(targetEntityNumber, array, operateOption);//保存
        } catch (Exception e) {
            throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        List<Object> successPkIds = result.getSuccessPkIds();
        logger.info("保存成功的数量:" + successPkIds.size());
        // Only saved ids are submitted and only submitted ids are audited; an empty id list at any
        // stage ends the chain.
        if (!successPkIds.isEmpty()) {
            //提交
            try {
                result = OperationServiceHelper.executeOperate("submit", targetEntityNumber, successPkIds.toArray(new Object[0]), operateOption);
            } catch (Exception e) {
                throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
            successPkIds = result.getSuccessPkIds();
            logger.info("提交成功的数量:" + successPkIds.size());
            if (!successPkIds.isEmpty()) {
                //审核
                try {
                    result = OperationServiceHelper.executeOperate("audit", targetEntityNumber, successPkIds.toArray(new Object[0]), operateOption);
                    logger.info("审核成功的数量:" + result.getSuccessPkIds().size());
                } catch (Exception e) {
                    throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(e));
                }
            }
        }
    }

    /**
     * @Description: 根据销售订单id和入库单id合并生成的发货通知单
     * @Return: java.util.List<kd.bos.dataentity.entity.DynamicObject>
     */
    private List<DynamicObject> mergeTarget(List<DynamicObject> dyns) {
        // Groups notices by the key "orderid_inbillid", for example "100_10", read from the first
        // entry's source bill id and from the first link row, which bulidLink inserted at index 0.
        Map<String, List<DynamicObject>> map = new HashMap<>(16);
        for (DynamicObject dyn : dyns) {
            String lkName = "billhead_lk";
            DynamicObjectCollection linkRows = dyn.getDynamicObjectCollection(lkName);
            DynamicObjectCollection billentry = dyn.getDynamicObjectCollection("billentry");
            // A notice with no link rows or no entries is left out of the result and is therefore
            // not saved.
            if (linkRows.size() == 0 || billentry.size() == 0) {
                continue;
            }
            DynamicObject linkRow = linkRows.get(0);
            Long inbillid = linkRow.getLong(lkName + "_sid");
            DynamicObject row = billentry.get(0);
            Long orderid = row.getLong("srcbillid");
            String orderid_inbillid = orderid + "_" + inbillid;
            List<DynamicObject> list = map.computeIfAbsent(orderid_inbillid, k -> new ArrayList<>(4));
            list.add(dyn);
        }
        List<DynamicObject> mergeDyns = new ArrayList<>(16);
        for (Map.Entry<String, List<DynamicObject>> entry : map.entrySet()) {
            List<DynamicObject> list = entry.getValue();
            // The remaining notices of a group give up their entries to the first and are
            // discarded; group order follows HashMap iteration and is not fixed.
            DynamicObject mergeDyn = list.get(0);//取第一个作为合并后的数据
            DynamicObjectCollection billentry = mergeDyn.getDynamicObjectCollection("billentry");
            for (int i = 1; i < list.size(); i++) {
                DynamicObject tempdyn = list.get(i);
                billentry.addAll(tempdyn.getDynamicObjectCollection("billentry"));
            }
            mergeDyns.add(mergeDyn);
        }
        return mergeDyns;
    }


    /**
     * For each entry, the first inbound bill iterated keeps the notice itself, while every further
     * inbound bill gets a cloned notice; entries with no inbound data stay unchanged.
     */
    private void dealTarget(List<DynamicObject> dyns, Map<Long, Map<Long, List<Map<String, Object>>>> solarderEntryMap, String entityNumber) {
        Map<Long, List<Map<String, Object>>> inbillMap = new HashMap<>(16);//入库单id,入库单分录行数据
        List<DynamicObject> addList = new ArrayList<>(16);//需要新增的发货通知单(分录在不同的入库单下)
        for (DynamicObject dyn : dyns) {
            DynamicObjectCollection billentry = dyn.getDynamicObjectCollection("billentry");//目标单的分录
            List<DynamicObject> addnewRowList = new ArrayList<>(16);
            // Holds a single inbound bill id per notice, so the notice is linked only to the first
            // inbound bill of the last entry that had one.
            Map<String, Object> paramMap = new HashMap<>(8);//关联关系参数
            for (DynamicObject row : billentry) {
                Long srcbillentryid = row.getLong("srcbillentryid");
                inbillMap = solarderEntryMap.get(srcbillentryid);
                if (inbillMap == null || inbillMap.isEmpty()) {
                    continue;
                }
                int inbillindex = 0;
                //一条分录根据关联的入库单生成不同的单据和分录行
                for (Map.Entry<Long, List<Map<String, Object>>> tmap : inbillMap.entrySet()) {
                    List<Map<String, Object>> value = tmap.getValue();
                    Long inbillid = tmap.getKey();
                    if (inbillindex > 0) {
                        //克隆单据并设置单据数据和分录数据
                        DynamicObject addDyn = setAddDeliverData(dyn, srcbillentryid, value, inbillid, entityNumber);
                        addList.add(addDyn);
                        continue;
                    }
                    paramMap.put("id", inbillid);
                    // Rescales the row in place; its ratio carries into later clones. Example:
                    // order entry baseqty 100 and qty 100, inbound bills A 30 and B 70: the row
                    // becomes qty 30, then B's clone gets 30*70/30 = 70.
                    setAddDeliverEntryData(value, row, srcbillentryid, addnewRowList);
                    inbillindex++;
                }
            }
            if (!addnewRowList.isEmpty()) {
                // Added after the loop so the loop over billentry never walks the rows it is
                // producing.
                billentry.addAll(addnewRowList);
            }
            if (!paramMap.isEmpty()) {
                bulidLink(dyn, paramMap, entityNumber);
            }
        }
        if (!addList.isEmpty()) {
            // Clones are appended after every notice has been processed, so they are not split
            // again here.
            dyns.addAll(addList);
        }
    }

    /**
     * The clone is taken after the current row was already rescaled for the first inbound bill,
     * and before bulidLink ran on the original.
     */
    private DynamicObject setAddDeliverData(DynamicObject dyn, Long srcbillentryid, List<Map<String, Object>> value, Long inbillid, String entityNumber) {
        DynamicObject newdyn = (DynamicObject) OrmUtils.clone(dyn, true, true);
        List<DynamicObject> addnewRowList2 = new ArrayList<>(16);
        DynamicObjectCollection targetEntrysNew = newdyn.getDynamicObjectCollection("billentry");
        // Keeps only the entries from this sales order entry, so the clone carries no rows of
        // other order entries.
        targetEntrysNew.removeIf(k -> !srcbillentryid.equals(k.getLong("srcbillentryid")));
        newdyn.set("id", ID.genLongId());
        // Fresh ids keep the clone and its entries from sharing primary keys with the notice they
        // were copied from.
        targetEntrysNew.forEach(k -> k.set("id", ID.genLongId()));
        for (DynamicObject row : targetEntrysNew) {
            setAddDeliverEntryData(value, row, srcbillentryid, addnewRowList2);
        }
        if (!addnewRowList2.isEmpty()) {
            targetEntrysNew.addAll(addnewRowList2);
        }
        //设置关联关系
        Map<String, Object> paramMap = new HashMap<>(8);
        paramMap.put("id", inbillid);
        // The clone links to its own inbound bill, giving mergeTarget a distinct key for it.
        bulidLink(newdyn, paramMap, entityNumber);
        return newdyn;
    }

    /**
     * @Description:
     * values:分录内需要生成的入库单分录相关数据
     * row:发货通知单的分录数据
     * srcbillentryid:分录对应的销售订单分录id
     * addnewRowList:需要新增的分录集合
     * @Return: void
     */
    private void setAddDeliverEntryData(List<Map<String, Object>> values, DynamicObject row, Long srcbillentryid, List<DynamicObject> addnewRowList) {
        // The first inbound entry's data rewrites row itself; each later one clones row, which at
        // that point already holds the first entry's values, and setEntryData rescales from those.
        int index = 0;
        for (Map<String, Object> map : values) {
            if (index > 0) {
                logger.info("index---" + index + "---addnew--" + map);
                DynamicObject rownew = (DynamicObject) OrmUtils.clone(row, true, true);
                setEntryData(rownew, map, srcbillentryid);
                addnewRowList.add(rownew);
                index++;
                continue;
            }
            setEntryData(row, map, srcbillentryid);
            index++;
        }
    }

    /**
     * @Description: 设置分录行内的单位、辅助属性和数量(按基本单位数量比例计算对应的数量)
     * @Param: [row, map, srcbillentryid]
     * @Return: void
     */
    private void setEntryData(DynamicObject row, Map<String, Object> map, Long srcbillentryid) {
        // Quantities are scaled by the ratio of the inbound entry's baseqty to the row's current
        // baseqty; units and the auxiliary property are reloaded from the ids in map.
        BigDecimal baseqty = (BigDecimal) map.get("baseqty");
        // Read before baseqty is overwritten below; setting baseqty first would make every ratio 1
        // and leave the quantities unscaled.
        BigDecimal srcbaseqty = row.getBigDecimal("baseqty");
        logger.info("srcbillentryid---" + srcbillentryid + "----srcbaseqty--" + srcbaseqty + "----baseqty--" + baseqty);
        // A null or zero id in map clears the field, because getCatchData then returns null.
        row.set("auxunit", getCatchData("unit2nd", "bd_measureunits", map));
        row.set("baseunit", getCatchData("baseunit", "bd_measureunits", map));
        row.set("auxpty", getCatchData("auxpty", "bd_flexauxprop", map));
        BigDecimal qty = row.getBigDecimal("qty");
        logger.info("" + srcbillentryid + "----srcbaseqty--" + srcbaseqty + "----baseqty--" + baseqty + "---qty--" + qty);
        BigDecimal auxqty = row.getBigDecimal("auxqty");
        row.set("qty", dealDevideQty(baseqty, srcbaseqty, qty));
        row.set("auxqty", dealDevideQty(baseqty, srcbaseqty, auxqty));
        row.set("baseqty", baseqty);
        BigDecimal deliverbaseqtydown = row.getBigDecimal("deliverbaseqtydown");
        BigDecimal deliverqtydown = row.getBigDecimal("deliverqtydown");
        BigDecimal deliverqtyup = row.getBigDecimal("deliverqtyup");
        BigDecimal deliverbaseqtyup = row.getBigDecimal("deliverbaseqtyup");
        row.set("deliverbaseqtydown", dealDevideQty(baseqty, srcbaseqty, deliverbaseqtydown));
        row.set("deliverqtydown", dealDevideQty(baseqty, srcbaseqty, deliverqtydown));
        row.set("deliverqtyup", dealDevideQty(baseqty, srcbaseqty, deliverqtyup));
        row.set("deliverbaseqtyup", dealDevideQty(baseqty, srcbaseqty, deliverbaseqtyup));
    }

    private BigDecimal dealDevideQty(BigDecimal baseqty, BigDecimal srcbaseqty, BigDecimal destqty) {
        // Computes destqty * baseqty / srcbaseqty at 10 decimal places, rounding half up; for
        // example 100 * 30 / 70 gives 42.8571428571. A zero srcbaseqty makes divide throw
        // ArithmeticException and a null destqty throws NullPointerException.
        return destqty.multiply(baseqty).divide(srcbaseqty, 10, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * @Description: 构造关联关系
     * @Return: void
     */
    private void bulidLink(DynamicObject targetRow, Map<String, Object> map, String entityNumber) {
        // Inserts a link row at index 0 that points at the inbound bill's table, with both the
        // source bill id and the source row id set to the inbound bill id; mergeTarget reads that
        // first row's _sid.
        String lkName = "billhead_lk";
        TableDefine srcTableDefine = EntityMetadataCache.loadTableDefine(entityNumber, entityNumber);//入库单
        DynamicObjectCollection linkRows = targetRow.getDynamicObjectCollection(lkName);
        DynamicObject linkRow = new DynamicObject(linkRows.getDynamicObjectType());
        linkRow.set(lkName + "_stableid", srcTableDefine.getTableId());
        linkRow.set(lkName + "_sbillid", map.get("id"));
        linkRow.set(lkName + "_sid", map.get("id"));
        linkRows.add(0, linkRow);
    }

    /**
     * Returns null when the key is absent or zero, otherwise the cached record with only its id
     * loaded; values in map come from Row.getLong, so the cast holds.
     */
    private DynamicObject getCatchData(String key, String entityName, Map<String, Object> map) {
        DynamicObject catchData = null;
        if (map.get(key) != null && Long.compare((Long) map.get(key), 0L) != 0) {
            catchData = BusinessDataServiceHelper.loadSingleFromCache(entityName, "id", new QFilter[]{new QFilter("id", "=", map.get(key))});
        }
        return catchData;
    }

    /**
     * @Description: 根据分录id查询销售订单
     * @Return: java.util.Map<java.lang.Long, java.lang.Long>
     */
    private Map<Long, Long> getSalOrderEntryIdToId(Map<Long, Long> salOrderEntryIds) {
        // Returns sales order entry id to order id for entries that pass all four filters.
        Map<Long, Long> salOrderEntryIdToId = new HashMap<>();
        List<QFilter> qFilters = new ArrayList<>(3);
        Set<Long> orderEntryIds = new HashSet<>(16);
        Set<Long> materialIds = new HashSet<>(16);
        salOrderEntryIds.forEach((key, value) -> {
            orderEntryIds.add(key);
            materialIds.add(value);
        });
        // The entry ids and material ids go in as two separate IN filters, so an entry passes if
        // its material matches any requested material, not only the one paired with it.
        qFilters.add(new QFilter("billentry.id", "in", orderEntryIds));
        qFilters.add(new QFilter("billentry.material.masterid", "in", materialIds));//匹配物料
        // Fixed bill type and business type ids; orders of any other type are dropped and never
        // pushed.
        qFilters.add(new QFilter("billtype", "=", 2260138993909878784L));
        qFilters.add(new QFilter("biztype", "=", 1478411487646073856L));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("query-sm_salorder", "sm_salorder",
                "billentry.id entryid,id", qFilters.toArray(new QFilter[3]), null, -1)) {
            for (Row row : dataSet) {
                salOrderEntryIdToId.put(row.getLong("entryid"), row.getLong("id"));
            }
        }
        return salOrderEntryIdToId;
    }

    /**
     * Reads inbound entries whose bizsource bill type is "sm_salorder" and whose productiondomain
     * is "A", fills solarderEntryMap the same way as getSalOrderIdMapByBotp, and returns sales
     * order entry id to material master id.
     */
    private Map<Long, Long> getSalOrderIdMap(String entityNumber, List<Long> mftmanuinbillIds, Map<Long, Map<Long, List<Map<String, Object>>>> solarderEntryMap) {
        String strsql = "id,billentry.material.masterid,billentry.id,billentry.manuentryid " +
                ",billentry.bizsourcebillid,billentry.bizsourceentryid,billentry.baseqty,billentry.baseunit,billentry.unit2nd,billentry.unit,billentry.auxpty";
        QFilter qf = new QFilter("id", "in", mftmanuinbillIds).and(new QFilter("productiondomain", "=", "A"));
        qf.and(new QFilter("billentry.bizsourcebilltypee", "=", "sm_salorder"));
        Map<Long, Long> bizsourceEntryIdSet = new HashMap<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("query-" + entityNumber, entityNumber, strsql, qf.toArray(), null, -1)) {
            for (Row row : dataSet) {
                Long bizsourcebillid = row.getLong("billentry.bizsourcebillid");
                Long bizsourceentryid = row.getLong("billentry.bizsourceentryid");
                Long materialmasterid = row.getLong("billentry.material.masterid");
                Long id = row.getLong("id");
                Long entryid = row.getLong("billentry.id");
                BigDecimal baseqty = row.getBigDecimal("billentry.baseqty");
                Long baseunit = row.getLong("billentry.baseunit");
                Long unit2nd = row.getLong("billentry.unit2nd");
                Long unit = row.getLong("billentry.unit");
                Long flexfield = row.getLong("billentry.auxpty");
                // Entries with a zero sales order id or a zero order entry id are skipped and
                // produce no delivery notice data.
                if (Long.compare(bizsourceentryid, 0L) != 0 && Long.compare(bizsourcebillid, 0L) != 0) {
                    bizsourceEntryIdSet.put(bizsourceentryid, materialmasterid);
                    List<Map<String, Object>> inbillentryMap = new ArrayList<>(16);
                    Map<Long, List<Map<String, Object>>> inbillMap = new HashMap<>(16);
                    Map<String, Object> tempMap = new HashMap<>(16);
                    // The same get-or-create pattern as the tracker path: entries of one inbound
                    // bill from one order entry end up in a single list.
                    if (solarderEntryMap.containsKey(bizsourceentryid)) {
                        inbillMap = solarderEntryMap.get(bizsourceentryid);
                    }
                    if (inbillMap.containsKey(id)) {
                        inbillentryMap = inbillMap.get(id);
                    }
                    tempMap.put("entryid", entryid);
                    tempMap.put("id", id);
                    tempMap.put("baseqty", baseqty);
                    tempMap.put("baseunit", baseunit);
                    tempMap.put("unit2nd", unit2nd);
                    tempMap.put("unit", unit);
                    tempMap.put("auxpty", flexfield);
                    tempMap.put("bizsourcebillid", bizsourcebillid);
                    tempMap.put("materialmasterid", materialmasterid);
                    inbillentryMap.add(tempMap);
                    inbillMap.put(id, inbillentryMap);
                    solarderEntryMap.put(bizsourceentryid, inbillMap);
                }
            }
        }
        return bizsourceEntryIdSet;
    }
}
