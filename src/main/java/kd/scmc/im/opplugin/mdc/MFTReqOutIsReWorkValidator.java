/*
 * Rejects newly added rework entries whose work order's transaction type does not permit them.
 * validate gathers the work-order ids of all entries and chooses the work-order entity from the
 * first bill's production domain. It then loads each order's product type and rework-allowed flag
 * in one query and checks every added rework entry against them. Entries whose work order was not
 * returned are skipped.
 */
package kd.scmc.im.opplugin.mdc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生产用料领料-返工物料校验器
 */
public class MFTReqOutIsReWorkValidator extends AbstractValidator {

    private static Log logger = LogFactory.getLog(MFTReqOutIsReWorkValidator.class);

    /**
     * 新增的返工物料分录，按工单交易类型的生产类型校验
     */
    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Set<Long> manuBillIds = this.getManuBillIds();
        // Entries without a work order (id 0) are not looked up; they are skipped below.
        manuBillIds.remove(0L);
        //获取生产工单id及生产类型
        String entityName = dataEntities[0].getDataEntity().getDynamicObjectType().getName();
        String productiondomain = "A";
        //OM对应的表单没有生产域，此处需要特殊处理
        if ("im_mdc_omreturnbill".equalsIgnoreCase(entityName) || "im_mdc_omoutbill".equalsIgnoreCase(entityName)
                || "im_mdc_omfeedbill".equalsIgnoreCase(entityName)) {
            // OM bills are fixed to domain "C", which selects om_mftorder in the lookup.
            productiondomain = "C";
        } else {
            productiondomain = dataEntities[0].getDataEntity().getString("productiondomain");
        }

        Map<Long, Map<String, Object>> manuBillIdAndTransactiontype = getManuBillIdAndTransactiontype(manuBillIds, productiondomain);
        for (ExtendedDataEntity dataEntity : dataEntities) {

            DynamicObject reqBill = dataEntity.getDataEntity();
            final DynamicObjectCollection reqBillEntrys = reqBill.getDynamicObjectCollection("billentry");

            for (DynamicObject reqBillEntry : reqBillEntrys) {

                Long manubillid = reqBillEntry.getLong("manubillid");
                if (!manuBillIdAndTransactiontype.containsKey(manubillid)) {
                    continue;
                }

                // Appending "" turns a null value into the text "null". A missing product type
                // then matches no letter, and a missing flag parses as false.
                String producttype = manuBillIdAndTransactiontype.get(manubillid).get("producttype") + "";
                boolean canusereworkitem = Boolean.parseBoolean(manuBillIdAndTransactiontype.get(manubillid).get("canusereworkitem") + "");

                boolean isAdd = reqBillEntry.getBoolean("isadd");
                boolean isRework = reqBillEntry.getBoolean("isrework");
                // Only entries that are both added and marked rework are checked; all others pass.
                if (isAdd && isRework) {

                    String info = "";

                    // When rework items are allowed, only product type "C" is rejected.
                    if (canusereworkitem) {
                        //允许使用返工物料
                        if ("C".equalsIgnoreCase(producttype)) {
                            info = String.format(ResManager.loadKDString("%1$s：第%2$s行返工物料明细，工单的“生产类型”不能为“标准生产”或“在产改制”。", "MFTReqOutIsReWorkValidator_1", "scmc-mm-mdc", new Object[0]), reqBill.getString("billno"),reqBillEntry.getString("seq"));
                        }
                    } else {
                        //不允许使用返工物料的情况下
                        if ("B".equalsIgnoreCase(producttype) || "D".equalsIgnoreCase(producttype)) {
                        } else {
                            // When rework items are not allowed, every product type except "B" or
                            // "D" is rejected, including a missing one.
                            info = String.format(ResManager.loadKDString("单据编号%1$s：第%2$s行返工物料明细，工单的生产类型不能为标准生产或在产改制。", "MFTReqOutIsReWorkValidator_2", "scmc-mm-mdc", new Object[0]), reqBill.getString("billno"),reqBillEntry.getString("seq"));
                        }
                    }
                    // An empty info means the entry passed. Each offending entry adds its own
                    // message to its bill.
                    if (StringUtils.isNotEmpty(info)){
                        this.addErrorMessage(dataEntity,info);
                    }
                }
            }
        }
    }

    /**
     * 获取生产工单和生产类型
     */
    private Map<Long, Map<String, Object>> getManuBillIdAndTransactiontype(Set<Long> manuBillIds, String productiondomain) {

        Map<Long, Map<String, Object>> manuBillIdAndTransactiontype = new HashMap<>();

        // Domain "E" selects prop_mftorder and "C" selects om_mftorder. Any other value, including
        // null, keeps pom_mftorder.
        String entityName = "pom_mftorder";
        if ("E".equalsIgnoreCase(productiondomain)) {
            entityName = "prop_mftorder";
        } else if ("C".equalsIgnoreCase(productiondomain)) {
            entityName = "om_mftorder";
        }

        // The transaction-type fields are aliased so rows can read them by short names. No sort
        // order is requested.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getManuBillIdAndTransactiontype", entityName,
                "id," +
                        "transactiontype.producttype producttype," +
                        "transactiontype.canusereworkitem canusereworkitem",
                new QFilter("id", "in", manuBillIds).toArray(), null)) {

            for (Row row : dataSet) {

                Map<String, Object> map = new HashMap<>(2);

                map.put("producttype", row.get("producttype"));
                map.put("canusereworkitem", row.get("canusereworkitem"));

                // Keyed by the order header id, which is the value entries store in manubillid.
                manuBillIdAndTransactiontype.put(row.getLong("id"), map);
            }
        }
        return manuBillIdAndTransactiontype;
    }

    /**
     * 获取生产工单id
     */
    private Set<Long> getManuBillIds() {

        // The set includes 0 for entries without a work order; validate removes it before
        // querying.
        Set<Long> manuBillIds = new HashSet<>(16);

        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        for (ExtendedDataEntity dataEntity : dataEntities) {

            DynamicObject reqBill = dataEntity.getDataEntity();
            final DynamicObjectCollection reqBillEntrys = reqBill.getDynamicObjectCollection("billentry");

            for (DynamicObject reqBillEntry : reqBillEntrys) {
                manuBillIds.add(reqBillEntry.getLong("manubillid"));
            }
        }
        return manuBillIds;
    }

}
