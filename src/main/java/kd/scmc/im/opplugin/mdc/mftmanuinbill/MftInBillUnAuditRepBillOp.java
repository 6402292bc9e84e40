/*
 * After the in-bill operation commits, finds the outsourced-process receipts (im_mdc_omcmplinbill)
 * whose entries point back to the operated bills and entries, then winds them back to status A and
 * deletes them. Receipts in status C are unaudited and those in B are unsubmitted. The ids that
 * succeed in either step join the status-A receipts in a single delete batch. Error text from all
 * three operations builds up in one shared buffer and is thrown as a single business exception
 * only after every step has run.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.common.mdc.utils.MftInBillAuditAutoPushPurOrderUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/***
 * 操作完成后，对关联的工序委外接收单依次反审核、撤销并删除
 */
public class MftInBillUnAuditRepBillOp extends AbstractOperationServicePlugIn {

  private static final Log logger = LogFactory.getLog(MftInBillUnAuditRepBillOp.class);

  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    super.onPreparePropertys(e);
    e.getFieldKeys().add("bookdate");
    e.getFieldKeys().add("billentry.baseqty");
    e.getFieldKeys().add("billentry.manubillid");
    e.getFieldKeys().add("billentry.manuentryid");
    e.getFieldKeys().add("billentry.producttype");
    e.getFieldKeys().add("billentry.baseunit");
    e.getFieldKeys().add("billentry.mainbillentryid");
    e.getFieldKeys().add("billentry.bizsourcebilltypee");
    e.getFieldKeys().add("billentry.bizsourcenumber");
    e.getFieldKeys().add("billentry.bizsourceseq");
    e.getFieldKeys().add("billentry.bizsourcebillid");
    e.getFieldKeys().add("billentry.bizsourceentryid");
  }

  @Override
  public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    DynamicObject[] dataEntities = e.getDataEntities();
    // Both sets span every bill in the batch; being sets, repeated ids collapse to one.
    Set<String> inbillEntryIds = new HashSet<>(16);
    Set<String> inbillIds = new HashSet<>(16);
    for (DynamicObject dataEntity : dataEntities) {
      inbillIds.add(dataEntity.getPkValue().toString());
      DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection("billentry");
      for (DynamicObject entryRow : billentry) {
        inbillEntryIds.add(entryRow.getPkValue().toString());
      }
    }
    // A batch with no entry rows has nothing a receipt could point to, so the whole lookup is
    // skipped.
    if (!inbillEntryIds.isEmpty()) {
      // The two IN lists are independent, so a receipt row matches when its source bill is any
      // bill of the batch and its source entry is any entry of the batch.
      QFilter filter = new QFilter("billentry.srcsysbillid", "in", inbillIds);
      filter.and(new QFilter("billentry.srcsysbillentryid", "in", inbillEntryIds));
      List<Object> billstatus_C = new ArrayList<>(16);
      List<Object> billstatus_B = new ArrayList<>(16);
      List<Object> billstatus_A = new ArrayList<>(16);
      // Receipt id to bill number, used only to label error lines.
      Map<Long, String> billnos = new HashMap<>(16);
      try (DataSet rows =
          QueryServiceHelper.queryDataSet(
              "im_mdc_omcmplinbill_query1",
              "im_mdc_omcmplinbill",
              "id,billstatus,billno",
              filter.toArray(),
              "")) {
        for (Row row : rows) {
          String billstatus = row.getString("billstatus");
          String billno = row.getString("billno");
          Long id = row.getLong("id");
          billnos.put(id, billno);
          // Receipts in any status other than A, B or C are left untouched.
          switch (billstatus) {
            case "C":
              billstatus_C.add(id);
              break;
            case "B":
              billstatus_B.add(id);
              break;
            case "A":
              billstatus_A.add(id);
              break;
            default:
              break;
          }
        }
      }
      StringBuilder sb = new StringBuilder();
      // Example: receipts 101 (C), 102 (B) and 103 (A). If unaudit of 101 succeeds and unsubmit of
      // 102 fails, the delete batch becomes [103, 101], 102 is kept, and its error is later
      // thrown.
      List<Object> unauditSuccessList = handlerData(billstatus_C, billnos, "unaudit", sb);
      List<Object> unsubmitSuccessList = handlerData(billstatus_B, billnos, "unsubmit", sb);
      // A receipt that failed to unaudit or unsubmit is not added, so it never reaches delete.
      if (unauditSuccessList != null && unauditSuccessList.size() > 0) {
        billstatus_A.addAll(unauditSuccessList);
      }
      if (unsubmitSuccessList != null && unsubmitSuccessList.size() > 0) {
        billstatus_A.addAll(unsubmitSuccessList);
      }
      handlerData(billstatus_A, billnos, "delete", sb);
      // The exception is raised only after all three operations have run, so a failure in one step
      // does not stop the later ones.
      if (!StringUtils.isBlank(sb.toString())) {
        throw new KDBizException(sb.toString());
      }
    }
  }

  private List<Object> handlerData(
      List<Object> ids, Map<Long, String> billnos, String opkey, StringBuilder sb) {
    List<Object> successPkIds = new ArrayList<>(16);
    // An empty id list skips the service call and returns an empty list, so callers never receive
    // null from this path.
    if (ids.size() > 0) {
      OperateOption operate = MftInBillAuditAutoPushPurOrderUtils.createOperateOption();
      OperationResult result =
          OperationServiceHelper.executeOperate(
              opkey, "im_mdc_omcmplinbill", ids.toArray(new Object[] {}), operate);
      // Failure can be partial: errors are recorded, but the ids that did succeed are still
      // returned below for the next step.
      if (!result.isSuccess()) {
        String errorMsg = getErrorMsg(billnos, result);
        sb.append(errorMsg);
      }
      successPkIds = result.getSuccessPkIds();
    }
    return successPkIds;
  }

  private String getErrorMsg(Map<Long, String> billnos, OperationResult result) {
    StringBuilder errDetail = new StringBuilder();
    // Localized prefix repeated at the start of every error line.
    String title =
        ResManager.loadKDString(
            "数据校验发生错误：", "MftInBillUnAuditRepBillOp_0", "scmc-mm-mdc", new Object[] {});
    for (IOperateInfo errInfo : result.getAllErrorOrValidateInfo()) {
      // Each error becomes one line: prefix, the receipt's bill number looked up by primary key, a
      // space, then the platform message.
      String billno = billnos.get(errInfo.getPkValue());
      errDetail
          .append(title)
          .append(billno)
          .append(" ")
          .append(errInfo.getMessage())
          .append("\n");
    }
    return errDetail.toString();
  }
}
