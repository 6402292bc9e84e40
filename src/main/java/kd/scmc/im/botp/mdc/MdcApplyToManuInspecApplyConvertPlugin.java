/*
 * Fills the process field of each target entry after a push from a production return-material
 * application. It collects the source entry ids stored on the target entries and reads each source
 * entry's org and process number. It then looks up the work procedure with that number among the
 * procedure base data visible to that org, and writes the procedure id into oproperation_id. Keys
 * of the form number-orgId tie the two queries together, so the same process number in two orgs
 * resolves separately.
 */
package kd.scmc.im.botp.mdc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 生产退料申请单到生产检验申请单的转换插件
 */
public class MdcApplyToManuInspecApplyConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);

        String tgtMainType = this.getTgtMainType().toString();

        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(tgtMainType);

        Set<Long> srcbillentryids = new HashSet<>(16);

        // The inspection target qcpp_manuinspec keeps its rows in matintoentity, and any other
        // target type uses materialentry; the same name is reused by the write-back loop below.
        String entryName = "qcpp_manuinspec".equalsIgnoreCase(tgtMainType) ? "matintoentity" : "materialentry";

        for (ExtendedDataEntity billDataEntity : billDataEntitys) {

            DynamicObject targetDyn = billDataEntity.getDataEntity();
            DynamicObjectCollection entrys = targetDyn.getDynamicObjectCollection(entryName);
            for (DynamicObject entry : entrys) {
                // A set, so target entries pushed from the same source row are queried only once.
                srcbillentryids.add(entry.getLong("srcbillentryid"));
            }
        }
        Map<Long, String> entryIdAndProcessnumber = new HashMap<>(16);
        Map<Long, Set<String>> orgAndProcessnumbers = new HashMap<>(16);
        Map<String, Long> numberAndId = new HashMap<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("query-im_mdc_mftreturnapplybill",
                "im_mdc_mftreturnapplybill",
                "org,billentry.id,billentry.processnumber",
                new QFilter("billentry.id", "in", srcbillentryids).toArray(), null)) {
            for(Row row : dataSet){
                Long orgId = row.getLong("org");
                Long entryId = row.getLong("billentry.id");
                String processnumber = row.getString("billentry.processnumber");

                // The key is process number plus org: process P10 in org 5 gives P10-5, which
                // matches the key built for work procedures below.
                entryIdAndProcessnumber.put(entryId, processnumber + "-" + orgId);
                orgAndProcessnumbers.computeIfAbsent(orgId, fun -> new HashSet<>()).add(processnumber);

            }
        }
        // Runs one procedure query per org, because the base-data visibility filter depends on the
        // org.
        for (Map.Entry<Long, Set<String>> entry : orgAndProcessnumbers.entrySet()) {

            Long orgId = entry.getKey();

            QFilter numberQfilter = new QFilter("number", "in", entry.getValue());
            QFilter orgQfilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workprocedure", orgId);
            List<QFilter> qfilters = new ArrayList<> (2);
            qfilters.add(numberQfilter);
            // When the helper returns no org filter, only the number filter is kept.
            if(orgQfilter != null){
                qfilters.add(orgQfilter);
            }
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("query-mpdm_workprocedure",
                    "mpdm_workprocedure","id,number",qfilters.toArray(new QFilter[2]), null)) {
                for(Row row : dataSet){
                    // Tags the number with the org of this pass, so a procedure number visible to
                    // several orgs gets one key per org.
                    numberAndId.put(row.getString("number") + "-" + orgId, row.getLong("id"));
                }
            }
        }

        Map<Long, Long> srcbillentryidAndProcessId = new HashMap<>(16);

        for (Map.Entry<Long, String> entry : entryIdAndProcessnumber.entrySet()) {
            // If no procedure matched that number and org, get returns null and the source entry
            // maps to null.
            srcbillentryidAndProcessId.put(entry.getKey(), numberAndId.get(entry.getValue()));
        }

        for (ExtendedDataEntity billDataEntity : billDataEntitys) {

            DynamicObject targetDyn = billDataEntity.getDataEntity();
            DynamicObjectCollection entrys = targetDyn.getDynamicObjectCollection(entryName);
            for (DynamicObject entry : entrys) {
                // A target entry whose source entry has no mapping has oproperation_id set to
                // null.
                entry.set("oproperation_id", srcbillentryidAndProcessId.get(entry.getLong("srcbillentryid")));
            }
        }
    }
}
