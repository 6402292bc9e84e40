/*
 * Sets up work-order inventory bills for save, submit and audit. It first loads the fields the
 * steps read and adds a validator. Inside the transaction, on submit it asks the bd
 * ProfitCenterService which main organizations have profit centers enabled. For manufacturing
 * inbound and return bills of enabled organizations, it gives every row of the same main product
 * one profit center, taken from earlier bills or from the batch itself. It then fills a blank
 * billentity and clears profit centers on rows whose owner type is not bos_org. After audit the
 * bills go to CkSnHelper, and the entity-key checks all use fixed sets of keys.
 */
package kd.scmc.im.opplugin.mdc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
* 工单出库类单据保存、提交、审核操作插件
* description : 提交时按生产订单主产品统一分录行的利润中心
*/
public class MFTReqOutBillSaveAndSubmitAndAuditOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(MFTReqOutBillSaveAndSubmitAndAuditOp.class);


    /**
     * Adds every field the later steps read, so the data entities in the transaction events carry
     * them. Fields not listed here would not be loaded into the bills.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("billentity");
        e.getFieldKeys().add("serialnumber");
        e.getFieldKeys().add("splitorrestruct");
        e.getFieldKeys().add("materialmasterid");
        e.getFieldKeys().add("auxpty");
        e.getFieldKeys().add("configuredcode");
        e.getFieldKeys().add("tracknumber");
        e.getFieldKeys().add("lot");
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("wbs");
        e.getFieldKeys().add("manftechentryid");
        e.getFieldKeys().add("manuentryid");
        e.getFieldKeys().add("billno");

        // The main-organization field name depends on the bill type's metadata, so it is read from
        // billEntityType and not hard-coded.
        String orgKey = billEntityType.getMainOrg();
        e.getFieldKeys().add(orgKey);
        e.getFieldKeys().add("outownertype");
        e.getFieldKeys().add("entrustdept");
        e.getFieldKeys().add("profitcenter");
        e.getFieldKeys().add("cprofitcenter");
        e.getFieldKeys().add("productiondomain");
        e.getFieldKeys().add("supplier");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Keeps the default validators and adds PlanCostValidtor on top of them.
        e.addValidator(new PlanCostValidtor());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] proOrderDyns = e.getDataEntities();
        String entityKey = billEntityType.getName();
        // Only the operation key "submit" enables the profit-center lookup and unification below.
        // Save and audit go straight to the row cleanup.
        boolean isSubmit = "submit".equals(e.getOperationKey());

        // Decided once per operation from the entity key. It controls the non-org-owner cleanup in
        // the row loop.
        boolean isCheckExecption = isCheckExecptionBill(entityKey);

        Set<Long> orgids = new HashSet<>(8);
        // 利润中心所属的组织
        String orgKey = billEntityType.getMainOrg() + "_id";

        Map<Long, Boolean> enableMap = null;
        // Bill types in the skip set never reach the profit-center service, so enableMap stays
        // null for them.
        boolean skip = isSkip(entityKey);
        if (isSubmit && !skip) {
            // 判断利润中心组织是否启用利润中心
            for (DynamicObject obj : proOrderDyns) {
                // A set removes duplicates, so the service gets each main organization once even
                // when many bills share it.
                orgids.add(obj.getLong(orgKey));
            }

            // 查询各组织是否启用利润中心
            enableMap = (Map<Long, Boolean>) DispatchServiceHelper.invokeBizService("bd", "bd", "ProfitCenterService", "batchEnableProfitCenter", new Object[]{new ArrayList<>(orgids)});

            // Only manufacturing inbound and return bills get the per-product unification. Other
            // submitted types only queried the enable flags.
            if ("im_mdc_mftmanuinbill".equals(entityKey) || "im_mdc_mftreturnbill".equals(entityKey)) {

                // Groups the bills by main organization, so each organization's flag decides for
                // its own bills. proDataConsistency then only sees bills of one organization per
                // call.
                Map<Long, List<DynamicObject>> orgByDynMap = Arrays.stream(proOrderDyns).collect(Collectors.groupingBy(d -> d.getLong(orgKey)));
                for (Map.Entry<Long, List<DynamicObject>> entry : orgByDynMap.entrySet()) {
                    Long orgId = entry.getKey();
                    List<DynamicObject> billList = entry.getValue();
                    if (enableMap != null) {
                        Boolean isEnable = enableMap.get(orgId);
                        logger.info("组织：" + orgId + "，启用了利润中心：" + isEnable);

                        // Boolean.TRUE.equals treats an organization missing from the service's
                        // answer (null) the same as one that has not enabled profit centers.
                        if (Boolean.TRUE.equals(isEnable)) {
                            // 统一同一主产品下的利润中心
                            proDataConsistency(billList,entityKey);
                        }
                    }
                }
            }
        }

        StringBuilder billNo = new StringBuilder();
        boolean isImMdcOmBill = isImMdcOmBill(entityKey);
        for (DynamicObject proOrderDyn : proOrderDyns) {
            String billEntityStr = proOrderDyn.getString("billentity");
            // A bill with no stored billentity gets its own entity type name, for example
            // im_mdc_omoutbill.
            if (StringUtils.isBlank(billEntityStr)) {
                String billEntityName = proOrderDyn.getDataEntityType().getName();
                proOrderDyn.set("billentity", billEntityName);
            }

            DynamicObjectCollection entry = proOrderDyn.getDynamicObjectCollection("billentry");
            // 货主不是组织的行清空利润中心
            for (DynamicObject entryRow : entry) {
                // This runs for save, submit and audit alike, and after the unification step. A
                // row unified on submit can still lose its profit centers here if its owner is not
                // an organization.
                if (isCheckExecption) {
                    // Any owner type other than bos_org clears both profitcenter and cprofitcenter
                    // on the row.
                    if (!"bos_org".equals(entryRow.getString("outownertype"))) {
                        entryRow.set("profitcenter", null);
                        entryRow.set("cprofitcenter", null);
                    }
                }

            }

        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        String operationKey = e.getOperationKey();
        // The hand-off to CkSnHelper happens only at the end of the audit transaction, with the
        // audited bills.
        if ("audit".equals(operationKey)) {
            CkSnHelper.writeBackSnMainCkSta4MftManIn(e.getDataEntities());
        }
    }

    /**
     * @param proOrderDyns 出库工单源单数据对象
     */
    private void proDataConsistency(List<DynamicObject> proOrderDyns, String entityKey) {

        // Starts as pom_mftorder. If any bill in the list has productiondomain "E" it switches to
        // prop_mftorder and never switches back, so one such bill changes the order entity for the
        // whole list.
        String orderEntryName = "pom_mftorder";


        // 分录标识 => 生产订单分录标识
        Map<Long, Long> manuentryidForProMap = new HashMap<>(16);

        // 生产订单分录id集合
        Set<Long> orderIdSet = new HashSet<>(16);

        // 组装数据
        for (DynamicObject proOrderDyn : proOrderDyns) {
            String productiondomain = proOrderDyn.getString("productiondomain");
            if ("E".equals(productiondomain)) {
                orderEntryName = "prop_mftorder";
            }
            DynamicObjectCollection billEntries = proOrderDyn.getDynamicObjectCollection("billentry");
            for (DynamicObject billEntry : billEntries) {
                long entryId = billEntry.getLong("id");
                String pid = billEntry.getString("pid");
                String manuentryid = billEntry.getString("manuentryid");

                // A row with empty or "0" pid counts as a main-product row and is keyed by its own
                // manuentryid. Other rows are keyed by pid. Example: row 11 with pid "0" and
                // manuentryid "500" maps 11→500, and row 12 with pid "500" also maps 12→500, so
                // both share main product 500.
                if (pid.isEmpty() || "0".equals(pid)) {
                    manuentryidForProMap.put(entryId, Long.valueOf(manuentryid));
                    orderIdSet.add(Long.valueOf(manuentryid));
                } else {
                    manuentryidForProMap.put(entryId, Long.valueOf(pid));
                    orderIdSet.add(Long.valueOf(pid));
                }
            }
        }


        // 获取主分录标识
        // 分录标识 => 生产订单分录标识 => 利润中心id
        Map<Long, Long> profitcenterForProMap = new HashMap<>(16);

        // 生产订单信息
        DynamicObjectCollection orders = QueryServiceHelper.query(orderEntryName
                , "treeentryentity.pid"
                , new QFilter[]{
                new QFilter("treeentryentity.pid", "in", manuentryidForProMap.values())
        });
        orders.forEach(order -> orderIdSet.add(order.getLong("treeentryentity.pid")));


        // 查询工单信息中的利润中心
        QFilter qFilter = new QFilter("billstatus", "in", new String[]{"B", "C"});
        // 按主分录id(pid)或生产订单分录id(manuentryid)查询
        qFilter.and(new QFilter("billentry.pid", "in", orderIdSet.stream().map(Object::toString).collect(Collectors.toSet())).or("billentry.manuentryid", "in", orderIdSet));
        // Looks for bills of the same entity type in status B or C whose rows point at these main
        // products. It matches either the row pid (as text) or the manuentryid, and reads back
        // both keys and the profit center id.
        DynamicObjectCollection entities = QueryServiceHelper.query(entityKey
                , "billentry.pid,billentry.manuentryid,billentry.profitcenter"
                , new QFilter[]{
                qFilter

        });

        for (DynamicObject entity : entities) {
            // 主分录标识
            long pid = entity.getLong("billentry.pid");
            // 生产订单分录标识
            long manuentryid = entity.getLong("billentry.manuentryid");

            // 利润中心id
            long profitcenter = entity.getLong("billentry.profitcenter");
            // Keys rows the same way as above, pid when nonzero and otherwise manuentryid. When
            // several stored rows share a key, the last one in query order wins.
            profitcenterForProMap.put(pid == 0 ? manuentryid : pid, profitcenter);
        }

        logger.info("工单主产品id对应的利润中心id：" + profitcenterForProMap);

        Map<Long, DynamicObject> idToDynMap = new HashMap<>(16);
        // 获取利润中心id对应的数据包对象
        if (!profitcenterForProMap.isEmpty()) {
            // Loads full bd_profitcenter objects, because the row's profitcenter field is set with
            // an object, not a bare id. The load is skipped when no stored bill matched, leaving
            // idToDynMap empty.
            DynamicObject[] profitcenters = BusinessDataServiceHelper.load(profitcenterForProMap.values().toArray(new Long[0]), MetadataServiceHelper.getDataEntityType("bd_profitcenter"));
            idToDynMap = Arrays.stream(profitcenters).collect(Collectors.toMap(m -> m.getLong("id"),v -> v));
        }
        logger.info("利润中心id对应的利润中心对象："+ idToDynMap);

        // 处理同主产品下利润中心一致(利润中心为空，取第一条有利润中心的值)

        // 生产订单主分录标识 => 利润中心
        Map<Long, DynamicObject> profitcenterForFirstMap = new HashMap<>(16);
        // First pass. For products found on earlier bills, each row gets that stored profit
        // center. For other products, it records the first non-null profit center met, in bill
        // order and then row order.
        for (DynamicObject proOrderDyn : proOrderDyns) {
            DynamicObjectCollection billEntries = proOrderDyn.getDynamicObjectCollection("billentry");
            for (DynamicObject billEntry : billEntries) {
                DynamicObject profitcenter = billEntry.getDynamicObject("profitcenter");

                String pid = billEntry.getString("pid");
                long manuentryid = billEntry.getLong("manuentryid");


                // 通过主分录标识判断是同一主产品
                long orderEntryId = manuentryid;
                if (!pid.isEmpty() && !"0".equals(pid)) {
                    orderEntryId = Long.parseLong(pid);
                }

                logger.info("当前分录行id：" + billEntry.getLong("id"));
                logger.info("当前分录对应的主产品id：" + orderEntryId);

                // 准备赋值对象
                if (profitcenterForProMap.containsKey(orderEntryId)) {

                    // 通过订单分录标识获取利润中心id
                    Long profitcenterid = profitcenterForProMap.get(orderEntryId);
                    // If the stored id did not come back from the load, the row keeps its current
                    // profit center.
                    if (idToDynMap.containsKey(profitcenterid)) {
                        billEntry.set("profitcenter", idToDynMap.get(profitcenterid));
                    }
                } else {
                    // 记录此主产品下第一个非空的利润中心
                    if (!profitcenterForFirstMap.containsKey(orderEntryId) && profitcenter != null) {
                        profitcenterForFirstMap.put(orderEntryId, profitcenter);
                    }
                }
            }
        }

        // A second pass is needed because the first non-null value can appear after earlier rows
        // of the same product were already visited. Row A in the example above only gets X here.
        for (DynamicObject proOrderDyn : proOrderDyns) {
            DynamicObjectCollection billEntries = proOrderDyn.getDynamicObjectCollection("billentry");
            for (DynamicObject billEntry : billEntries) {
                String pid = billEntry.getString("pid");
                long manuentryid = billEntry.getLong("manuentryid");
                // 通过主分录标识判断是同一主产品
                long orderEntryId = manuentryid;
                if (!pid.isEmpty() && !"0".equals(pid)) {
                    orderEntryId = Long.parseLong(pid);
                }
                // Products resolved from earlier bills never enter profitcenterForFirstMap, so
                // this pass cannot overwrite the values set in the first pass.
                if (profitcenterForFirstMap.containsKey(orderEntryId)) {
                    billEntry.set("profitcenter", profitcenterForFirstMap.get(orderEntryId));
                }

            }
        }
    }


    /**
     * @param proOrderDyn     工单数据包
     * @param profitcenterForOrder 关联利润中心
     * @param enableMap       利润中心组织map
     * @param supplierMap     供应商相关联的内部交易公司组织
     * @param isImMdcOmBill   是否外部跳转过来
     * @param isCheckExecption 是否排除
     * @param orgKey           利润中心组织id标识
     * @param erMsg          返回错误信息
     * @param sumRow         错误汇总
     * @return 执行后的sumRow
     */
    private int handlerProfitcenter(DynamicObject proOrderDyn, Map<Long, Object> profitcenterForOrder, Map<Long, Boolean> enableMap, Map<Long, Long> supplierMap, boolean isImMdcOmBill, boolean isCheckExecption
            , String orgKey, StringBuilder erMsg, int sumRow) {
        // 主组织
        long orgid = proOrderDyn.getLong(orgKey);
        // The bill number only appears in the error messages built below.
        String billno = proOrderDyn.getString("billno");
        // 是否启用利润中心
        Boolean isEnable = enableMap.get(orgid);
        logger.info("isEnable orgid" + orgid + ":" + isEnable);
        // 行信息
        DynamicObjectCollection entry = proOrderDyn.getDynamicObjectCollection("billentry");
        boolean bool = false;
        // Only outsourcing bill types check the supplier. The flag is true when the supplier's
        // internal trading company is the bill's own main organization.
        if (isImMdcOmBill) {
            // 供应商的内部交易公司是否为当前组织
            Long internal_company_id = supplierMap.getOrDefault(proOrderDyn.getLong("supplier_id"), null);
            // Comparing the Long with the long orgid unboxes the Long, so this is a numeric
            // comparison; the null check before it keeps that unboxing from failing.
            bool = (internal_company_id != null && internal_company_id == orgid);
        }

        int index = 1;
        for (DynamicObject entryRow : entry) {
            // When the organization has profit centers enabled, each row is checked. Otherwise the
            // else branch clears both profit centers on every row.
            if (isEnable) {
                // boolean代表当前利润中心为空
                boolean pbool = false;
                boolean cpbool = false;
                Object profitcenter = entryRow.get("profitcenter");
                // 判断当前单据的利润中心是否为空
                if (isCheckExecption) {
                    // For the bill types named by isCheckExecptionBill, only rows owned by an
                    // organization with an empty profit center are flagged. Rows with any other
                    // owner are cleared and never flagged.
                    if (profitcenter == null && "bos_org".equals(entryRow.getString("outownertype"))) {
                        pbool = true;
                    } else if (!"bos_org".equals(entryRow.getString("outownertype"))) {
                        entryRow.set("profitcenter", null);
                    }
                } else {
                    if (profitcenter == null) {
                        pbool = true;
                    }
                }

                // The counterparty profit center is looked up by the row's work-order entry id,
                // the key that getProfitcenterFromOrder uses for its result.
                long entryRowId = entryRow.getLong("manuentryid");
                // 供应商的内部交易公司为当前组织时，对方利润中心取利润中心
                if (bool) {
                    // When the supplier belongs to the bill's own organization, the counterparty
                    // side simply mirrors the row's profit center. Its empty flag then matches
                    // pbool.
                    entryRow.set("cprofitcenter", entryRow.get("profitcenter"));
                    cpbool = pbool;
                } else {
                    // 根据行定位关联利润中心
                    Object orderProfitcenter = profitcenterForOrder.getOrDefault(entryRowId, null);
                    if (null == orderProfitcenter) {
                        cpbool = true;
                    } else {
                        // Builds a bd_profitcenter object holding only the id from the order,
                        // instead of loading the full record.
                        DynamicObject prefitCenterDyn = BusinessDataServiceHelper.newDynamicObject("bd_profitcenter");
                        prefitCenterDyn.set("id", orderProfitcenter);
                        entryRow.set("cprofitcenter", prefitCenterDyn);
                    }
                }

                // Each faulty row adds exactly one to sumRow and one message line, choosing the
                // combined message when both sides are empty.
                if (cpbool && pbool) {
                    // 利润中心与对方利润中心均为空
                    sumRow++;
                    erMsg.append(ResManager.loadKDString("{0}：第{1}行物料，利润中心、对方利润中心不允许为空。", "MFTReqOutBillSaveAndSubmitAndAuditOp_0", "scmc-mm-mdc", new Object[]{billno, index})).append("\n");

                } else if (pbool) {
                    sumRow++;
                    erMsg.append(ResManager.loadKDString("{0}：第{1}行物料，利润中心不允许为空。", "MFTReqOutBillSaveAndSubmitAndAuditOp_1", "scmc-mm-mdc", new Object[]{billno, index})).append("\n");
                } else if (cpbool) {
                    sumRow++;
                    erMsg.append(ResManager.loadKDString("{0}：第{1}行物料，对方利润中心不允许为空。", "MFTReqOutBillSaveAndSubmitAndAuditOp_2", "scmc-mm-mdc", new Object[]{billno, index})).append("\n");
                }
            } else {
                entryRow.set("cprofitcenter", null);
                entryRow.set("profitcenter", null);
            }
            // The counter advances on every row, flagged or not, so the row number in a message
            // matches the row's 1-based position on the bill.
            index++;
        }


        return sumRow;
    }


    /**
     * @param entityKey  工单标识
     * @param dataEntity 当前单据的数据包
     * @param orgKey     利润中心组织字段
     * @param orgids     组织集合
     * @param supplierMap 返回供应商和内部交易公司映射
     * @return 返回工单行标识对应的利润中心 Map<工单行标识, 利润中心>
     */
    public Map<Long, Object> getProfitcenterFromOrder(String entityKey, List<DynamicObject> dataEntity, String orgKey, Set<Long> orgids, Map<Long, Long> supplierMap) {
        // Skip-set bill types get an empty map straight away, and orgids and supplierMap are left
        // unchanged.
        Map<Long, Object> result = new HashMap<>(8);
        if (isSkip(entityKey)) {
            return result;
        }

        // 获取工单分录标识集合
        Set<Long> orderRowId = new HashSet<>(8);
        // 供应商id
        Set<Long> supplierIds = new HashSet<>(8);
        // 单据分录标识
        String entryKey = "billentry";
        // 工单分录标识
        String orderEntryIDKey = "manuentryid";
        // 工单实体
        String orderEntityKey = getOrderEntityKey(entityKey, dataEntity);
        // This decides whether supplier ids are collected and whether the bd_supplier query runs.
        boolean imMdcOmBill = isImMdcOmBill(entityKey);


        // Fills the caller's orgids set while collecting work-order entry ids and supplier ids.
        // The caller receives those results through the arguments as well as the return value.
        for (DynamicObject obj : dataEntity) {
            DynamicObjectCollection entry = obj.getDynamicObjectCollection(entryKey);
            // 赋值数据集合map
            orgids.add(obj.getLong(orgKey));
            if (imMdcOmBill) {
                // 供应商id
                supplierIds.add(obj.getLong("supplier_id"));
            }

            for (DynamicObject entryRow : entry) {
                long manuentryid = entryRow.getLong(orderEntryIDKey);
                orderRowId.add(manuentryid);
            }
        }

        if (imMdcOmBill) {
            // 查询供应商对应的内部交易公司
            QFilter filter = new QFilter("id", "in", supplierIds);
            // Fills the caller's supplierMap with supplier id → internal trading company id for
            // the bills' suppliers.
            DynamicObjectCollection supplierRows = QueryServiceHelper.query("bd_supplier"
                    , "id,internal_company.id"
                    , new QFilter[]{filter});
            for (DynamicObject supplierRow : supplierRows) {
                supplierMap.put(supplierRow.getLong("id"), supplierRow.getLong("internal_company.id"));
            }
        }

        // 根据工单分录标识查找工单分录id对应的利润中心
        QFilter filter = new QFilter("treeentryentity.id", "in", orderRowId);
        // Reads the profit center of each order tree entry whose id is one of the collected
        // manuentryid values. The raw field value is stored per entry id.
        DynamicObjectCollection orderRows = QueryServiceHelper.query(orderEntityKey
                , "treeentryentity.id,treeentryentity.profitcenter"
                , new QFilter[]{
                        filter
                });
        for (DynamicObject orderRow : orderRows) {
            result.put(orderRow.getLong("treeentryentity.id"), orderRow.get("treeentryentity.profitcenter"));
        }

        return result;
    }

    /**
     * 生产订单entity key
     * @param entityKey  当前单据实体标识
     * @param dataEntity 单据实体
     * @return 返回订单实体
     */
    private String getOrderEntityKey(String entityKey, List<DynamicObject> dataEntity) {
        // 返回生产订单的标识
        Set<String> set = new HashSet<>(4);
        set.add("im_mdc_omoutbill");
        set.add("im_mdc_omreturnbill");
        set.add("im_mdc_omfeedbill");

        // Outsourcing bill types use om_mftorder, and skip-set types also keep that default. All
        // other types use pom_mftorder, or prop_mftorder when the first bill's productiondomain is
        // "E". Only that first bill is checked.
        String orderEntityKey = "om_mftorder";
        if (set.contains(entityKey)) {
            orderEntityKey = "om_mftorder";
        } else if (!isSkip(entityKey)) {
            orderEntityKey = "pom_mftorder";
            if (dataEntity.size() > 0 && "E".equals(dataEntity.get(0).getString("productiondomain"))) {
                orderEntityKey = "prop_mftorder";
            }
        }

        return orderEntityKey;
    }

    /**
     * 是否跳出当前处理逻辑
     * @param entityKey 当前单据实体
     * @return 返回是否跳过，是 true；否 false
     */
    public boolean isSkip(String entityKey) {
        // The set is rebuilt on every call. It holds three outsourcing order keys that the
        // profit-center steps leave alone.
        Set<String> skipKeys = new HashSet<>(8);
        skipKeys.add("im_mdc_omproorder");
        skipKeys.add("im_mdc_omreturnorder");
        skipKeys.add("im_mdc_omfeedorder");
        return skipKeys.contains(entityKey);
    }

    /**
     * 当前单据是否需要验证利润中心
     * @param entityKey 当前单据实体
     * @return 返回是/否
     */
    public boolean isCheckExecptionBill(String entityKey) {
        // Nine entity keys, covering the three outsourcing bills and the outsourcing and in-house
        // work-order variants. Membership turns on the cleanup for rows whose owner is not an
        // organization.
        Set<String> set = new HashSet<>(8);
        set.add("im_mdc_omoutbill");
        set.add("im_mdc_omreturnbill");
        set.add("im_mdc_omfeedbill");
        set.add("im_outmdc_mftproorder");
        set.add("im_outmdc_mftreturnorder");
        set.add("im_outmdc_mftfeedorder");
        set.add("im_mdc_mftproorder");
        set.add("im_mdc_mftreturnorder");
        set.add("im_mdc_mftfeedorder");
        return set.contains(entityKey);
    }


    /**
     * 是否为外部跳转过来的bill
     * @param entityKey 当前单据实体
     * @return 返回是/否
     */
    public boolean isImMdcOmBill(String entityKey) {
        // These three keys are a subset of the isCheckExecptionBill set. They also decide the
        // order entity in getOrderEntityKey.
        Set<String> set = new HashSet<>(8);
        set.add("im_mdc_omoutbill");
        set.add("im_mdc_omreturnbill");
        set.add("im_mdc_omfeedbill");
        return set.contains(entityKey);
    }

}
