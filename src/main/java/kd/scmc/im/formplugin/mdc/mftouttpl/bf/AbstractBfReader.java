/*
 * Builds the rows of a backflush issue bill from the source bills chosen by the context filters.
 * readTableSetter first runs init, which stores the context and fills needShowFields and rowMeta;
 * getDs and its helpers depend on both being set. getDs unions the source bills and joins them
 * with the pick entries of the stock entity. It then adds existing backflush records, the
 * remaining return quantities of outbound bills and, for some source bills, operation remaining
 * quantities. Rows are reduced per stock entry and ordered by source bill number. Subclasses
 * supply the stock entity, the production domain, the outbound entities and the stock field paths.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl.bf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algo.input.CollectionInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.common.mdc.utils.ManTechRemainQtyHelper;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds per-call state: ctx, needShowFields and rowMeta are filled by init and read by every
 * private helper, so no helper may run before readTableSetter has called init.
 */
public abstract class AbstractBfReader implements IBfReader {

    /*
     * 反冲数据需要展示的字段（来自单据体）
     */
    private final List<String> needShowFields = new ArrayList<>(16);
    /*
     * 反冲数据集的元数据
     */
    private RowMeta rowMeta;
    /*
     * 数据筛选 上下文相关
     */
    private BfReaderContext ctx;

    /**
     * The order here matters: ctx must be stored before buildNeedShowFields, which reads the
     * entity name from it, and rowMeta can only be built after needShowFields is filled.
     */
    private void init(BfReaderContext context) {
        ctx = context;
        // Stores the domain and stock entity on the context, which getDs later hands to
        // BfReaderDycDealFunction.
        ctx.setProductionDomain(getProductionDomain());
        ctx.setStockEntity(getStockEntity());
        // 构建处理后的反冲数据集 行元数据
        buildNeedShowFields();
        buildBfRowMeta();
    }

    @Override
    public TableValueSetter readTableSetter(BfReaderContext context) {
        // Entry point: prepares state, declares one table column per shown field, then copies rows
        // from the joined data set until a limit is reached.
        init(context);
        // 构建表值参数, 参数也就是最终的反冲数据 将UI层的字段名和dataset字段名映射好
        TableValueSetter vs = new TableValueSetter();
        // 需要展示的字段
        for (String fieldName : needShowFields) {
            // Columns are declared in needShowFields order, and each row below is built in that
            // same order, so values line up with their columns by position.
            vs.addField(fieldName);
        }
        int batchMax = getLimitSize();
        try (DataSet ds = getDs()) {
            for (Row row : ds) {
                // Soft limit: once the table already holds bfQueryNum rows, reading stops without
                // error. With bfQueryNum 500, the 501st row breaks the loop and the remaining rows
                // are dropped.
                if (overBfQueryNumLimit(vs.getCount())) {
                    break;
                }
                // Rows already queued for backflush by a running instance are left out and do not
                // count toward either limit.
                boolean isDoingBf = isDoingBf(context, row);
                if (isDoingBf) {
                    continue;
                }
                List<Object> values = new ArrayList<>(needShowFields.size());
                for (String fieldName : needShowFields) {
                    values.add(row.get(fieldName));
                }
                vs.addRow(values.toArray());
                // Hard limit: exceeding the system maximum aborts the whole read. This only
                // triggers when bfQueryNum is above batchMax, since the soft check above fires
                // first otherwise. For example, with bfQueryNum 300000 and batchMax 200000, adding
                // row 200001 throws.
                overDbParamsLimitThrowEx(vs.getCount(), batchMax);
            }
        }
        return vs;
    }

    @Override
    public abstract String getStockEntity();

    @Override
    public abstract String getProductionDomain();

    @Override
    public boolean needFilterProductDomain() {
        return true;
    }

    @Override
    public abstract List<String> getReqOutEntities();

    /*
     * 获取数据, 构造结果集
     */
    private DataSet getDs() {
        // Source entities are the keys of the context filter map; the stock entity is added so its
        // mapping configuration is loaded in the same call.
        Set<String> srcEntityNames = new HashSet<>(ctx.getEntityFilterMap().keySet());
        Set<String> srcEntities = new HashSet<>(srcEntityNames);
        String stockEntity = getStockEntity();
        srcEntities.add(stockEntity);
        Map<String, DynamicObject> entityMappingDycMap = BfMappingConfig.getEntityMappingDycMap(srcEntities,
                ctx.getEntityName());
        // getSrcDataSet skips the stock entity, so srcDs holds only source bill rows, all shaped
        // by rowMeta.
        DataSet srcDs = getSrcDataSet(stockEntity, entityMappingDycMap, rowMeta);
        // Copies are passed because iterating a DataSet consumes it, and srcDs is still needed for
        // the joins below.
        DataSet bfRecordDs = getBfRecordDs(srcDs.copy());
        DynamicObject stockMappingDyc = entityMappingDycMap.get(stockEntity);
        DataSet stockDs = getStkDataSet(stockMappingDyc, srcDs.copy(), rowMeta, stockEntity);
        Map<String, String> bfKeySrcKeyPathMap = BfMappingConfig.buildBfKeySrcKeyPathMap(stockEntity, stockMappingDyc);
        // Columns the stock query fills (mapped paths plus the subclass paths) are removed from
        // the source side, so the join takes them from stockDs instead of the source defaults.
        Set<String> stockFieldNames = new HashSet<>(bfKeySrcKeyPathMap.keySet());
        Map<String, String> dycFieldPathMap = buildStkDycFieldPathMap();
        stockFieldNames.addAll(dycFieldPathMap.keySet());
        String[] srcFieldNames = srcDs.getRowMeta().getFieldNames();
        List<String> fieldNames = new ArrayList<>(Arrays.asList(srcFieldNames));
        fieldNames.removeAll(stockFieldNames);
        // Inner join: source rows with no matching pick entry drop out, and one source row
        // matching several stock entries becomes several rows.
        srcDs = srcDs.join(stockDs.copy()).on("orderentryid", "orderentryid")
                .select(fieldNames.toArray(new String[0]), stockFieldNames.toArray(new String[0])).finish();
        // Computed after the join because the remaining return query needs stockentryid, which
        // only exists once stock columns are joined in.
        DataSet reqDs = getReqOutDs(srcDs.copy());
        // Left join on both entry ids: rows with no backflush record keep all their columns, and
        // the _bfr columns are null.
        srcDs = srcDs.leftJoin(bfRecordDs).on("sourcebillentryid", "sourcebillentryid_bfr")
                .on("stockentryid", "stockentryid_bfr")
                .select(srcDs.getRowMeta().getFieldNames(), bfRecordDs.getRowMeta().getFieldNames()).finish();
        srcDs = joinManFetchDs(srcDs, stockDs);
        // Remaining return quantity is renamed remainreturnbaseqty_req; rows without outbound
        // bills get null there.
        srcDs = srcDs.leftJoin(reqDs).on("sourcebillentryid", "srcbillentryid").on("stockentryid", "mainbillentryid")
                .select(srcDs.getRowMeta().getFieldNames(), new String[] {"remainreturnbaseqty remainreturnbaseqty_req"})
                .finish();
        // Every stock entry becomes one group, reduced by BfReaderDycDealFunction using the
        // context and the current column layout.
        srcDs = srcDs.groupBy(new String[] { "stockentryid" })
                .reduceGroup(new BfReaderDycDealFunction(ctx, srcDs.getRowMeta()));
        // Ordering by bill number decides which rows survive the bfQueryNum truncation in
        // readTableSetter.
        srcDs = srcDs.orderBy(new String[] { "sourcebillno" });
        return srcDs;
    }

    /*
     * 查询来源单据分录对应的反冲记录
     */
    private DataSet getBfRecordDs(DataSet srcDs) {
        // Set removes duplicate source entry ids, since several rows can share one source entry.
        Set<Long> srcEntId = new HashSet<>(16);
        for (Row row : srcDs) {
            srcEntId.add(row.getLong("sourcebillentryid"));
        }
        QFilter bfRecordF = new QFilter("sourcebillentryid", "in", srcEntId);
        // The _bfr aliases keep these columns from clashing with source columns of the same name
        // in the later left join.
        DataSet bfRecordDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_mdc_backflushstock",
                "sourcebillentryid as sourcebillentryid_bfr, stockentryid as stockentryid_bfr,"
                        + "bfstatus as bfstatus_bfr,opuser as opuser_bfr,optime as optime_bfr",
                bfRecordF.toArray(), null);
        return bfRecordDs;
    }

    /*
     * 根据来源单据分录及生产领料分录 查出出库单据对应的剩余退料数量
     */
    private DataSet getReqOutDs(DataSet srcJoinStockDs) {
        Set<Long> stockEntIds = new HashSet<>(16);
        Set<Long> srcEntIds = new HashSet<>(16);
        // Both id sets come from the joined rows, so only pick entries actually paired with a
        // source entry are queried.
        for (Row row : srcJoinStockDs) {
            stockEntIds.add(row.getLong("stockentryid"));
            srcEntIds.add(row.getLong("sourcebillentryid"));
        }
        List<Input> inputs = new ArrayList<>(16);
        List<String> outEntityNames = getReqOutEntities();
        String selFields = "billentry.srcbillentity as srcbillentity,billentry.srcbillentryid as srcbillentryid,"
                + "billentry.mainbillentryid as mainbillentryid,billentry.remainreturnbaseqty as remainreturnbaseqty";
        // One query input per outbound entity, each with its own filter, so conditions added for
        // one entity do not leak into another.
        for (String outEntityName : outEntityNames) {
            QFilter filter = new QFilter("billentry.srcbillentryid", "in", srcEntIds);
            filter.and(new QFilter("billentry.mainbillentryid", "in", stockEntIds));
            // Bills that are charge-off bills, or that have been charged off, are excluded from
            // the remaining return quantity.
            filter.and(new QFilter("ischargeoff", "=", Boolean.FALSE));
            filter.and(new QFilter("ischargeoffed", "=", Boolean.FALSE));
            filterProductDomain(outEntityName, filter);
            // Outside OM backflush, only bills whose bill type form number equals the entity name
            // are counted.
            if (!ctx.isOmBf()) {
                filter.and(new QFilter("billtype.billformid.number", "=", outEntityName));
            }
            OrmInput reqOutInput = new OrmInput(this.getClass().getName(), outEntityName, selFields,
                    new QFilter[] { filter });
            inputs.add(reqOutInput);
        }
        Algo algo = Algo.create(this.getClass().getName());
        // All inputs select the same aliases, so they can be combined into one data set.
        DataSet reqOutDs = algo.createDataSet(inputs.toArray(new OrmInput[0]));
        // Sums over outbound bills: two bills with remaining 3 and 2 for the same source entry,
        // pick entry and source entity give one row with 5.
        reqOutDs = reqOutDs.groupBy(new String[] { "srcbillentity", "srcbillentryid", "mainbillentryid" }).sum("remainreturnbaseqty").finish();
        return reqOutDs;
    }

    /*
     * 关联工艺工序剩余数量数据
     */
    private DataSet joinManFetchDs(DataSet srcDs, DataSet stockDs) {
        String productionDomain = getProductionDomain();
        boolean hasProcessReport = false;
        // Operation data is joined only when at least one filtered source entity maps to source
        // bill code "C" or "I"; otherwise srcDs is returned unchanged.
        for (String entityKey : ctx.getEntityFilterMap().keySet()) {
            String sourcebill = BfSrcBillEntityMapper.getSrcBillByDomainEntity(productionDomain, entityKey);
            if ("C".equals(sourcebill) || "I".equals(sourcebill)) {
                hasProcessReport = true;
                break;
            }
        }
        if (!hasProcessReport) {
            return srcDs;
        }
        Set<Long> mftEntryIds = new HashSet<>(16);
        // Zero order entry ids are skipped so they do not enter the operation query.
        for (Row row : stockDs.copy()) {
            long entryId = row.getLong("orderentryid");
            if (entryId != 0L) {
                mftEntryIds.add(entryId);
            }
        }
        DataSet manftechDs = new ManTechRemainQtyHelper().queryManftechDataSet(null, mftEntryIds);
            // The two _src quantity columns are dropped from the left side so the values from
            // manftechDs replace the defaults under the same names.
            String[] srcFields = (String[]) ArrayUtils.removeElements(srcDs.getRowMeta().getFieldNames(),
                    new String[] { "baseprocessseqqty_src", "oprtotalsplitbaseqty_src" });
            // Left join on the operation entry id; the selected columns get an _src suffix, and
            // rows without a matching operation entry receive nulls.
            srcDs = srcDs.leftJoin(manftechDs).on("oprentry_src", "entryid")
                    .select(srcFields, new String[] { "baseprocessseqqty baseprocessseqqty_src",
                            "oprtotalsplitbaseqty oprtotalsplitbaseqty_src", "oprqty oprqty_src", "oprunit oprunit_src",
                            "baseunit baseunit_src", "headunit headunit_src", "headqty headqty_src",
                            "operationqty operationqty_src", "baseunit_precision baseunit_precision_src",
                            "baseunit_precisionaccount baseunit_precisionaccount_src",
                            "material material_src" })
                    .finish();
        return srcDs;
    }

    /*
     * 生成反冲领料单数据的行元数据
     */
    private void buildBfRowMeta() {
        // Columns mirror the billentry properties of the bill being built, followed by fixed
        // helper columns with _stk and _src suffixes.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(ctx.getEntityName());
        EntityType entryType = (EntityType) entityType.getAllEntities().get("billentry");
        DataEntityPropertyCollection entProps = entryType.getProperties();
        List<Field> fields = new ArrayList<>(16);
        for (String needShowField : needShowFields) {
            IDataEntityProperty entProp = entProps.get(needShowField);
            Field curField = createField(entProp);
            // Properties createField cannot type are left out of rowMeta, so rowMeta may list
            // fewer entry columns than needShowFields.
            if (curField == null) {
                continue;
            }
            fields.add(curField);
        }
        // Helper columns are filled by mapped paths, by the subclass or source path maps, or by
        // type defaults in buildSelFields.
        fields.add(new Field("returnbackflush_stk", DataType.BooleanType));
        fields.add(new Field("baseqty_stk", DataType.BigDecimalType));
        // 可能可以抽象出来该字段精度来自哪个实体
        fields.add(new Field("precision_stk", DataType.IntegerType));
        fields.add(new Field("precisionaccount_stk", DataType.StringType));
        fields.add(new Field("demandqty_stk", DataType.BigDecimalType));
        fields.add(new Field("processseq_stk", DataType.StringType));
        fields.add(new Field("oprno_stk", DataType.StringType));
        fields.add(new Field("backflushtime_stk", DataType.StringType));
        fields.add(new Field("isbackflush_stk", DataType.StringType));
        fields.add(new Field("issuemode_stk", DataType.StringType));
        fields.add(new Field("beginworkbf_stk", DataType.BooleanType));
        fields.add(new Field("qtytype_stk", DataType.StringType));
        fields.add(new Field("bizstatus_stk", DataType.StringType));
        // 可能可以抽象出来该字段精度来自哪个实体
        fields.add(new Field("actissueqty_stk", DataType.BigDecimalType));
        fields.add(new Field("processseq_src", DataType.StringType));
        fields.add(new Field("oprno_src", DataType.StringType));
        fields.add(new Field("oprentry_src", DataType.LongType));
        fields.add(new Field("bizdirection_src", DataType.StringType));
        fields.add(new Field("returnbaseqty_src", DataType.BigDecimalType));
        fields.add(new Field("baseprocessseqqty_src", DataType.BigDecimalType));
        fields.add(new Field("oprtotalsplitbaseqty_src", DataType.BigDecimalType));
        this.rowMeta = new RowMeta(fields.toArray(new Field[0]));
    }

    /**
     * Maps a property to an algo column type by the first matching branch; any other property
     * kind, or null, yields null. Base data columns take Long when the referenced id property is a
     * LongProp, otherwise String.
     */
    private Field createField(final IDataEntityProperty entProp) {
        Field field = null;
        if (entProp instanceof DateProp) {
            field = new Field(entProp.getName(), DataType.DateType);
        } else if (entProp instanceof BigIntProp || entProp instanceof LongProp) {
            field = new Field(entProp.getName(), DataType.LongType);
        } else if (entProp instanceof IntegerProp) {
            field = new Field(entProp.getName(), DataType.IntegerType);
        } else if (entProp instanceof DecimalProp) {
            field = new Field(entProp.getName(), DataType.BigDecimalType);
        } else if (entProp instanceof TextProp) {
            field = new Field(entProp.getName(), DataType.StringType);
        } else if (entProp instanceof BooleanProp) {
            field = new Field(entProp.getName(), DataType.BooleanType);
        } else if (entProp instanceof ComboProp) {
            field = new Field(entProp.getName(), DataType.StringType);
        } else if (entProp instanceof DateTimeProp) {
            field = new Field(entProp.getName(), DataType.DateType);
        } else if (entProp instanceof BasedataProp) {
            BasedataProp basedataProp = (BasedataProp) entProp;
            final IDataEntityProperty refIdProp = basedataProp.getRefIdProp();
            if (refIdProp instanceof LongProp) {
                field = new Field(entProp.getName(), DataType.LongType);
            } else {
                field = new Field(entProp.getName(), DataType.StringType);
            }
        }
        return field;
    }

    /*
     * 获取生产单领料单行数据集
     */
    private DataSet getStkDataSet(DynamicObject stockMappingDyc, DataSet srcDs, RowMeta rowMeta, String stockEntity) {
        Set<String> manBillNos = new HashSet<>(16);
        Set<Long> manEntIds = new HashSet<>(16);
        // Order numbers and order entry ids from the source rows narrow the pick query to the
        // orders involved.
        for (Row row : srcDs) {
            // 生产订单编号
            manBillNos.add(row.getString("orderno"));
            // 生产订单分录主键
            manEntIds.add(row.getLong("orderentryid"));
        }
        QFilter stkFilter = new QFilter("orderno", "in", manBillNos.toArray());
        stkFilter.and("orderentryid", "in", manEntIds);
        // Only stock entries whose isbackflush value is "B" or "C" are read.
        stkFilter.and("stockentry.isbackflush", "in", new String[] { "B", "C" });
        List<QFilter> stkFilters = new ArrayList<>(16);
        stkFilters.add(stkFilter);
        // Extra stock filters from the context are added as further entries of the filter array.
        if (ctx.getStkFilters().size() > 0) {
            stkFilters.addAll(ctx.getStkFilters());
        }
        Map<String, String> dycFieldPathMap = buildStkDycFieldPathMap();
        // The select string comes from the same rowMeta as the source query, so the stock rows
        // share its column names.
        String selFields = buildSelFields(rowMeta, stockMappingDyc, stockEntity, dycFieldPathMap);
        DataSet stockDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), stockEntity, selFields,
                stkFilters.toArray(new QFilter[0]), null);
        return stockDs;
    }

    /*
     * 获取来源单据构成 行数据集
     */
    private DataSet getSrcDataSet(String stockEntity, Map<String, DynamicObject> entityMappingDycMap, RowMeta rowMeta) {
        List<Input> inputs = new ArrayList<>(16);
        for (Map.Entry<String, DynamicObject> ent : entityMappingDycMap.entrySet()) {
            String entityKey = ent.getKey();
            // The stock entity's mapping is skipped here; its rows come from getStkDataSet.
            if (entityKey.equals(stockEntity)) {
                continue;
            }
            final DynamicObject srcMappingDyc = ent.getValue();
            Map<String, String> dycFieldPathMap = buildSrcDycFieldPathMap(entityKey);
            String selFields = buildSelFields(rowMeta, srcMappingDyc, entityKey, dycFieldPathMap);
            QFilter qFilter = ctx.getEntityFilterMap().get(entityKey);
            filterProductDomain(entityKey, qFilter);
            // Passing rowMeta gives each source input the common column layout, so their rows can
            // be combined.
            OrmInput input = new OrmInput(this.getClass().getName(), entityKey, selFields, new QFilter[] { qFilter },
                    rowMeta);
            inputs.add(input);
        }
        Algo algo = Algo.create(this.getClass().getName());
        // With no source entity, an empty collection input still yields a data set with rowMeta's
        // columns, and downstream joins then return no rows.
        if (inputs.isEmpty()) {
            inputs.add(new CollectionInput(rowMeta, new ArrayList<>(16)));
        }
        DataSet unionDataSet = algo.createDataSet(inputs.toArray(new Input[0]));
        return unionDataSet;
    }

    /*
     * 按生产域过滤
     */
    private void filterProductDomain(String entityKey, QFilter qFilter) {
        if (!needFilterProductDomain()) {
            return;
        }
        // Only entities that have a productiondomain property get the condition, so entities
        // without it are not filtered.
        IDataEntityProperty domainProp = EntityMetadataCache.getDataEntityType(entityKey).findProperty("productiondomain");
        if (domainProp != null) {
            qFilter.and(new QFilter("productiondomain", "=", getProductionDomain()));
        }
    }

    /*
     * 构建反冲行生产领料单的字段映射关系
     */
    @Override
    public abstract Map<String, String> buildStkDycFieldPathMap();

    /*
     * 构建反冲行来源单据的字段映射关系
     */
    private Map<String, String> buildSrcDycFieldPathMap(String entityKey) {
        Map<String, String> dycFieldPathMap = new HashMap<>(16);
        String productionDomain = getProductionDomain();
        // The source bill code for the domain and entity decides where the operation fields are
        // read. For example, code "D" reads processseq_src from
        // outentryentity.outprocessid.oprparent; codes not listed add no operation paths.
        String sourcebill = BfSrcBillEntityMapper.getSrcBillByDomainEntity(productionDomain, entityKey);
        if ("C".equals(sourcebill)) {
            dycFieldPathMap.put("processseq_src", "sumentry.processseq");
            dycFieldPathMap.put("oprno_src", "sumentry.oprno");
            dycFieldPathMap.put("oprentry_src", "sumentry.oprentry");
        } else if ("D".equals(sourcebill)) {
            dycFieldPathMap.put("processseq_src", "outentryentity.outprocessid.oprparent");
            dycFieldPathMap.put("oprno_src", "outentryentity.outprocessid.oprno");
        } else if ("I".equals(sourcebill)) {
            dycFieldPathMap.put("oprno_src", "sumentry.oprno");
        } else if ("F".equals(sourcebill)) {
            dycFieldPathMap.put("processseq_src", "oprentryentity.oprparent");
            dycFieldPathMap.put("oprno_src", "oprentryentity.oprno");
        } else if ("A".equals(sourcebill) || "G".equals(sourcebill)) {
            dycFieldPathMap.put("returnbaseqty_src", "billentry.returnbaseqty");
        }
        // The direction path is added only for entities that have an invscheme property.
        IDataEntityProperty invSchemeProp = EntityMetadataCache.getDataEntityType(entityKey).findProperty("invscheme");
        if (invSchemeProp != null) {
            // 来源单据的出入库方向
            dycFieldPathMap.put("bizdirection_src", "invscheme.bizdirection");
        }
        return dycFieldPathMap;
    }

    /*
     * 构造查询字段串
     */
    private String buildSelFields(RowMeta rowMeta, DynamicObject srcMappingDyc, String entityKey,
            Map<String, String> dycFieldPathMap) {
        // A null path map is treated as empty.
        dycFieldPathMap = dycFieldPathMap == null ? new HashMap<>(16) : dycFieldPathMap;
        Map<String, String> bfKeySrcKeyPathMap = BfMappingConfig.buildBfKeySrcKeyPathMap(entityKey, srcMappingDyc);
        StringBuilder selSb = new StringBuilder();
        // One select item per rowMeta column, in meta order, so every query built here returns the
        // same columns.
        for (String fieldName : rowMeta.getFieldNames()) {
            String fieldPath = bfKeySrcKeyPathMap.get(fieldName);
            // No mapped path: a typed literal from getDeFaultValue is selected instead.
            if (StringUtils.isEmpty(fieldPath)) {
                // 缺省值
                String deFaultValue = getDeFaultValue(rowMeta, fieldName);
                fieldPath = deFaultValue;
            }
            // sourcebillentry becomes a quoted literal of the source bill code, e.g. 'C', unless a
            // path in dycFieldPathMap overrides it below.
            if (fieldName.equals("sourcebillentry")) {
                String productionDomain = getProductionDomain();
                String srcBill = BfSrcBillEntityMapper.getSrcBillByDomainEntity(productionDomain, entityKey);
                fieldPath = String.format("'%1$s'", srcBill);
            }
            // 特殊字段做处理
            String dycFieldPath = dycFieldPathMap.get(fieldName);
            // Paths from the path map take precedence over both mapped paths and defaults.
            if (StringUtils.isNotEmpty(dycFieldPath)) {
                fieldPath = dycFieldPath;
            }
            // Each item looks like "billentry.returnbaseqty as returnbaseqty_src,".
            selSb.append(fieldPath).append(" as ").append(fieldName).append(",");
        }
        // Drops the trailing comma; an empty rowMeta yields an empty string.
        if (selSb.length() > 0) {
            selSb.deleteCharAt(selSb.length() - 1);
        }
        return selSb.toString();
    }

    /*
     * 获取某个字段缺省值
     */
    private String getDeFaultValue(RowMeta resultRowMeta, String field) {
        // Returns a literal for the select string: "0" for numeric types, "''" for strings, "'0'"
        // for booleans, and "null" for anything else, such as dates.
        String defaultValue = "null";
        DataType dataType = resultRowMeta.getField(field).getDataType();
        if (dataType instanceof LongType) {
            defaultValue = "0";
        } else if (dataType instanceof StringType) {
            defaultValue = "''";
        } else if (dataType instanceof IntegerType) {
            defaultValue = "0";
        } else if (dataType instanceof BigDecimalType) {
            defaultValue = "0";
        } else if (dataType instanceof BooleanType) {
            defaultValue = "'0'";
        }
        return defaultValue;
    }

    /*
     * 构建反冲单据需要展示给UI的字段
     */
    private void buildNeedShowFields() {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(ctx.getEntityName()); // 反冲的单据类型
        EntityType entryType =  (EntityType) entityType.getAllEntities().get("billentry");
        DataEntityPropertyCollection entProps = entryType.getProperties();
        // All billentry properties are shown except primary key fields flagged as reference ids.
        for (IDataEntityProperty entProp : entProps) {
            boolean isRefId = false;
            if (entProp instanceof PKFieldProp) {
                isRefId = ((PKFieldProp) entProp).isRefId();
            }
            if (isRefId) {
                continue;
            }
            needShowFields.add(entProp.getName());
        }
    }

    /**
     * 判断获取反冲数据行数是否过大，若大于指定行数则截止获取数据
     * 
     * @param vsCount
     * @return
     */
    private boolean overBfQueryNumLimit(int vsCount) {
        // The comparison uses >=, so reaching exactly bfQueryNum rows already stops reading.
        return vsCount >= ctx.getBfQueryNum();
    }

    /**
     * 判断获取行数是否大于阈值，大于则抛出异常中止后续代码执行
     * 
     * @param vsCount
     * @param batchMax
     */
    private void overDbParamsLimitThrowEx(int vsCount, int batchMax) {
        // The comparison is strictly greater, so exactly batchMax rows are still allowed.
        if (vsCount > batchMax) {
            throw new KDBizException(ResManager.loadKDString("查询数据过多，请缩小查询范围。",
                    "StockBackFlushUtils_21", "scmc-mm-mdc"));
        }
    }

    /**
     * 
     * 获取单次提交最大查询条数
     * 
     * @return int
     */
    private int getLimitSize() {
        // 获取单次查询最大行数
        Object queryMax = StockBackFlushUtils.getMftproorderSystemObj("im_mdc_mftproorder", "querymax");
        // Falls back to 200000 when the querymax parameter is missing or not numeric; a value of
        // "50000" gives 50000.
        int batchMax = 200000;
        if (!Objects.isNull(queryMax) && NumberUtils.isNumber(queryMax.toString())) {
            batchMax = Integer.parseInt(queryMax.toString());
        }
        return batchMax;
    }

    /**
     * 判断行是否处于已入执行队列
     * @param row
     * @return
     */
    private boolean isDoingBf(BfReaderContext ctx, Row row) {
        boolean isDoingBf = false;
        // When the check is off, every row counts as not queued.
        boolean chkDoingBf = ctx.getCheckDoingBf();
        if (!chkDoingBf) {
            return false;
        }
        String srcBillId = row.getString("sourcebillid");
        String srcEntId = row.getString("sourcebillentryid");
        String stkEntId = row.getString("stockentryid");
        // The key joins the three ids, e.g. "backflush_100_200_300". A row counts as queued only
        // if the cache holds an instance id under that key and that id is among the context's
        // instance ids.
        final String exitCatchKey = "backflush_" + srcBillId + "_" + srcEntId + "_" + stkEntId;
        String originInstance = ctx.getsCache().get(exitCatchKey);
        List<String> instanceIds = ctx.getInstanceIds();
        if (StringUtils.isNotEmpty(originInstance) && instanceIds.contains(originInstance)) {
            isDoingBf = true;
        }
        return isDoingBf;
    }

}
