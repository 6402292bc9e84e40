/*
 * Runs during save and submit on a bill and its entries. For the im_mdc_mftproorder entity, before
 * the transaction, it looks up which bills already have rows in two write-back tables and sets the
 * execsqlwb flag from a system setting on the other bills. Inside the transaction, a save fills
 * empty entry fields from the material and the bill's inventory scheme. On save or submit, it adds
 * a link row to each charge-off entry that points at a production stock entry and has no link yet.
 */
package kd.scmc.im.opplugin.mdc;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;
import kd.scmc.im.opplugin.mdc.utils.RepeatOpUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 生产领料单 保存单据操作插件
 *
 */
public class MFTReqOutBillSaveAndSubmitAndDeleteOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(MFTReqOutBillSaveAndSubmitAndDeleteOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Each key added here is loaded into the data entities the later events read, such as
        // execsqlwb, invscheme and ischargeoff on the header.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("invscheme");
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("srcbillentity");
        e.getFieldKeys().add("srcbillid");
        e.getFieldKeys().add("srcbillentryid");
        e.getFieldKeys().add("srcbillnumber");
        e.getFieldKeys().add("srcbillentryseq");
        e.getFieldKeys().add("ischargeoff");
        e.getFieldKeys().add("isvirtualbill");
        e.getFieldKeys().add("mainbillentity");
        e.getFieldKeys().add("mainbillid");
        e.getFieldKeys().add("mainbillentryid");
        e.getFieldKeys().add("mainbillnumber");
        e.getFieldKeys().add("mainbillentryseq");
        e.getFieldKeys().add("billentry");
        e.getFieldKeys().add("manubill");
        e.getFieldKeys().add("manubillid");
        e.getFieldKeys().add("manuentry");
        e.getFieldKeys().add("manuentryid");
        e.getFieldKeys().add("baseqty");
        e.getFieldKeys().add("bizorg");
        e.getFieldKeys().add("billcretype");
        e.getFieldKeys().add("reqtype");
        e.getFieldKeys().add("execsqlwb");


        // Entry-level keys use the billentry prefix and include the billentry_lk link fields that
        // beginOperationTransaction fills for charge-off bills.
        e.getFieldKeys().add("billentry.stockentryid");
        e.getFieldKeys().add("billentry.stockno");
        e.getFieldKeys().add("billentry.stockentry");
        e.getFieldKeys().add("billentry.stockid");
        e.getFieldKeys().add("billentry.material");
        e.getFieldKeys().add("billentry.configuredcode");
        e.getFieldKeys().add("billentry.lotnumber");
        e.getFieldKeys().add("billentry.baseunit");
        e.getFieldKeys().add("billentry.auxpty");
        e.getFieldKeys().add("billentry.outownertype");
        e.getFieldKeys().add("billentry.outowner");
        e.getFieldKeys().add("billentry.warehouse");
        e.getFieldKeys().add("billentry.location");
        e.getFieldKeys().add("billentry.oprno");
        e.getFieldKeys().add("billentry.processseq");
        e.getFieldKeys().add("billentry.isadd");
        e.getFieldKeys().add("billentry.workprocedureid");
        e.getFieldKeys().add("billentry.operationdesc");
        e.getFieldKeys().add("billentry.oprworkcenter");
        e.getFieldKeys().add("billentry.workstation");
        e.getFieldKeys().add("billentry.workstation");
        e.getFieldKeys().add("billentry.billentry_lk");
        e.getFieldKeys().add("billentry.billentry_lk_stableid");
        e.getFieldKeys().add("billentry.billentry_lk_sbillid");
        e.getFieldKeys().add("billentry.billentry_lk_sid");
        e.getFieldKeys().add("billentry.linetype");
        e.getFieldKeys().add("billentry.materialname");
        e.getFieldKeys().add("billentry.isrework");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // The entity type name limits the execsqlwb step to im_mdc_mftproorder and also keys the
        // repeat check.
        String name = this.billEntityType.getName();
        String operationKey = e.getOperationKey();
        // When isRepeatOp is true the whole execsqlwb block is skipped; cacheRepeat below is
        // called with the same name, class, "before_1" tag and operation key.
        boolean isRepeatOp = RepeatOpUtil.checkRepeat(name, this.getClass(), "before_1", operationKey);
        if (isSave(operationKey)) {
            if ("im_mdc_mftproorder".equals(name) && !isRepeatOp) {
                // The write-back query runs before cacheRepeat, so it covers every bill in this
                // batch.
                Set<Long> writeBackIds = getWriteBackCount(dataEntities);
                RepeatOpUtil.cacheRepeat(name, this.getClass(), "before_1", operationKey);
                // One setting value is read per batch and reused for each bill that needs it.
                Boolean flag = StockBackFlushUtils.getMftproorderSystem("im_mdc_mftproorder", "execsqlwb");
                // 循环处理
                for (DynamicObject data : dataEntities) {
                    // Example: a bill with execsqlwb false whose id is in writeBackIds stays
                    // false; one not found gets flag; a bill already true is left unchanged.
                    Boolean submitupdate = true;
                    boolean execsqlwb = data.getBoolean("execsqlwb");
                    if (!execsqlwb) {
                        if (writeBackIds.contains(data.getLong("id"))) {
                            submitupdate = false;
                        }
                        if (submitupdate) {
                            data.set("execsqlwb", flag);
                        }
                    }
                }
            }
        }
        // The base handler runs only after execsqlwb has been set on the entities.
        super.beforeExecuteOperationTransaction(e);
    }

    /**
     * No validators are registered for these operations.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // This comparison is exact and matches only "save", so a submit does not fill entry
        // defaults here, unlike the case-insensitive isSave check below.
        if ("save".equals(operationKey)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            // Distinct scheme keys are gathered so all schemes load in one cached query; bills
            // without a scheme add nothing.
            Set<Object> invSchemeIds = Arrays.stream(dataEntities)
                    .filter(x -> x.getDynamicObject("invscheme") != null)
                    .map(x -> x.getDynamicObject("invscheme").getPkValue()).collect(Collectors.toSet());
            // The result is keyed by primary key, which matches the lookup by the bill's invscheme
            // pk below.
            Map<Object, DynamicObject> invSchemeMap = BusinessDataServiceHelper.loadFromCache("im_invscheme",
                    new QFilter[] {new QFilter("id", "in", invSchemeIds)});
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject dataEntity =  dataEntities[i];
                // Entries of a bill with no inventory scheme are left as they are.
                if (dataEntity.getDynamicObject("invscheme") != null) {
                    DynamicObjectCollection billEntry = dataEntity.getDynamicObjectCollection("billentry");
                    // Material master ids are filled first, then the scheme and owner defaults.
                    initEntryValue(billEntry);
                    setInvSchemeValue(dataEntity, billEntry,
                            invSchemeMap.get(dataEntity.getDynamicObject("invscheme").getPkValue()));
                }
            }
        }
        // 红冲单据：为来源于生产备料单的分录补建关联行
        if(isSave(operationKey)){
            DynamicObject[]  dataEntities = e.getDataEntities();
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject dataEntity =  dataEntities[i];
                // The bill's own entity name locates the billentry table definition whose entity
                // key names the link subentry.
                String entityName = dataEntity.getDataEntityType().getName();
                boolean ischargeoff = dataEntity.getBoolean("ischargeoff");
                if (ischargeoff){
                    TableDefine targetTableDefine = EntityMetadataCache.loadTableDefine(entityName, "billentry");
                    // Example: if the entity key is "billentry", lkEntryKey is "billentry_lk" and
                    // the row fields become billentry_lk_stableid, billentry_lk_sbillid and
                    // billentry_lk_sid.
                    String lkEntryKey = targetTableDefine.getEntityKey() + "_lk";
                    DynamicObjectCollection billEntrys = dataEntity.getDynamicObjectCollection("billentry");
                    for (DynamicObject billEntry : billEntrys){
                        // Only entries whose main bill is one of the two production stock entities
                        // get a link.
                        if (billEntry.get("mainbillentity") != null && ("pom_mftstock".equals(billEntry.getString("mainbillentity"))
                                || "prop_mftstock".equals(billEntry.getString("mainbillentity")) )){
                            // The source table id comes from the stockentry table of whichever
                            // stock entity the entry names.
                            TableDefine srcTableDefine = EntityMetadataCache.loadTableDefine(billEntry.getString("mainbillentity"), "stockentry");
                            Long mftStockEntryId = billEntry.getLong("mainbillentryid");
                            long mainbillid = billEntry.getLong("mainbillid");
                            // An entry whose main entry id is zero is skipped, since there is
                            // nothing to link to.
                            if ((mftStockEntryId != null && !mftStockEntryId.equals(0L))) {
                                DynamicObjectCollection linkRows = billEntry.getDynamicObjectCollection(lkEntryKey);
                                // A row is added only when the collection is empty, so existing
                                // links are kept and a repeated save adds no second row.
                                if (linkRows.isEmpty() && linkRows.getDynamicObjectType() != null) {
                                    // The new row takes the subentry's own type and joins the
                                    // collection before its fields are set.
                                    DynamicObject linkRow = new DynamicObject(linkRows.getDynamicObjectType());
                                    linkRows.add(linkRow);
                                    // The link points at the source table, the main bill id and
                                    // the stock entry id taken from the entry.
                                    linkRow.set(lkEntryKey + "_stableid", srcTableDefine.getTableId());
                                    linkRow.set(lkEntryKey + "_sbillid", mainbillid);
                                    linkRow.set(lkEntryKey + "_sid", mftStockEntryId);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Matches "save" or "submit" in any letter case.
     */
    private boolean isSave(String operationKey) {
        return "save".equalsIgnoreCase(operationKey) || "submit".equalsIgnoreCase(operationKey);
    }

    /**
     * Fills only entry fields that are still null, so values already on an entry are kept. The out
     * owner type and out owner come from the header's supply owner fields. The inventory type and
     * status come from the first row of the scheme flagged as default. If no row is flagged, those
     * two fields stay null.
     */
    private void setInvSchemeValue(DynamicObject dataEntity, DynamicObjectCollection billEntry,
            DynamicObject invScheme) {
        DynamicObjectCollection outInvTypeEntry = invScheme.getDynamicObjectCollection("outinvtypeentry");
        // When several rows are flagged as default, the first one in collection order is used.
        List<DynamicObject> outinvtypeisdefault = outInvTypeEntry.stream()
                .filter(item -> item.getBoolean("outinvtypeisdefault")).collect(Collectors.toList());
        DynamicObjectCollection outInvStatusEntry = invScheme.getDynamicObjectCollection("outinvstatusentry");
        List<DynamicObject> outinvstatusisdefault = outInvStatusEntry.stream()
                .filter(item -> item.getBoolean("outinvstatusisdefault")).collect(Collectors.toList());
        for (DynamicObject dynamicObject : billEntry) {
            // The null checks keep any value the user entered.
            if (dynamicObject.get("outownertype") == null) {
                dynamicObject.set("outownertype", dataEntity.get("supplyownertype"));
            }
            if (CollectionUtils.isNotEmpty(outinvtypeisdefault) && dynamicObject.get("outinvtype") == null) {
                dynamicObject.set("outinvtype", outinvtypeisdefault.get(0).get("outinvtype"));
            }
            if (CollectionUtils.isNotEmpty(outinvstatusisdefault) && dynamicObject.get("outinvstatus") == null) {
                dynamicObject.set("outinvstatus", outinvstatusisdefault.get(0).get("outinvstatus"));

            }
            if (dynamicObject.get("outowner") == null) {
                dynamicObject.set("outowner", dataEntity.get("supplyowner"));
            }
        }

    }

    /**
     * Copies the material's masterid into materialmasterid when that field is empty; entries
     * without a material, or whose material has no masterid, are skipped.
     */
    private void initEntryValue(DynamicObjectCollection billEntry) {
        for (DynamicObject dynamicObject : billEntry) {
            DynamicObject material = dynamicObject.getDynamicObject("material");
            if (material == null) {
                continue;
            }
            DynamicObject masterId = material.getDynamicObject("masterid");
            if (dynamicObject.get("materialmasterid") == null && masterId != null) {
                dynamicObject.set("materialmasterid", masterId);
            }

        }

    }
    /**
     * Returns the set of bill ids from the given array that have a row in t_im_mdc_probill_tc
     * joined to t_im_mdc_probill_wb on fid. An empty set means no bill matched.
     */
    public Set<Long> getWriteBackCount(DynamicObject[] billDycs) {
        // Ids are put in a set first, so duplicate entities produce one IN value.
        Set<Long> billIds = new HashSet<>(16);
        for (DynamicObject billDyc : billDycs) {
            billIds.add(billDyc.getLong("id"));
        }
        Set<Long> writeBackIds = new HashSet<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("SELECT t2.ftbillid as billid from t_im_mdc_probill_wb t1 ");
        sqlBuilder.append(" join t_im_mdc_probill_tc  t2 on t1.fid = t2.fid where ");
        // The IN list holds every bill id from this batch.
        sqlBuilder.appendIn(" t2.ftbillid ", billIds.toArray());
        // The query runs on the scm route, and the try-with-resources closes the DataSet after
        // reading.
        try (DataSet wbDs = DB.queryDataSet(this.getClass().getName(), DBRoute.of("scm"), sqlBuilder)) {
            for (Row row : wbDs) {
                // A bill with several matching rows appears once in the result.
                writeBackIds.add(row.getLong("billid"));
            }
        }
        return writeBackIds;
    }
}
