/*
 * Checks each entry of the bills being processed against the om_mftorder entry and the stock
 * record it points to, and adds errors or warnings to the bill. validate first gathers every
 * entry's manuentryid and mainbillentryid across all bills. It then loads the order rows in one
 * query and the stock records in one call, so later checks are map lookups. The operate key then
 * picks the rule set. Audit checks order status and, for some transceiver types, returned quantity
 * against issued quantity; unaudit runs checkPomMftOrder; chargeagainst rejects split-or-restruct
 * bills, runs validateOmOrder, then keeps the remaining in-process quantity from going below zero.
 */
package kd.scmc.im.opplugin.mdc.omoutbill;

import com.google.common.collect.Sets;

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
import kd.scmc.im.common.mdc.enums.BillTypeEnum;
import kd.scmc.im.common.mdc.enums.OperateEnum;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Works on the inherited dataEntities array, operate key and entityKey, and every message it adds
 * is tied to the bill at index i of dataEntities.
 */
public class OMReqOutBillValidator extends AbstractValidator {

    /**
     * Adds the header flags and entry fields that validate reads to the set from the parent, so
     * they are requested for the data entities being validated.
     */
    @Override
    public Set<String> preparePropertys()
    {
        Set<String> properties = super.preparePropertys();
        properties.add("splitorrestruct");
        properties.add("isvirtualbill");
        properties.add("billentry.manuentryid");
        properties.add("billentry.mainbillentryid");
        properties.add("billentry.baseqty");
        return properties;
    }

    
    /**
     * Runs one of three rule sets chosen by the operate key, and any other key adds no messages.
     * Messages only build up, so one bill can collect several errors from different entries or
     * checks.
     */
    @Override
    public void validate() {

        String operate = this.getOperateKey();
        // Sets drop ids shared by several entries or bills, so each id is looked up once. This
        // first pass only gathers ids, and all checks come after the bulk lookups.
        Set<Long> manuEntryId = new HashSet<>(10);
        Set<Long> mainBillEntryId = new HashSet<>(10);
        // 查询对象
        for (int i = 0; i < this.dataEntities.length; i++) {
            // 获取数据包
            DynamicObject obj = this.dataEntities[i].getDataEntity();
            // 遍历数据包
            for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                manuEntryId.add(Long.valueOf(entryObj.getLong("manuentryid")));
                mainBillEntryId.add(Long.valueOf(entryObj.getLong("mainbillentryid")));
            }
        }

        // Order rows are keyed by order entry id as a string. Ids with no matching row are simply
        // absent, which the checks below report as an order that does not exist.
        Map<String,Map<String, String>>  mftOrder = getMftOrder(manuEntryId);
        // Stock records are keyed by main bill entry id as a string, and each map holds the
        // stockentry.* quantities and flags read below.
        Map<String,Map<String, Object>> mftStock= MftReqOutBillUtil.getMftStockByMainBillEntryIds(mainBillEntryId,"om_mftstock");
        // Business status codes that block audit of a non-virtual bill; chargeagainst builds an
        // identical set for validateOmOrder.
        Set<String> orderBizStatus = Sets.newHashSet(new String[] { "B", "C", "D"});
        switch (operate) {
            case "audit":
                for (int i = 0; i < this.dataEntities.length; i++) {
                    // 获取校验数据包
                    DynamicObject obj = this.dataEntities[i].getDataEntity();
                    for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                        // 获取单据体的数据行
                        DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                        // 委外工单校验
                        if (0L == entryObj.getLong("manubillid")) {
                            // A zero manubillid means the entry has no order, so the rest of its
                            // audit checks are skipped. Row numbers are j + 1 because j counts
                            // from zero.
                            addErrorMessage(this.dataEntities[i],
                                String .format(ResManager.loadKDString("请填写第%1$d行分录的委外工单信息。", "OMReqOutBillValidator_0",
                                    "scmc-mm-mdc", new Object[0]), Integer.valueOf(j + 1)));
                            continue;
                        }
                        // The lookup uses manuentryid, not manubillid, because the map holds one
                        // element per order entry.
                        Map<String,String> manuObj = mftOrder.get(entryObj.getString("manuentryid"));
                        if(manuObj==null) {
                            addErrorMessage(this.dataEntities[i],
                                    String .format(ResManager.loadKDString("第%s行分录委外工单不存在，无法审核。", "OMReqOutBillValidator_1",
                                        "scmc-mm-mdc", new Object[0]), Integer.valueOf(j + 1)));
                        }
                        // 2、查询的委外工单必须已审核
                        else if(!"C".equals(manuObj.get("billstatus"))){
                            addErrorMessage(this.dataEntities[i],
                                    String.format(ResManager.loadKDString("第%s行分录委外工单非审核状态，审核失败。", "OMReqOutBillValidator_2",
                                        "scmc-mm-mdc", new Object[0]), Integer.valueOf(j + 1)));

                        }
                        else {
                            // 5、委外工单业务状态为挂起(Suspend)或关闭(Close)，不允许审核
                            String bizStatus = manuObj.get("bizstatus");
                            // Unlike the checks above, this does not skip the rest of the entry,
                            // so the quantity check below can add a second error for the same row.
                            if (!obj.getBoolean("isvirtualbill") && orderBizStatus.contains(bizStatus))
                                addErrorMessage(this.dataEntities[i], String.format(
                                    ResManager.loadKDString("第%1$d行分录的委外工单业务状态为“挂起”或者“关闭”，不允许审核。",
                                        "OMReqOutBillValidator_3", "scmc-mm-mdc", new Object[0]),
                                    new Object[]{Integer.valueOf(j + 1)}));

                            // The transceiver type on the bill's inventory scheme decides the
                            // quantity check. When it is null, no further audit checks run for the
                            // entry.
                            DynamicObject transObj = obj.getDynamicObject("invscheme")
                                    .getDynamicObject("transceivertype");
                            if (transObj != null) {
                                // Reloads the record by its primary key and entity name, so
                                // bizdirection and transceiver are read from the loaded record.
                                transObj = BusinessDataServiceHelper.loadSingleFromCache(transObj.getPkValue(), transObj.getDataEntityType().getName());
                                // A null or empty mainbillentity both lead to the empty-source
                                // error in the else branch.
                                if ( null != entryObj.getString("mainbillentity")&& !"".equals(entryObj.getString("mainbillentity"))) {
                                    Map<String, Object> stockObj = mftStock.get(entryObj.getString("mainbillentryid"));
                                    // An entry whose main bill entry has no stock record passes
                                    // without the quantity check.
                                    if (null == stockObj)
                                        continue;
                                    BigDecimal actQty = (BigDecimal)stockObj.get("stockentry.actissueqty");// 实发数量
                                    BigDecimal rejQty = (BigDecimal)stockObj.get("stockentry.rejectedqty");// 委外退料
                                    BigDecimal feedQty = (BigDecimal)stockObj.get("stockentry.feedingqty");// 委外补料
                                    if (!"B".equals(stockObj.get("stockentry.overissuecontrl")) || !"0".equals(transObj.getString("bizdirection")) || 
                                      !"1".equals(transObj.getString("transceiver"))) {
                                        // Applies when the stock row cannot go negative and the
                                        // type has bizdirection 1 and transceiver 0. Then base
                                        // quantity plus rejected minus feeding must not exceed
                                        // actual issued; e.g. base 5, rejected 2, feeding 1 gives
                                        // 6, an error against issued 5 but not against issued 6.
                                        if (Boolean.FALSE.equals(stockObj.get("stockentry.iscannegative"))
                                                && "1".equals(transObj.getString("bizdirection")) && "0".equals(transObj.getString("transceiver")) 
                                                && entryObj.getBigDecimal("baseqty").add(rejQty).subtract(feedQty).compareTo(actQty) > 0)
                                            addErrorMessage(this.dataEntities[i],
                                              String.format(
                                                ResManager.loadKDString(
                                                  "第%1$d行分录的组件退料基本数量“%2$s”减去组件补料基本数量“%3$s”大于组件实发基本数量“%4$s”，不允许审核。",
                                                  "OMReqOutBillValidator_5", "scmc-mm-mdc", new Object[0]), 
                                                new Object[] { Integer.valueOf(j + 1), entryObj.getBigDecimal("baseqty").stripTrailingZeros()
                                                  .toPlainString(), feedQty.stripTrailingZeros().toPlainString(), actQty.stripTrailingZeros().toPlainString() }));
                                    }
                                } else {
                                    // Reached only when a transceiver type exists; with no type,
                                    // an empty source is not reported.
                                    addErrorMessage(this.dataEntities[i],
                                        String .format(ResManager.loadKDString("第%1$d行分录的来源单据为空，请检查数据的正确性。",
                                            "OMReqOutBillValidator_4", "scmc-mm-mdc", new Object[0]), Integer.valueOf(j + 1)));
                                }
                            }
                        }
                    }
                }
                break;
            case "unaudit":
                // Unaudit checks read only the order rows.
                checkPomMftOrder(mftOrder);
                break;
            case "chargeagainst":
                Set<String> orderBizStatus2 = Sets.newHashSet(new String[] {"B", "C", "D" });
                for (int i = 0; i < dataEntities.length; i++) {
                    // 获取校验数据包
                    DynamicObject obj = this.dataEntities[i].getDataEntity();
                    // containsProperty guards entities that lack the field. A split-or-restruct
                    // bill gets one error, and none of its entries are checked.
                    if (obj.containsProperty("splitorrestruct") && obj.getBoolean("splitorrestruct")) {
                        addErrorMessage(this.dataEntities[i],
                            ResManager.loadKDString("分割改制生成的单据不允许冲销。", "MFTReqProBillValidator_13",
                                "scmc-mm-mdc", new Object[0]));
                        continue;
                    }
                    // Order errors added here do not stop the quantity loop below for the same
                    // bill.
                    validateOmOrder(obj, mftOrder, orderBizStatus2, i);
                    for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                        // 获取单据体的数据行
                        DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                        BigDecimal qty = entryObj.getBigDecimal("baseqty");
                        // Entries whose main bill entry has no stock record are skipped.
                        Map<String,Object> manuObj = mftStock.get(entryObj.getString("mainbillentryid"));
                        if(manuObj==null) {
                            continue;
                        }
                        BigDecimal actissueQty = (BigDecimal)manuObj.get("stockentry.actissueqty");
                        BigDecimal rejectedQty = (BigDecimal)manuObj.get("stockentry.rejectedqty");
                        BigDecimal feedingQty = (BigDecimal)manuObj.get("stockentry.feedingqty");
                        BigDecimal useQty = (BigDecimal)manuObj.get("stockentry.useqty");
                        actissueQty = actissueQty.subtract(qty);
                        // Remaining in-process quantity after this reversal is issued minus this
                        // entry's base quantity, minus rejected, minus used, plus feeding. E.g.
                        // issued 10, base 4, rejected 3, used 5, feeding 1 gives 6 - 3 - 5 + 1 =
                        // -1.
                        BigDecimal remainQty = actissueQty.subtract(rejectedQty).subtract(useQty).add(feedingQty);
                        // A negative remainder matters only when the stock row's transaction type
                        // is a return type. A returncontrol of A adds a warning, B adds an error,
                        // and any other value adds nothing.
                        if (remainQty.compareTo(BigDecimal.ZERO) < 0&& (Boolean)manuObj.get("transactiontypeid.isreturn")) {
                            if ("A".equals(manuObj.get("transactiontypeid.returncontrol"))) {
                                // The message names the stock bill number, its entry seq and the
                                // display text of the current operation from OperateEnum.
                                String format = String.format(ResManager.loadKDString("第%1$d行分录对应委外组件清单“%2$s” 第%3$s行分录的“在制数量”为负数，是否继续%4$s？",
                                    "OMReqOutBillValidator_9","scmc-mm-mdc", new Object[0]),
                                    j + 1,manuObj.get("billno"),manuObj.get("stockentry.seq"), OperateEnum.getValue(operate));
                                this.addWarningMessage(dataEntities[i], format);
                            }
                            else if ("B".equals(manuObj.get("transactiontypeid.returncontrol"))) {
                                final String format2 = String.format(ResManager.loadKDString("第%1$d行分录对应的委外组件清单“%2$s” 第%3$s行分录“在制数量”为负数，不允许%4$s。",
                                    "OMReqOutBillValidator_10", "scmc-mm-mdc", new Object[0]),
                                    j + 1,manuObj.get("billno"),manuObj.get("stockentry.seq"), OperateEnum.getValue(operate));
                                this.addErrorMessage(dataEntities[i], format2);
                            }
                        }
                    }
                }
            // chargeagainst reaches this label by falling through, and it adds nothing more.
            default:
                break;
        }
    }
    
    
     /**
      * Applies the audit branch's order checks to the bill at index i: no order, order not found,
      * bill status not C, and for non-virtual bills a business status in the given set. Each entry
      * gets at most one of the first three errors, with the same message keys as audit.
      */
     private void validateOmOrder( DynamicObject obj,Map<String, Map<String, String>>  mftOrder,Set<String> orderBizStatus,int i) {
        
           
            // 遍历数据包
            for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                // 委外工单校验
                if (0L == entryObj.getLong("manubillid")) {
                    this.addErrorMessage(this.dataEntities[i],
                        String.format(ResManager.loadKDString("请填写第%1$d行分录的委外工单信息。", "OMReqOutBillValidator_0",
                                "scmc-mm-mdc", new Object[0]), Integer.valueOf(j + 1)));
                } else {
                    Map<String,String> manuObj = mftOrder.get(entryObj.getString("manuentryid"));
                    if(manuObj==null) {
                        addErrorMessage(this.dataEntities[i],
                                String.format(ResManager.loadKDString("第%s行分录委外工单不存在，无法审核。", "OMReqOutBillValidator_1",
                                        "scmc-mm-mdc", new Object[0]), Integer.valueOf(j + 1)));
                      
                    }
                    // 2、查询的委外工单必须已审核
                    else if(!"C".equals(manuObj.get("billstatus"))){
                        addErrorMessage(this.dataEntities[i],
                                String.format(ResManager.loadKDString("第%s行分录委外工单非审核状态，审核失败。", "OMReqOutBillValidator_2",
                                        "scmc-mm-mdc", new Object[0]), Integer.valueOf(j + 1)));
                       
                    }
                    else {
                      
                     // 5、委外工单业务状态为挂起(Suspend)或关闭(Close)，不允许审核
                        String bizStatus = manuObj.get("bizstatus");
                        if (!obj.getBoolean("isvirtualbill") && orderBizStatus.contains(bizStatus)) {
                            addErrorMessage(this.dataEntities[i], String.format(
                                ResManager.loadKDString("第%1$d行分录的委外工单业务状态为“挂起”或者“关闭”，不允许审核。",
                                    "OMReqOutBillValidator_3", "scmc-mm-mdc", new Object[0]),
                                new Object[] {j + 1}));
                       }
                    }
                }
            }
     }
    
       /**
        * For every bill, each entry needs an order id and a found order row with bill status C.
        * Unless the bill is flagged splitorrestruct, the order entry also needs business status A
        * and plan status C. The no-order and status messages use their own keys, _6 and _7.
        */
       private void checkPomMftOrder(Map<String, Map<String, String>>  mftOrder) {
   
        // 查询对象
        for (int i = 0; i < this.dataEntities.length; i++) {
            // 获取数据包
            DynamicObject obj = this.dataEntities[i].getDataEntity();
            // 遍历数据包
            for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                // 委外工单校验
                if (0L == entryObj.getLong("manubillid")) {
                    this.addErrorMessage(this.dataEntities[i],
                        String.format(ResManager.loadKDString("第%s行分录委外工单为空，请检查数据的正确性。", "OMReqOutBillValidator_6",
                                "scmc-mm-mdc", new Object[0]), Integer.valueOf(j + 1)));
                } else {
                    Map<String,String> manuObj = mftOrder.get(entryObj.getString("manuentryid"));
                    if(manuObj==null) {
                        addErrorMessage(this.dataEntities[i],
                                String.format(ResManager.loadKDString("第%s行分录委外工单不存在，无法审核。", "OMReqOutBillValidator_1",
                                        "scmc-mm-mdc", new Object[0]), Integer.valueOf(j + 1)));
                    }
                    // 2、查询的委外工单必须已审核
                    else if(!"C".equals(manuObj.get("billstatus"))){
                        addErrorMessage(this.dataEntities[i],
                                String.format(ResManager.loadKDString("第%s行分录委外工单不为审核状态，审核失败。", "OMReqOutBillValidator_7",
                                        "scmc-mm-mdc", new Object[0]), Integer.valueOf(j + 1)));
                       
                    }
                    else {
                    // Split-or-restruct bills skip only the business and plan status rule, not the
                    // checks above.
                    boolean splitorrestruct = obj.getBoolean("splitorrestruct");
                        // 非分割改制生成的单据，委外工单业务状态须为"A"且计划状态须为"C"
                        if(!splitorrestruct) {
                        if ((!StringUtils.equals("A", manuObj.get("bizstatus")))
                                || (!StringUtils.equals("C",manuObj.get("planstatus")))) {
                            // The bill type name from entityKey fills both the first and last
                            // placeholders, and the order's billno and entry seq come from the row
                            // map.
                            String format = String.format(ResManager.loadKDString(
                                "%1$s对应的委外工单%2$s第%3$s行的计划状态不为下达或者业务状态不为正常，%4$s反审核失败。", "OMReqOutBillValidator_8",
                                "scmc-mm-mdc", new Object[0]),
                                BillTypeEnum.getValue(this.entityKey),
                                manuObj.get("billno"),
                                manuObj.get("seq"),
                                BillTypeEnum.getValue(this.entityKey));

                            addErrorMessage(dataEntities[i], format);
                        }
                    }
                }

                }
            }

        }
      
    }
    
    
	/**
	 * 描述：获取委外工单相关信息
	 */
    private Map<String,Map<String, String>>  getMftOrder(Set<Long> manuEntryId){
    	// Name passed to queryDataSet for this query.
    	String algoKey = "queryMftOrder";
    	// Only id, billno, billstatus and the entry's id, seq, bizstatus and planstatus are copied
    	// into the result.
    	final String selectFields = "id,billno,billstatus,treeentryentity.id,treeentryentity.seq,treeentryentity.producttype,treeentryentity.material,treeentryentity.iscontrolqty,treeentryentity.inwarmax,treeentryentity.inwarmin,treeentryentity.quainwaqty,treeentryentity.waitcheckqty,treeentryentity.unquainwaqty,treeentryentity.scrinwaqty,treeentryentity.bizstatus,treeentryentity.planstatus";
    	Map<String,Map<String, String>>  map =	 new HashMap<>(256);
    	
		// Filters on the entry id, so each row is one order entry together with its header fields.
		QFilter qFilter = new QFilter("treeentryentity.id", "in", manuEntryId);
		// try-with-resources closes the DataSet even if reading a row throws.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "om_mftorder", selectFields, new QFilter[] {qFilter}, "")){
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				// Every value is stored as a string, so ids and seq are kept in text form, and seq
				// is shown in messages as is.
				Map<String, String>  orderInfo  =	 new HashMap<>(16);
				orderInfo.put("id",row.getString("id"));
				orderInfo.put("billno",row.getString("billno"));
				orderInfo.put("billstatus",row.getString("billstatus"));
				orderInfo.put("treeentryentity.id",row.getString("treeentryentity.id"));
				// Entry-level fields go under the short keys bizstatus, planstatus and seq, which
				// are the keys the checks read.
				orderInfo.put("bizstatus",row.getString("treeentryentity.bizstatus"));
				orderInfo.put("planstatus",row.getString("treeentryentity.planstatus"));
				orderInfo.put("seq",row.getString("treeentryentity.seq"));

				// Keyed by entry id as a string to match entryObj.getString("manuentryid") in the
				// callers. A repeated entry id keeps the last row.
				map.put(row.getString("treeentryentity.id"), orderInfo);

			}
		}
		// The map may be empty, but it holds no null values, since each put stores a freshly built
		// map.
		return map;

    }
   
    
    
}
