/*
 * Marks serial numbers as occupied by production bills whose entries were pushed from a process
 * report table (sfc_processreportbill or om_processreport, subentryentity1). validate passes the
 * non-null bills to occupySN. occupySN finds the linked entries and reads their serial numbers
 * from sbs_billsnrelation. It matches those serial numbers to t_bd_snmainfile records for the
 * entries' materials, then runs batch updates on t_bd_snmainfile. getLinkOrderReports supplies the
 * report ids for each order and order entry, and those reports get a second update. Nothing here
 * reports a validation error; the only effect is the database writes.
 */
package kd.scmc.im.opplugin.mdc.sn;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.scmc.im.common.mdc.utils.DBUtils;

/**
 * @Description 生产相关单据占用序列号
 */
/**
 * @table sbs_billsnrelation,t_bd_snmainfile
 */
public class SNVadidatorCrack extends AbstractValidator {
  @Override
  public void validate() {//必须用实体对象
    // Null data entities are skipped, so bills can be shorter than dataEntities.
    List<DynamicObject> bills = new ArrayList<>(dataEntities.length);
    for (ExtendedDataEntity dataEntity : dataEntities) {
      if (null != dataEntity) {
        bills.add(dataEntity.getDataEntity());
      }
    }
    occupySN(bills);
  }

  private void occupySN(List<DynamicObject> bills) {
    Set<Long> inBillIds = new HashSet<>(bills.size());// 入参单据id
    List<Long> inBillEntryIds = new ArrayList<>(bills.size());// 入参单据分录id
    List<String> orderIds = new ArrayList<>(bills.size());// 用于匹配上游的汇报单
    List<Long> orderEntryIds = new ArrayList<>(bills.size());
    Map<String, Object[]> billIdEntryId_srcBillId_EntryId = new HashMap<>(dataEntities.length);// 源单
    Set<Long> materialmasterids = new HashSet<>(bills.size());// 物料主表id
    TableDefine srcTableDefine1 = EntityMetadataCache.loadTableDefine("sfc_processreportbill", "subentryentity1");//根据指定的表名称，获取botp表的信息
    TableDefine srcTableDefine2 = EntityMetadataCache.loadTableDefine("om_processreport", "subentryentity1");
    for (DynamicObject bill : bills) {

      DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");//单据分录
      for (DynamicObject billEntry : billEntrys) {
        // Entries without a material or material master are ignored. Every other entry adds its
        // master id, whether or not it is linked, and that set later limits the t_bd_snmainfile
        // lookup.
        if (billEntry.getDynamicObject("material") == null || billEntry.getDynamicObject("material").getDynamicObject("masterid") == null) {
          continue;
        }
        materialmasterids.add(billEntry.getDynamicObject("material").getDynamicObject("masterid").getLong("id"));
        DynamicObjectCollection lks = billEntry.getDynamicObjectCollection("billentry_lk");
        if (CollectionUtils.isNotEmpty(lks)) {
          for (DynamicObject lk : lks) {
            Long stableId = lk.getLong("billentry_lk_stableid");
            // Only the first matching link row of an entry is recorded. Its source bill and entry
            // ids are stored under the key "billId_entryId", for example "1001_2002".
            if (stableId.equals(srcTableDefine1.getTableId()) || stableId.equals(srcTableDefine2.getTableId())) {
              Long billId = bill.getLong("id");
              Long entryId = billEntry.getLong("id");
              inBillIds.add(billId);
              inBillEntryIds.add(entryId);
              orderIds.add(billEntry.getString("manubillid"));
              orderEntryIds.add(billEntry.getLong("manuentryid"));
              Long srcBillId = lk.getLong("billentry_lk_sbillid");
              Long srcEntryId = lk.getLong("billentry_lk_sid");
              String key = billId + "_" + entryId;
              billIdEntryId_srcBillId_EntryId.put(key, new Object[] {srcBillId, srcEntryId});
              break;//找到相应的表体信息之后，跳出循环
            }
          }
        }

      }
    }
    // If no entry links to a process report, no queries run.
    if (inBillIds.isEmpty() || inBillEntryIds.isEmpty()) {
      return;
    }

    // s1.查询单据相关序列号
    QFilter filter1 = new QFilter("billid", "in", inBillIds);
    QFilter filter2 = new QFilter("entryid", "in", inBillEntryIds);
    DataSet snRelationDateSet = ORM.create().queryDataSet(this.getClass().getName(), "sbs_billsnrelation",
        "billid,entryid,entryentity.snnumber as snnumber", new QFilter[]{filter1.and(filter2)});

    // s2.查询序列号档案
    Set<String> snumbers = new HashSet<>();
    // The serial numbers are read from a copy, so snRelationDateSet is still available for the
    // join in step s3.
    try (DataSet copyDataSet = snRelationDateSet.copy().select("snnumber")) {
      copyDataSet.forEach(row -> {
        snumbers.add(row.getString("snnumber"));
      });
    }

    if (snumbers.isEmpty()) {
      return;
    }

    String snMainFileSql = "select ts.fid as mainfileid,ts.fnumber as mfsnnumber,ts.foccupybillid as occupybillid,"
            + "ts.foccupybilltype as occupybilltype,"
            + "ts.foccupybillentryid as occupybillentryid from t_bd_snmainfile ts";
    SqlBuilder snmainFileSqlBuilder = new SqlBuilder();
    snmainFileSqlBuilder.append(snMainFileSql, new Object[0]);
    // This produces "where ts.fnumber in (...) and ts.fmaterialid in (...)", restricted to the
    // collected serial numbers and material masters.
    snmainFileSqlBuilder.appendIn("where ts.fnumber",  snumbers.toArray());
    snmainFileSqlBuilder.append(" and ",new Object[0]);
    snmainFileSqlBuilder.appendIn("ts.fmaterialid",materialmasterids.toArray());

    DataSet snMainFileDataSet = DBUtils.queryDataSet(this.getClass().getName(), DBRoute.of("sys"),
            snmainFileSqlBuilder);

    Map<String, List<Object[]>> billSnInfo = new HashMap<>();// 保存单据已选序列号

    // s3.构建单据分录及序列号关联
    DataSet snRDateSet = snRelationDateSet.join(snMainFileDataSet).on("snnumber", "mfsnnumber").select(snRelationDateSet.getRowMeta().getFieldNames(), snMainFileDataSet.getRowMeta().getFieldNames()).finish();
    try (DataSet dataSet = snRDateSet) {
      while (dataSet.hasNext()) {
        Row row = dataSet.next();
        String billId = row.getString("billid");
        String entryid = row.getString("entryid");
        List<Object[]> subSn = billSnInfo.computeIfAbsent(billId + "_" + entryid, k -> new ArrayList<>());
        subSn.add(new Object[] {row.getString("snnumber"), row.getLong("occupybillid"), row.getLong("occupybillentryid")});
      }
    }

    if (billSnInfo.isEmpty()) {
      return;
    }
    List<Object[]> updateParams1 = new ArrayList<>(bills.size());
    List<Object[]> updateParams2 = new ArrayList<>(bills.size());
    Map<String, Set<Long>> orderIdEntryId_reportId = getLinkOrderReports(orderIds, orderEntryIds);
    for (DynamicObject inbill : bills) {
      String billName = inbill.getDataEntityType().getName();
      Long billId = inbill.getLong("id");
      DynamicObjectCollection billentry = inbill.getDynamicObjectCollection("billentry");
      for (DynamicObject entry : billentry) {
        Long orderId = entry.getLong("manubillid");
        Long orderEntryId = entry.getLong("manuentryid");
        String orderKey = orderId + "_" + orderEntryId;
        BigDecimal baseqty = entry.getBigDecimal("baseqty");// 只处理整数数量且与序列号个数相等的分录
        Long entryId = entry.getLong("id");
        String key = billId + "_" + entryId;
        List<Object[]> billSns = billSnInfo.get(key);
        Object[] srcBillId_srcEntryId = billIdEntryId_srcBillId_EntryId.get(key);// 里层循环key不改变，外提循环
        // An entry is processed only when its base quantity is whole and equals its serial count.
        // With baseqty 3.00 and 3 serials it passes. With 2.5 it fails, since 2.5 is not 2. With 3
        // and 2 serials it is skipped.
        if (billSns == null || billSns.isEmpty() || baseqty.compareTo(new BigDecimal(baseqty.intValue())) != 0 || billSns.size() != (baseqty.intValue())) {
          continue;
        }

        for (Object[] sn : billSns) {
          String snNumber = (String)sn[0];
          Long occupybillid = (Long)sn[1];
          Long occupybillentryid = (Long)sn[2];
          // Serials already occupied by the source report entry are left as they are.
          if (Objects.equals(srcBillId_srcEntryId[0], occupybillid) && Objects.equals(srcBillId_srcEntryId[1], occupybillentryid)) {
            continue;//源单已占用序列号不并一编辑修改
          }
          // The values follow the placeholders in order: bill id, entry id, entity name and
          // "billentry" as the new occupant, then the serial number. Order id and order entry id
          // fill fbillid and fsourcebillentryid.
          updateParams1.add(new Object[] {billId, entryId, billName, "billentry", snNumber, orderId, orderEntryId});
          // 其他汇报单占用序列号更新
          if (orderIdEntryId_reportId.containsKey(orderKey)) {
            // One update row is added per report id linked to the same order entry.
            orderIdEntryId_reportId.get(orderKey).forEach(reportId -> {
              updateParams2.add(new Object[] {billId, entryId, billName, "billentry", snNumber, reportId});
            });
          }
        }
      }
    }
    if (updateParams1.isEmpty()) {
      return;
    }
    DB.executeBatch(DBRoute.basedata,
        "update t_bd_snmainfile set foccupybillid=?,foccupybillentryid=?,foccupybilltype=? , foccupybillentrytype=? where fnumber = ? and fbillid=? and fsourcebillentryid=?",
        updateParams1);
    if (updateParams2.isEmpty()) {
      return;
    }
    // This sets the same occupant fields, matching on the serial number and fbillid equal to the
    // report id.
    DB.executeBatch(DBRoute.basedata,
        "update t_bd_snmainfile set foccupybillid=?,foccupybillentryid=?,foccupybilltype=? , foccupybillentrytype=? where fnumber = ? and fbillid = ? ",
        updateParams2);
  }

  /**
   * 获取已汇报汇报单
   *
   * @param orderIds
   * @param orderEntryIds
   * @return 订单id_订单分录id 与汇报单id的对应
   */
  private Map<String, Set<Long>> getLinkOrderReports(List<String> orderIds, List<Long> orderEntryIds) {
    Map<String, Set<Long>> orderIdEntryId_reportId = new HashMap<>(orderIds.size());

    // om_processreport is queried when the validated entity is im_mdc_omcmplinbill; any other
    // entity uses sfc_processreportbill.
    String reportEntityKey = "im_mdc_omcmplinbill".equals(getEntityKey()) ? "om_processreport"
        : "sfc_processreportbill";
    QFilter billFilter = new QFilter("sumentry.manufactureid", "in", orderIds);
    billFilter.and(new QFilter("sumentry.manufactureentryid", "in", orderEntryIds));
    DynamicObjectCollection reports = QueryServiceHelper.query(reportEntityKey,
        "id,sumentry.id,sumentry.manufactureid,sumentry.manufactureentryid", new QFilter[] {billFilter});
    for (DynamicObject report : reports) {
      // The key takes the form "manufactureid_manufactureentryid", for example "100_200". The set
      // collapses a report id that appears on several matching sumentry rows.
      String key = report.getString("sumentry.manufactureid") + "_" + report.getString("sumentry.manufactureentryid");
      orderIdEntryId_reportId.computeIfAbsent(key, k -> new HashSet<>()).add(report.getLong("id"));
    }
    return orderIdEntryId_reportId;
  }
}
