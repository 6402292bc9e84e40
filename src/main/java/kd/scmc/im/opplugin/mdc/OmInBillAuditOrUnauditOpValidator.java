/*
 * Blocks unaudit and delete on four inbound bill types when any of their entries is already the
 * source entry of a row in a related requisition-side entity. validate gathers every entry id from
 * all bills in the batch. getMftProOrderByIds then runs one query against the entity that
 * getLLDEntityKey picks for the current entity key. checkBill flags each bill whose entries appear
 * in that result. Other operation keys pass through with no query and no errors.
 */
package kd.scmc.im.opplugin.mdc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

import org.apache.commons.collections4.MapUtils;

public class OmInBillAuditOrUnauditOpValidator extends AbstractValidator {

    private static final String KEY_BILLENTRY = "billentry";

    @Override
    public void validate() {

        // The trace span covers the whole check and is closed by try-with-resources, even when the
        // query throws.
        try (TraceSpan span = Tracer.create("OmInBillAuditOrUnauditOpValidator", "validate")) {
            String operationKey = getOperateKey();
            // Only unaudit and delete are checked; audit and any other operation key add no
            // errors.
            if ("unaudit".equals(operationKey) || "delete".equals(operationKey)) {
                // 获取所有的分录的id
                Set<Long> srcBillEntryId = new HashSet<>(16);
                for (int i = 0; i < dataEntities.length; i++) {
                    DynamicObjectCollection entryCol = dataEntities[i].getDataEntity().getDynamicObjectCollection(KEY_BILLENTRY);
                    for (DynamicObject object : entryCol) {
                        srcBillEntryId.add(object.getLong("id"));
                    }
                }
                // 获取所有的数据
                Map<Long, Map<String, Object>> mftProOrderByIds = getMftProOrderByIds(srcBillEntryId);
                // 校验
                for (int i = 0; i < dataEntities.length; i++) {
                    // Every bill is checked against the same result map, so each error is attached
                    // to the bill that owns the rows.
                    checkBill(dataEntities[i], mftProOrderByIds);
                }
            }
        }
    }

    /**
     * Collects the 1-based row numbers of entries whose id is a key in data and reports them in
     * one message per bill; for example, hits at indexes 0 and 2 give "1,3" in the text. Entity
     * keys outside the four listed add nothing.
     */
    private void checkBill(ExtendedDataEntity extendedDataEntity, Map<Long, Map<String, Object>> data) {
        List<Integer> unExistList = new ArrayList<>(10);
        DynamicObject obj = extendedDataEntity.getDataEntity();
        if ("im_mdc_ominbill".equals(this.getEntityKey()) || "im_mdc_omcmplinbill".equals(this.getEntityKey())) {
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection(KEY_BILLENTRY);
            for (int i = 0; i < entryCol.size(); i++) {
                DynamicObject entryObj = entryCol.get(i);
                Map<String, Object> map = data.get(entryObj.getLong("id"));
                // A non-empty map means the query found a row whose source entry is this entry.
                if (MapUtils.isNotEmpty(map)) {
                    unExistList.add(i + 1);
                }
            }
            if (!unExistList.isEmpty()) {
                String tip = unExistList.stream().map(String::valueOf).collect(Collectors.joining(","));
                String errMsg = String.format(ResManager.loadKDString("第“%1$s”行分录已经倒冲，操作失败。", "OmInBillAuditOrUnauditOpValidator_1", "scmc-mm-mdc"), tip);
                addErrorMessage(extendedDataEntity, errMsg);
            }
        } else if ("im_mdc_mftmanuinbill".equals(this.getEntityKey()) || "im_mdc_mftreturnbill".equals(this.getEntityKey())) {
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection(KEY_BILLENTRY);
            for (int i = 0; i < entryCol.size(); i++) {
                DynamicObject entryObj = entryCol.get(i);
                Map<String, Object> map = data.get(entryObj.getLong("id"));
                if (MapUtils.isNotEmpty(map)) {
                    unExistList.add(i + 1);
                }
            }
            if (!unExistList.isEmpty()) {
                String tip = unExistList.stream().map(String::valueOf).collect(Collectors.joining(","));
                String errMsg = String.format(ResManager.loadKDString("第“%1$s”行分录已经倒冲，操作失败。", "OmInBillAuditOrUnauditOpValidator_1", "scmc-mm-mdc"), tip);
                addErrorMessage(extendedDataEntity, errMsg);
            }
        }
    }

    /**
     * 根据入库单分录的id 查询领料实体中以其为来源分录的数据，按来源分录id分组
     */
    private Map<Long, Map<String, Object>> getMftProOrderByIds(Set<Long> srcBillEntryId) {
        Map<Long, Map<String, Object>> map = new HashMap<>(16);
        String llDEntityKey = getLLDEntityKey();
        // An entity key with no mapping gives an empty map, so checkBill finds no hits and reports
        // nothing.
        if (StringUtils.isEmpty(llDEntityKey)) {
            return map;
        }
        String algoKey = "getMftProOrderByIds";
        QFilter filter = new QFilter("billentry.srcbillentryid", "in", srcBillEntryId);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey,
                llDEntityKey,
                "id,billentry.srcbillentryid",
                new QFilter[]{filter},
                "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // id +  billentry.srcbillentryid
                Map<String, Object> entryMap = new HashMap<>(8);
                entryMap.put("id", row.getString("id"));
                entryMap.put("billentry.srcbillentryid", row.getLong("billentry.srcbillentryid"));
                // Keyed by source entry id; when several rows share one source entry, the last row
                // read wins, which is enough because checkBill only tests presence.
                map.put(row.getLong("billentry.srcbillentryid"), entryMap);
            }
        }
        return map;
    }

    /**
     * 获取领料的实体key
     */
    private String getLLDEntityKey() {
        // Maps each inbound bill entity to the entity queried for rows that point back at its
        // entries; any other key yields the empty string.
        if ("im_mdc_mftmanuinbill".equals(this.getEntityKey())) {
            return "im_mdc_mftproorder";
        } else if ("im_mdc_mftreturnbill".equals(this.getEntityKey())) {
            return "im_mdc_mftreturnorder";
        } else if ("im_mdc_ominbill".equals(this.getEntityKey())) {
            return "im_mdc_omproorder";
        } else if ("im_mdc_omcmplinbill".equals(this.getEntityKey())) {
            return "im_mdc_omoutbill";
        }
        return "";
    }

}
