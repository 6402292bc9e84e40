/*
 * Checks the work orders behind a bill's entries before audit or unaudit. validate walks every
 * bill entry, sorts its source-entry id and work-order entry id by the source entity named on the
 * entry, and loads work-order header and entry status into one map keyed by work-order entry id.
 * The operation key then picks checkAudit, which also loads the source stock lists and compares
 * quantities, or checkPomMftOrder, which also requires the work-order entry to be released. Both
 * walk the entries again in the same order, so each message's row number is the one-based entry
 * index. Errors are recorded per bill and never stop the loop.
 */
package kd.scmc.im.opplugin.mdc;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.common.mdc.enums.BillTypeEnum;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;

import org.apache.commons.lang3.StringUtils;

public class MFTReqOutBillValidator extends AbstractValidator {

    @Override
    public void validate() {

        // The trace span is closed by try-with-resources when validation ends, including when a
        // check throws.
        try (TraceSpan span = Tracer.create("MFTReqOutBillValidator", "validate")) {
            String operate = this.getOperateKey();

            // There is one pair of sets per supported source entity: source stock-list entry ids
            // and the work-order entry ids those entries point to. An entry naming any other
            // source entity lands in none of them.
            Set<Long> manuEntryId = new HashSet<>(16);
            Set<Long> mroManuEntryId = new HashSet<>(16);
            Set<Long> propManuEntryId = new HashSet<>(16);
            Set<Long> mainBillEntryId = new HashSet<>(16);
            Set<Long> mroMainBillEntryId = new HashSet<>(16);
            Set<Long> propMainBillEntryId = new HashSet<>(16);
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject obj = dataEntities[i].getDataEntity();
                for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                    DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                    //新增或者来源单据不为空的数据才需要进行校验
                    if (entryObj.getLong("mainbillentryid") > 0 || entryObj.getBoolean("isadd")) {
                        // Only entries with a positive source entry id, or flagged as added, reach
                        // this point. An added entry without a source still adds its ids, even if
                        // they are zero.
                        if ("pom_mftstock".equals(entryObj.getString("mainbillentity"))) {
                            mainBillEntryId.add(entryObj.getLong("mainbillentryid"));
                            manuEntryId.add(entryObj.getLong("manuentryid"));
                        } else if ("pom_mrostock".equals(entryObj.getString("mainbillentity"))) {
                            mroMainBillEntryId.add(entryObj.getLong("mainbillentryid"));
                            mroManuEntryId.add(entryObj.getLong("manuentryid"));
                        } else if ("prop_mftstock".equals(entryObj.getString("mainbillentity"))) {
                            propMainBillEntryId.add(entryObj.getLong("mainbillentryid"));
                            propManuEntryId.add(entryObj.getLong("manuentryid"));
                        }
                    }
                }
            }
            //获取生产工单表头状态、字段
            Map<String, Map<String, String>> mftOrder = this.getMftOrder(manuEntryId, "pom_mftorder");
            // putAll replaces values that have the same entry-id key, so when an id is found in
            // several order entities the last query wins.
            mftOrder.putAll(this.getMftOrder(mroManuEntryId, "pom_mroorder"));
            mftOrder.putAll(this.getMftOrder(propManuEntryId, "prop_mftorder"));
            // The pom_mftstock work-order entry ids are also looked up in prop_mftorder. This
            // parallels checkAudit, which also looks their source ids up in prop_mftstock.
            mftOrder.putAll(this.getMftOrder(manuEntryId, "prop_mftorder"));
            // Any operation key other than audit or unaudit passes without checks.
            switch (operate) {
                case "audit":
                    //审核
                    this.checkAudit(mainBillEntryId, mroMainBillEntryId, propMainBillEntryId, mftOrder);
                    break;
                case "unaudit":
                    //反审核
                    this.checkPomMftOrder(mftOrder);
                    break;
            }
        }

    }

    /**
     * 单据逻辑校验
     */
    private void checkAudit(Set<Long> mainBillEntryId, Set<Long> mroMainBillEntryId, Set<Long> propMainBillEntryId, Map<String, Map<String, String>> mftOrder) {
        //组件清单
        Map<String, Map<String, Object>> mftStock = MftReqOutBillUtil.getMftStockByMainBillEntryIds(mainBillEntryId, "pom_mftstock");
        mftStock.putAll(MftReqOutBillUtil.getMftStockByMainBillEntryIds(mroMainBillEntryId, "pom_mrostock"));
        mftStock.putAll(MftReqOutBillUtil.getMftStockByMainBillEntryIds(propMainBillEntryId, "prop_mftstock"));
        //组件清单分录id也在流程用料清单中查询
        mftStock.putAll(MftReqOutBillUtil.getMftStockByMainBillEntryIds(mainBillEntryId, "prop_mftstock"));
        // Each entry runs a fixed chain: the work order is set, the work order was found, the work
        // order is audited ("C"), then the quantity checks. The first failing step adds one
        // message and skips the rest of that entry.
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);

                //如果生产工单为空，添加错误信息
                if (0 == entryObj.getLong("manubillid")) {

                    this.addErrorMessage(dataEntities[i],
                            String.format(ResManager.loadKDString("第%1$s行分录生产工单为空，请检查数据的正确性。", "MFTReqOutBillValidator_14", "scmc-mm-mdc", new Object[0]),
                                    j + 1));
                    continue;
                }
                // The lookup uses the entry's work-order entry id as a string, matching how
                // getMftOrder keys its rows. An entry not collected in validate (no source and not
                // added) reports the order as missing, unless another entry collected the same id.
                Map<String, String> manuObj = mftOrder.get(entryObj.getString("manuentryid"));
                if (manuObj == null) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第%1$s行分录生产工单不存在，审核失败。",
                            "MFTReqOutBillValidator_15", "scmc-mm-mdc", new Object[0]), j + 1));
                    continue;
                }

                if (!"C".equals(manuObj.get("billstatus"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第%1$s行分录生产工单非审核状态，审核失败。",
                            "MFTReqOutBillValidator_16", "scmc-mm-mdc", new Object[0]), j + 1));
                    continue;
                }
                //获取库存事务的收发类型
                DynamicObject transObj = obj.getDynamicObject("invscheme").getDynamicObject("transceivertype");
                // If the bill's inventory scheme has no transceiver type, the entry passes once
                // the status checks succeed, and the empty-source check below is skipped too.
                if (transObj != null) {
                    // Reloads the full transceiver type from cache so that its bizdirection and
                    // transceiver fields can be read.
                    transObj = BusinessDataServiceHelper.loadSingleFromCache(transObj.getPkValue(), transObj.getDataEntityType().getName());
                    //来源单据不为空时,比较退料数量、补料数量、领料数量,是否允许负库存、超发控制
                    if (null != entryObj.getString("mainbillentity") && !"".equals(entryObj.getString("mainbillentity"))) {

                        // If no stock row exists for the source entry id, no quantity check runs
                        // and no error is added.
                        Map<String, Object> stockObj = mftStock.get(entryObj.getString("mainbillentryid"));

                        if (null != stockObj) {
                            //流程用料清单未审核,不能对分录进行审核
                            if (propMainBillEntryId.contains(Long.parseLong(entryObj.getString("mainbillentryid")))
                                    && !"C".equals(stockObj.get("billstatus"))) {
                                this.addErrorMessage(dataEntities[i],
                                        String.format(
                                                ResManager.loadKDString("对应的流程用料清单未审核，审核失败。", "MFTReqOutBillValidator_25",
                                                        "scmc-mm-mdc", new Object[0])));
                            } else {
                                // These quantities come from the source stock entry and are used
                                // together with the entry's base quantity below.
                                BigDecimal actQty = (BigDecimal) stockObj.get("stockentry.actissueqty");
                                BigDecimal rejQty = (BigDecimal) stockObj.get("stockentry.rejectedqty");
                                BigDecimal feedQty = (BigDecimal) stockObj.get("stockentry.feedingqty");
                                // An error needs every condition to hold: the B/0/1 over-issue
                                // combination is absent, the stock entry forbids negative stock,
                                // direction is "1" and transceiver "0", and base quantity plus
                                // rejected minus feeding exceeds issued. Example: base 5, rejected
                                // 2, feeding 1, issued 5 gives 5+2-1=6 > 5, so audit fails; with
                                // issued 6 it passes.
                                if (!("B".equals(stockObj.get("stockentry.overissuecontrl"))  //超发控制
                                        && "0".equals(transObj.getString("bizdirection"))
                                        && "1".equals(transObj.getString("transceiver")))
                                        && Boolean.FALSE.equals(stockObj.get("stockentry.iscannegative"))  //允许负库存
                                        && "1".equals(transObj.getString("bizdirection"))
                                        && "0".equals(transObj.getString("transceiver"))
                                        && entryObj.getBigDecimal("baseqty").add(rejQty).subtract(feedQty).compareTo(actQty) > 0) {
                                    this.addErrorMessage(dataEntities[i],
                                            String.format(ResManager.loadKDString("第%1$s行分录退料数量“%2$s”减去组件清单补料数量“%3$s”超过组件清单领料数量“%4$s”，审核失败。",
                                                    "MFTReqOutBillValidator_19", "scmc-mm-mdc", new Object[0]), j + 1,
                                                    entryObj.getBigDecimal("baseqty").stripTrailingZeros().toPlainString(),
                                                    feedQty.stripTrailingZeros().toPlainString(), actQty.stripTrailingZeros().toPlainString()));
                                    continue;
                                }
                            }
                        }
                    } else {
                        // This is reached only when a transceiver type exists and the entry's
                        // source entity is null or empty.
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第%1$s行分录来源单据为空，请检查数据的正确性。",
                                "MFTReqOutBillValidator_18", "scmc-mm-mdc", new Object[0]), j + 1));
                        continue;
                    }
                }
            }
        }
    }

    /**
     * 反审核校验生产工单
     */
    private void checkPomMftOrder(Map<String, Map<String, String>> mftOrder) {
        // Runs the same per-entry chain as checkAudit (order set, found, audited) and then adds a
        // plan-status check.
        for (int i = 0; i < dataEntities.length; i++) {

            DynamicObject obj = dataEntities[i].getDataEntity();

            for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {

                DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);

                //如果生产工单为空，添加错误信息
                if (0 == entryObj.getLong("manubillid")) {

                    this.addErrorMessage(dataEntities[i],
                            String.format(ResManager.loadKDString("第%1$s行分录生产工单为空，请检查数据的正确性。", "MFTReqOutBillValidator_20", "scmc-mm-mdc", new Object[0]),
                                    j + 1));
                    continue;
                }
                Map<String, String> manuObj = mftOrder.get(entryObj.getString("manuentryid"));

                if (manuObj == null) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第%1$s行分录生产工单不存在，审核失败。",
                            "MFTReqOutBillValidator_15", "scmc-mm-mdc", new Object[0]), j + 1));
                    continue;
                }

                if (!"C".equals(manuObj.get("billstatus"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第%1$s行分录生产工单非审核状态，审核失败。",
                            "MFTReqOutBillValidator_21", "scmc-mm-mdc", new Object[0]), j + 1));
                    continue;
                }

                // True when the bill has no splitorrestruct property or the property is false.
                // Split or restructure bills therefore skip the plan-status check.
                boolean nonsplitorrestruct = !obj.containsProperty("splitorrestruct") ||
                        (obj.containsProperty("splitorrestruct") && !obj.getBoolean("splitorrestruct"));

                //反审核判断生产工单计划状态为下达状态
                if (nonsplitorrestruct && !StringUtils.equals("C", manuObj.get("planstatus"))) {
                    // The bill type name from entityKey fills both the first and the last
                    // placeholder. The work-order number and entry seq come from the map built in
                    // getMftOrder.
                    String format = String.format(ResManager.loadKDString("%1$s对应的生产工单%2$s第%3$s行的计划状态不为下达，%4$s反审核失败。",
                            "MFTReqOutBillValidator_22", "scmc-mm-mdc", new Object[0]), BillTypeEnum.getValue(entityKey), manuObj.get("billno"), manuObj.get("seq"), BillTypeEnum.getValue(entityKey));

                    this.addErrorMessage(dataEntities[i], format);
                }
            }
        }
    }

    /**
     * 生产工单分录id-生产工单
     */
    private Map<String, Map<String, String>> getMftOrder(Set<Long> manuEntryId, String entity) {

        // Builds one map per work-order entry, keyed by the entry id as a string. It copies the
        // header id, number and status plus the entry id, bizstatus, planstatus and seq, all as
        // strings; the other selected fields are not copied. Several entries of one order each get
        // their own map carrying the same header values.
        String algoKey = "queryMftOrder";
        String selectFields = "id,billno,billstatus,treeentryentity.id,treeentryentity.seq,treeentryentity.producttype,treeentryentity.material,treeentryentity.iscontrolqty,treeentryentity.inwarmax,treeentryentity.inwarmin,treeentryentity.quainwaqty,treeentryentity.waitcheckqty,treeentryentity.unquainwaqty,treeentryentity.scrinwaqty,treeentryentity.bizstatus,treeentryentity.planstatus";
        Map<String, Map<String, String>> map = new HashMap<>(256);
        // Restricts the query to the entry ids gathered for this entity.
        QFilter qFilter = new QFilter("treeentryentity.id", "in", manuEntryId);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entity, selectFields, new QFilter[]{qFilter}, "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, String> map1 = new HashMap<>(16);
                map1.put("id", row.getString("id"));
                map1.put("billno", row.getString("billno"));
                map1.put("billstatus", row.getString("billstatus"));
                map1.put("treeentryentity.id", row.getString("treeentryentity.id"));

                //业务状态,计划状态
                map1.put("bizstatus", row.getString("treeentryentity.bizstatus"));
                map1.put("planstatus", row.getString("treeentryentity.planstatus"));
                map1.put("seq", row.getString("treeentryentity.seq"));//工单分录序号

                // A repeated entry id replaces the earlier row's map.
                map.put(row.getString("treeentryentity.id"), map1);
            }

        }
        return map;
    }
}
