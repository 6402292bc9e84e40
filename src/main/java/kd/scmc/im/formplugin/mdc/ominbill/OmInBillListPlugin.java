/*
 * Adds list-view checks and actions for inbound bills linked to outsourcing orders. Before a
 * write-off or an audit, it checks whether the order lines behind each selected bill's entries are
 * closed or fully received, and if so asks whether to mark those entries as completely written
 * off. The flow takes two passes of the same operation: beforeDoOperation runs the check, which
 * cancels the operation, shows a Yes/No prompt and caches the matching entry ids under compeletPk.
 * confirmCallBack then saves completewriteoff on those entries and reinvokes the operation with
 * the afterconfirm option, so the check lets it through. After a successful audit it shows any
 * backflush message and refreshes, and a toolbar item opens the batch receive form when supplier
 * collaboration is enabled.
 */
package kd.scmc.im.formplugin.mdc.ominbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.formplugin.ImBillListPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class OmInBillListPlugin extends ImBillListPlugin {

    /**
     * Toolbar item key handled in itemClick; clicking it runs doReceive.
     */
    private static final String TPLBATIN = "tplbatin";

    @Override
    public void itemClick(ItemClickEvent evt) {

        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case TPLBATIN:
                doReceive();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Write-off is checked only on bills in status C and audit only on bills in status B; the
        // status also selects the quantity rule in judgeOrderClosed.
        if ("writeoff".equals(operateKey)) {
            checkMaterial(args, "C", operateKey);
        }
        if ("audit".equals(operateKey)) {
            checkMaterial(args, "B", operateKey);
        }
    }

    /**
     * 检查物料状态
     * 
     * @param e
     * @param allowedBillStatus：允许单据状态
     * @param operateKey
     */
    private void checkMaterial(BeforeDoOperationEventArgs e, String allowedBillStatus, String operateKey) {

        List<String> allowedMsgList = new ArrayList<>();
        StringBuilder infoMsg = new StringBuilder();
        BillList billList = this.getView().getControl("billlistap");
        String entityName = billList.getEntityId();

        StringBuilder compeletPk = new StringBuilder();

        // Rows with the same primary key are collapsed to the first one, so each bill is loaded
        // and checked once; the nested scan is quadratic in the number of selected rows.
        ListSelectedRowCollection selectsOld = billList.getSelectedRows();
        ListSelectedRowCollection selects = new ListSelectedRowCollection();
        for (int i = 0; i < selectsOld.size(); i++) {
            int numLabel = 0;
            for (int j = 0; j < selects.size(); j++) {
                if (selects.get(j).getPrimaryKeyValue().equals(selectsOld.get(i).getPrimaryKeyValue())) {
                    numLabel = 1;
                }
            }
            if (numLabel == 0) {
                selects.add(selectsOld.get(i));
            }
        }

        bills: for (int i = 0; i < selects.size(); i++) {
            // The whole bill is loaded because its inventory scheme, status, bill number and
            // entries are all read below.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(selects.get(i).getPrimaryKeyValue(), entityName);
            DynamicObject transObj = obj.getDynamicObject("invscheme").getDynamicObject("transceivertype");
            // A bill with no transceiver type is not checked.
            if (transObj == null) {
                continue;
            }
            // 查询点收发类型
            QFilter qFilter = new QFilter("id", "=", transObj.getPkValue());
            DataSet transObjSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                transObj.getDataEntityType().getName(), "bizdirection", qFilter.toArray(), null);
            // 如果是收入就不检查出库是否完毕。
            while (transObjSet.hasNext()) {
                Row row = transObjSet.next();
                String bizdirection = row.getString("bizdirection");
                // Direction "1": this bill is not checked; the next selected bill is.
                if ("1".equals(bizdirection)) {
                    transObjSet.close();
                    continue bills;
                }
            }
            // The data set is closed on both paths: inside the loop before jumping to the next
            // bill, and here when no row had direction 1.
            transObjSet.close();

            DynamicObjectCollection entry = obj.getDynamicObjectCollection("billentry");
            // 单据状态
            String billstatus = obj.getString("billstatus");
            // Bills in any other status, or with no entries, add nothing to the prompt.
            if (!allowedBillStatus.equals(billstatus) || !CollectionUtils.isNotEmpty(entry)) {
                continue;
            }
            for (DynamicObject omInEntry : entry) {
                // 赠品不需要进行核销校验
                if (omInEntry.getBoolean("ispresent")) {
                    continue;
                }
                // Order data is queried once per entry, using the entry's source order id; an
                // order that returns no rows skips the entry.
                Map<String, Map<String, Object>> map = this.getOmOrderData(omInEntry.getLong("mainbillid"));
                if (MapUtils.isEmpty(map)) {
                    continue;
                }
                // 订单行已关闭或已入库完毕时才提示核销。
                boolean judgeOrderClosed = this.judgeOrderClosed(omInEntry, map, allowedBillStatus);
                if (!judgeOrderClosed) {
                    continue;
                }
                // Each qualifying entry adds a bill-number and order-line-sequence fragment to the
                // prompt, and its own entry id, comma-terminated, to the list that confirmCallBack
                // reads.
                allowedMsgList.add(String.format(
                    ResManager.loadKDString("%1$s第%2$s行分录，", "OmInBillListPlugin_3", "scmc-mm-mdc", new Object[0]),
                    obj.getString("billno"), omInEntry.get("mainbillentryseq")));
                compeletPk.append(omInEntry.getPkValue());
                compeletPk.append(",");
            }
        }

        if (CollectionUtils.isNotEmpty(allowedMsgList)) {
            StringBuilder sb = new StringBuilder();
            allowedMsgList.stream().forEach(x -> sb.append(x));
            infoMsg.append(String.format(ResManager.loadKDString(
                "委外入库单“%1$s”关联的委外订单行已完全入库，是否完全核销？", "OmInBillListPlugin_4", "scmc-mm-mdc", new Object[0]),
                sb.toString()));
            FormOperate source = (FormOperate) e.getSource();
            RefObject<String> afterConfirm = new RefObject();
            // On the pass reinvoked from confirmCallBack the afterconfirm variable is present, so
            // the operation is neither cancelled nor prompted again.
            if (source.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                return;
            } else {
                // 弹框询问用户
                ConfirmCallBackListener listener = new ConfirmCallBackListener(operateKey, this);
                this.getView().showConfirm(infoMsg.toString(), MessageBoxOptions.YesNo, listener);
            }
            // The entry ids are cached for the callback and the current operation is cancelled; it
            // only proceeds when confirmCallBack invokes it again.
            this.getPageCache().put("compeletPk", compeletPk.toString());
            e.setCancel(true);
            return;
        }

    }

    /**
     * 根据行来判断订单是否结行了。
     * 
     * @param omInEntry
     * @param map
     * @param allowedBillStatus
     * @return
     */
    private boolean judgeOrderClosed(DynamicObject omInEntry, Map<String, Map<String, Object>> map,
        String allowedBillStatus) {
        // The entry's mainbillentryid picks its order line from the map that getOmOrderData keys
        // by order entry id.
        Map<String, Object> omOrderEntryMap = map.get(omInEntry.get("mainbillentryid").toString());
        BigDecimal baseQty = omInEntry.getBigDecimal("baseqty");
        // 行关闭？如果行关闭为true
        if ("B".equals(omOrderEntryMap.get("billentry.rowclosestatus"))) {
            return true;
        } else {
            // .入库数量
            BigDecimal invbaseqty = (BigDecimal) omOrderEntryMap.get("billentry.invbaseqty");
            // 退货数量
            BigDecimal returnbaseqty = (BigDecimal) omOrderEntryMap.get("billentry.returnbaseqty");
            // 应收数量下限
            BigDecimal receivebaseqtydown = (BigDecimal) omOrderEntryMap.get("billentry.receivebaseqtydown");

            // For status C the comparison uses the order totals alone; otherwise this entry's base
            // quantity is added first. Example: inbound 80, returned 5, lower limit 100 and entry
            // quantity 30 give 75 < 100 on write-off (false), but 105 >= 100 on audit (true).
            if ("C".equals(allowedBillStatus)) {
                if (invbaseqty.subtract(returnbaseqty).compareTo(receivebaseqtydown) < 0) {
                    return false;
                }
            } else {
                if (invbaseqty.subtract(returnbaseqty).add(baseQty).compareTo(receivebaseqtydown) < 0) {
                    return false;
                }
            }

        }
        return true;
    }

    /**
     * 获得订单的数据
     * 
     * @param pkValue
     */
    private Map<String, Map<String, Object>> getOmOrderData(long pkValue) {
        QFilter qFilter = new QFilter("id", "=", pkValue);
        // One row comes back per order entry, and the header closestatus repeats on each row.
        DataSet omOrderDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
            "pm_om_purorderbill",
            "closestatus,billentry.id,billentry.invbaseqty,billentry.returnbaseqty,billentry.receivebaseqtydown,billentry.rowclosestatus",
            qFilter.toArray(), null);// 使用DataSet查询
        // Maps each order entry id, as a string, to its quantities and close statuses, under the
        // same keys that judgeOrderClosed reads.
        Map<String, Map<String, Object>> map = new HashMap<>(256);
        while (omOrderDataSet.hasNext()) {
            Row row = omOrderDataSet.next();
            Map<String, Object> map1 = new HashMap<>(32);
            String closeStatus = row.getString("closestatus");
            String rowclosestatus = row.getString("billentry.rowclosestatus");
            // 入库数量
            BigDecimal invbaseqty = row.getBigDecimal("billentry.invbaseqty");
            // 退货数量
            BigDecimal returnbaseqty = row.getBigDecimal("billentry.returnbaseqty");
            // 应收数量下限
            BigDecimal receivebaseqtydown =
                row.getBigDecimal("billentry.receivebaseqtydown");
            map1.put("closeStatus", closeStatus);
            map1.put("billentry.invbaseqty", invbaseqty);
            map1.put("billentry.returnbaseqty", returnbaseqty);
            map1.put("billentry.receivebaseqtydown", receivebaseqtydown);
            map1.put("billentry.rowclosestatus", rowclosestatus);
            map.put(row.getString("billentry.id"), map1);
        }
        omOrderDataSet.close();
        return map;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only the prompts raised by checkMaterial, whose callback ids are the operation keys, are
        // handled here.
        if ("writeoff".equals(callBackId) || "audit".equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // Answering No writes false to each cached entry, so either answer is saved before the
            // operation resumes.
            boolean isComplete = false;
            if (MessageBoxResult.Yes.equals(result)) {
                isComplete = true;
            }
            String compeletPk = (String) this.getPageCache().get("compeletPk");
            if (StringUtils.isNotEmpty(compeletPk)) {
                // The cached string ends with a comma; String.split drops the trailing empty
                // element, so each array item is one entry id.
                String[] completePkArray = compeletPk.split(",");
                for (int i = 0; i < completePkArray.length; i++) {
                    QFilter qfilter = new QFilter("billentry.id", "=", Long.valueOf(completePkArray[i]));
                    // Each id loads the bill holding that entry, with only the entry collection
                    // and its completewriteoff field. The bill is saved once per id, so a bill
                    // with several qualifying entries is loaded and saved several times.
                    DynamicObject obj =
                        BusinessDataServiceHelper.loadSingle("im_mdc_ominbill", "billentry,billentry.completewriteoff",
                            new QFilter[] {qfilter});
                    DynamicObjectCollection entry = obj.getDynamicObjectCollection("billentry");
                    for (DynamicObject dyn : entry) {
                        if (dyn.getPkValue().equals(Long.valueOf(completePkArray[i]))) {// .和选择的行Id相等，设置到
                            // 完全核销状态。
                            dyn.set("completewriteoff", isComplete);
                        }
                    }
                    SaveServiceHelper.update(obj);
                }
            }

            // The operation is rerun with afterconfirm set, which makes checkMaterial skip the
            // prompt; this happens whichever button was pressed.
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("afterconfirm", String.valueOf("true"));
            this.getView().invokeOperation(callBackId, operateOption);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // 委外入库单审核后,判断是否执行了倒冲出库，如果执行中。给出提示。
        if (("audit").equals(e.getOperateKey())) {
            // The tip and the refresh happen only when a validation result exists and reports
            // success.
            if (e.getOperationResult() != null && e.getOperationResult().getValidateResult() != null
                && e.getOperationResult().getValidateResult().isSuccess()) {
                FormOperate formOperate = (FormOperate) e.getSource();
                // backflushInfo is read from the operation's option variables and defaults to
                // empty when it is absent.
                String backflushInfo = formOperate.getOption().getVariableValue("backflushInfo", "");
                if (StringUtils.isNotEmpty(backflushInfo)) {
                    this.getView().showTipNotification(backflushInfo);
                }
                this.getView().invokeOperation("refresh");
            }
        }

    }

    /**
     * 点击协同入库按钮
     */
    private void doReceive() {
        // 是否启动协同,如果未启动，给与提示
        boolean isReceiveEnable = (Boolean)DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService",
            "isCQConfig", new Object[0]);
        // The collaboration flag comes from the purchase business service call isCQConfig; when it
        // is false, only a tip is shown.
        if (!isReceiveEnable) {
            this.getView().showTipNotification(ResManager.loadKDString("未启用供应商协同，无法协同入库。",
                "OmInBillListPlugin_2", "scmc-mm-mdc", new Object[0]));
            return;
        }
        // When collaboration is enabled, the pur_batreceive form opens in a new main tab, with no
        // parameters passed to it.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("pur_batreceive");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(formShowParameter);
    }
}
