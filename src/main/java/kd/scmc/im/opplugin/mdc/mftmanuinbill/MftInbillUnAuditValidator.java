/*
 * Blocks unaudit and charge-against of in-bills, or charge-against of return bills, while a linked
 * outsourced-process receipt still has downstream documents or an uncharged-off process report.
 * First, the receipt entries that point back to the operated bills are collected, keyed by receipt
 * entry id, together with a map from each source bill id to those entry ids. Next, downstream-link
 * messages and then process-report messages are merged into one map keyed by receipt entry id.
 * Finally, each operated bill is given the joined messages of its own receipt entries. Any other
 * operation key passes without checks.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 反审核、冲销时，关联的工序委外接收单存在下游单据或未冲销的工序汇报单，则不允许操作
 */
public class MftInbillUnAuditValidator extends AbstractValidator {

  private static final Log logger = LogFactory.getLog(MftInbillUnAuditValidator.class);

  @Override
  public void validate() {
    String operate = getOperateKey();

    Set<String> operateSet = Sets.newHashSet("chargeagainst", "unaudit");
    if (operateSet.contains(operate)) {
      this.checkProcessReport(this.dataEntities, operate);
    }
  }

  /**
   * 校验工序汇报单
   */
  private void checkProcessReport(ExtendedDataEntity[] dataEntities, String operate) {
    Map<Long, Set<Long>> inbillMap = new HashMap<>(16);
    // inbillMap is filled as a side effect: source bill id to the set of receipt entry ids; res
    // maps receipt entry id to its receipt bill number and id.
    Map<Long, Map<String, String>> res = this.getOprOMinbillData(dataEntities, inbillMap);
    logger.info("MftInbillUnAuditValidator_1---operate---" + operate + "---res---" + res);
    // No linked receipt entries means nothing can block the operation.
    if (Objects.isNull(res) || res.isEmpty()) {
      return;
    }
    Map<Long, String> errorMsg = new HashMap<>(16);
    // 判断工序委外接收单是否存在下游单据;存在，不允许反审核/冲销
    this.checkLinkDowndata(res, errorMsg, dataEntities);
    // Report rows are joined to receipts through sumentry.processentryid, which is compared with
    // the receipt entry ids in res.
    String selectProp = "billno,id,sumentry.processentryid,sumentry.id";
    try (DataSet ds =
        QueryServiceHelper.queryDataSet(
            this.getClass().getName() + "queryProcessReport",
            "sfc_processreportbill",
            selectProp,
            buildFiliter(res).toArray(),
            null)) {
      for (Row next : ds) {
        Long processentryid = next.getLong("sumentry.processentryid");
        String billno = next.getString("billno");
        Map<String, String> tempt = res.get(processentryid);
        // Skips report rows whose entry id has no receipt data in res.
        if (Objects.isNull(tempt) || tempt.isEmpty()) {
          continue;
        }
        String msg =
            String.format(
                ResManager.loadKDString(
                    "存在工序汇报单“%1$s”，不允许冲销，请删除工序汇报单“%1$s”后再进行冲销。",
                    "MftInbillUnAuditValidator_2",
                    "scmc-mm-mdc",
                    new Object[] {}),
                billno,
                billno);
        // The charge-against wording is the default; it is replaced only when the key is unaudit,
        // the other key that reaches here.
        if ("unaudit".equals(operate)) {
          msg =
              String.format(
                  ResManager.loadKDString(
                      "存在工序汇报单“%1$s”，不允许反审核，请删除工序汇报单“%1$s”后再进行反审核。",
                      "MftInbillUnAuditValidator_1",
                      "scmc-mm-mdc",
                      new Object[] {}),
                  billno,
                  billno);
        }
        // Several reports on one receipt entry, or a downstream message plus a report, are joined
        // with line breaks. Example: entry 501 with a downstream message and report PR-9 yields
        // "downstream text\nPR-9 text".
        if (errorMsg.containsKey(processentryid)) {
          msg = errorMsg.get(processentryid) + "\n" + msg;
        }
        errorMsg.put(processentryid, msg);
      }
    }

    // No message at all means the operation may proceed.
    if (errorMsg.isEmpty()) {
      return;
    }

    String entitykey = this.getEntityKey();
    for (ExtendedDataEntity tempdata : dataEntities) {
      DynamicObject inbilldata = tempdata.getDataEntity();
      Long pkid = (Long) inbilldata.getPkValue();
      // Looks up the receipt entries mapped to this bill's own id; for a bill that no receipt
      // points back to, the lookup is null and nothing is matched.
      Set<Long> processentryids = inbillMap.get(pkid);
      Boolean iserror = Boolean.FALSE;
      StringBuilder sb = new StringBuilder();
      if (null != processentryids) {
        for (Long processentryid : processentryids) {
          if (errorMsg.containsKey(processentryid)) {
            iserror = Boolean.TRUE;
            sb.append(errorMsg.get(processentryid));
          }
        }
      }
      // Boolean is unboxed here; it is only ever set to TRUE or FALSE, never null.
      if (iserror) {
        this.addErrorMessage(tempdata, sb.toString());
      }
      // For charge-against of a return bill, every collected message is appended to whatever sb
      // already holds. The error is then added to each return bill, whether or not its own entries
      // matched.
      if ("im_mdc_mftreturnbill".equals(entitykey) && "chargeagainst".equals(this.getOperateKey())) {
        errorMsg.forEach((k, v) -> sb.append(v));
        this.addErrorMessage(tempdata, sb.toString());
      }
    }
  }

  private Map<Long, Map<String, String>> getOprOMinbillData(
      ExtendedDataEntity[] dataEntities, Map<Long, Set<Long>> inbillMap) {
    String entitykey = this.getEntityKey();
    Set<String> inbillEntryIds = new HashSet<>(16);
    Set<String> inbillIds = new HashSet<>(16);
    // For a return bill being charged off, the receipts are looked up through the in-bill the
    // return entry came from (srcbillid/srcbillentryid). In every other case they are looked up
    // through the operated bill's own ids.
    if ("im_mdc_mftreturnbill".equals(entitykey) && "chargeagainst".equals(this.getOperateKey())) {
      for (ExtendedDataEntity tdata : dataEntities) {
        DynamicObject dataEntity = tdata.getDataEntity();
        DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection("billentry");
        for (DynamicObject entryRow : billentry) {
          inbillIds.add(String.valueOf(entryRow.getLong("srcbillid")));
          inbillEntryIds.add(String.valueOf(entryRow.getLong("srcbillentryid")));
        }
      }
    } else {
      for (ExtendedDataEntity tdata : dataEntities) {
        DynamicObject dataEntity = tdata.getDataEntity();
        inbillIds.add(String.valueOf(dataEntity.getLong("id")));
        DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection("billentry");
        for (DynamicObject entryRow : billentry) {
          inbillEntryIds.add(String.valueOf(entryRow.getLong("id")));
        }
      }
    }
    return queryOmcmplinbillData(inbillIds, inbillEntryIds, inbillMap);
  }

  private QFilter buildFiliter(Map<Long, Map<String, String>> res) {
    // Only reports not charged off, at both header and summary-entry level, count as blocking.
    QFilter qFilter = new QFilter("sumentry.processentryid", "in", res.keySet());
    qFilter.and(new QFilter("ischargeoff", "=", Boolean.FALSE));
    qFilter.and(new QFilter("sumentry.ischargeoffed", "=", Boolean.FALSE));
    return qFilter;
  }

  private void checkLinkDowndata(
      Map<Long, Map<String, String>> res,
      Map<Long, String> errorMsg,
      ExtendedDataEntity[] dataEntities) {
    String entitykey = this.getEntityKey();
    Set<Long> omcmplinbillids = new HashSet<>(16);
    Set<Long> omcmplinbillentryids = new HashSet<>(16);
    // In this case, res was built from the return entries' source in-bills, so the downstream
    // check queries again with the return bill's own ids. That query passes a throwaway map,
    // leaving inbillMap untouched.
    if ("im_mdc_mftreturnbill".equals(entitykey) && "chargeagainst".equals(this.getOperateKey())) {
      Set<String> inbillEntryIds = new HashSet<>(16);
      Set<String> inbillIds = new HashSet<>(16);
      for (ExtendedDataEntity tdata : dataEntities) {
        DynamicObject dataEntity = tdata.getDataEntity();
        inbillIds.add(String.valueOf(dataEntity.getLong("id")));
        DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection("billentry");
        for (DynamicObject entryRow : billentry) {
          inbillEntryIds.add(String.valueOf(entryRow.getLong("id")));
        }
      }
      Map<Long, Map<String, String>> resdata =
          queryOmcmplinbillData(inbillIds, inbillEntryIds, new HashMap<>(16));
      getOmcmplinbillidData(resdata, omcmplinbillids);
      omcmplinbillentryids.addAll(resdata.keySet());
      // Messages here are keyed by entry ids from resdata, which can differ from res; they still
      // surface through the append-all branch for return bills.
      getDownLinkMsg(omcmplinbillids, omcmplinbillentryids, resdata, errorMsg);
    } else {
      getOmcmplinbillidData(res, omcmplinbillids);
      omcmplinbillentryids.addAll(res.keySet());
      getDownLinkMsg(omcmplinbillids, omcmplinbillentryids, res, errorMsg);
    }
  }

  private void getDownLinkMsg(
      Set<Long> omcmplinbillids,
      Set<Long> omcmplinbillentryids,
      Map<Long, Map<String, String>> res,
      Map<Long, String> errorMsg) {

    // Both a bill id and an entry id are needed for the link lookup; otherwise no downstream
    // messages are added.
    if (!(omcmplinbillentryids.isEmpty() || omcmplinbillids.isEmpty())) {
      OperateOption option = OperateOption.create();
      // Passes this tracking variable to the link service through the option.
      option.setVariableValue("botp_track_only_dirt_link", "true");
      List<BFRowLinkDownNode> nds =
          BFTrackerServiceHelper.loadLinkDownNodes(
              "im_mdc_omcmplinbill",
              "billentry",
              omcmplinbillids.toArray(new Long[0]),
              omcmplinbillentryids.toArray(new Long[0]),
              option);
      for (BFRowLinkDownNode node : nds) {
        BFRowId rowId = node.getRowId();
        Long entryId = rowId.getEntryId();
        // Only nodes whose entry id is a known receipt entry produce a message, labelled with that
        // receipt's bill number.
        Map<String, String> tmap = res.get(entryId);
        if (tmap != null) {
          String billno = tmap.get("billno");
          String msg =
              String.format(
                  ResManager.loadKDString(
                      "工序委外接收单“%1$s”存在下游单据，不允许反审核。",
                      "MftInbillUnAuditValidator_3", "scmc-mm-mdc", new Object[] {}),
                  billno);
          if ("chargeagainst".equals(this.getOperateKey())) {
            msg =
                String.format(
                    ResManager.loadKDString(
                        "工序委外接收单“%1$s”存在下游单据，不允许冲销。",
                        "MftInbillUnAuditValidator_4", "scmc-mm-mdc", new Object[] {}),
                    billno);
          }
          // A plain put: several downstream links on the same entry leave one message, and the
          // report step later appends to it.
          errorMsg.put(entryId, msg);
        }
      }
    }
  }

  private Map<Long, Map<String, String>> queryOmcmplinbillData(
      Set<String> inbillIds, Set<String> inbillEntryIds, Map<Long, Set<Long>> inbillMap) {
    Map<Long, Map<String, String>> res = new HashMap<Long, Map<String, String>>();
    // An empty id or entry id set returns an empty map without querying.
    if (!(inbillEntryIds.isEmpty() || inbillIds.isEmpty())) {
      QFilter filter = new QFilter("billentry.srcsysbillid", "in", inbillIds);
      filter.and(new QFilter("billentry.srcsysbillentryid", "in", inbillEntryIds));
      String selectcmp = "id,billstatus,billno,billentry.seq,billentry.id,billentry.srcsysbillid";
      try (DataSet rows =
          QueryServiceHelper.queryDataSet(
              "im_mdc_omcmplinbill_query11",
              "im_mdc_omcmplinbill",
              selectcmp,
              filter.toArray(),
              null)) {
        for (Row row : rows) {
          String billno = row.getString("billno");
          Long entryid = row.getLong("billentry.id");
          // The first row seen for an entry sets its bill number and id; later rows for the same
          // entry do not overwrite them.
          if (!res.containsKey(entryid)) {
            Map<String, String> tempt = new HashMap<String, String>();
            row.getString("billentry.seq");
            String pkid = row.getString("id");
            tempt.put("billno", billno);
            tempt.put("pkid", pkid);
            res.put(entryid, tempt);
          }
          String strbillid = row.getString("billentry.srcsysbillid");
          // Source ids that fail the numeric check are not mapped, so their bill gets no per-bill
          // message from the loop in checkProcessReport.
          if (StringUtils.isNumeric(strbillid)) {
            Long srcsysbillid = Long.parseLong(strbillid);
            Set<Long> entryids = new HashSet<Long>();
            // Adds to the set already stored for this source bill, so one bill gathers all of its
            // receipt entry ids across rows.
            if (inbillMap.containsKey(srcsysbillid)) {
              entryids = inbillMap.get(srcsysbillid);
            }
            entryids.add(entryid);
            inbillMap.put(srcsysbillid, entryids);
          }
        }
      }
    }
    return res;
  }

  private void getOmcmplinbillidData(
      Map<Long, Map<String, String>> resdata, Set<Long> omcmplinbillids) {
    for (Map.Entry<Long, Map<String, String>> entry : resdata.entrySet()) {
      Map<String, String> tmapValue = entry.getValue();
      String pkid = tmapValue.get("pkid");
      // NumberUtils.toLong returns 0 for a missing or unparsable id rather than throwing.
      omcmplinbillids.add(NumberUtils.toLong(pkid));
    }
  }
}
