/*
 * Holds the backflush form settings that drive batch reading of production data. createContext
 * copies values from the form model into a new context: the backflush flag, entity name, close
 * flag, query size, source bill number and start date. It also stores the cluster instance nodes
 * and a system parameter, and builds stock QFilters from the department, tracking number, project,
 * WBS and material selections. createReader picks a reader implementation by backflush entity
 * name. The row-handling classes share the context, calling addDycHandleCount for each row and
 * log4BfDycHandleLimit for bounded logging. The filter map, production domain, stock entity and
 * cache are set only through their setters.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl.bf;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.framework.instance.ClusterInstances;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;

/**
 * <p>倒冲领料表单批量读取Reader上下文</p>
 * <p>把BF表单上影响读取过程的数值存到该类中方便其他方法操作</p>
 */
public class BfReaderContext {

    /** 日志对象 */
    private static final Log logger = LogFactory.getLog(BfReaderContext.class);
    /** 倒冲方式 */
    private String backFlushFlag;
    /** 实体名称 */
    private String entityName;
    /** 每个实体的filter map <sour type,filter> */
    private Map<String, QFilter> entityFilterMap;
    /** 生产域 */
    private String productionDomain;
    /** 库存实体 */
    private String stockEntity;
    /** 实例ID */
    private List<String> instanceIds;
    /** 自定义缓存 */
    private DistributeSessionlessCache sCache;
    /** 是否关闭 */
    private boolean closeOrder = false;
    /** 过滤条件 */
    private List<QFilter> stkFilters = new ArrayList<>(16);
    /** 倒冲查询生产数据条数 */
    private int bfQueryNum = 10000;
    /** 处理到的行数 */
    private int dycHandleRowCount = 0;
    /** 源单编号 */
    private String srcBillNoStr = "";
    /** 开始日期 */
    private Date startDate = null;
    /** 是否需要校验倒冲状态 */
    private boolean checkDoingBf = false;

    /**
     * 创建上下文对象
     * @param model BIllModel
     * @return BfReaderContext
     */
    public static BfReaderContext createContext(IDataModel model) {

        // Each call builds a fresh context, so the stock filter list starts empty and setStkFilter
        // below fills it once.
        BfReaderContext context = new BfReaderContext();

        String backFlushFlag = (String) model.getValue("backflushflag");
        context.setBackFlushFlag(backFlushFlag);
        String entityName = model.getDataEntityType().getName();
        context.setEntityName(entityName);
        List<String> allInstanceNodes = ClusterInstances.getAllInstanceNodes();
        context.setInstanceIds(allInstanceNodes);
        boolean closeOrder = (boolean) model.getValue("closeorder");
        context.setCloseOrder(closeOrder);
        context.setStkFilter(model);
        // The form's query size replaces the 10000 field default, which only applies to contexts
        // built without this factory.
        int bfQueryNum = (int) model.getValue("querynum");
        context.setBfQueryNum(bfQueryNum);
        // An empty source bill number keeps row logging switched off, see isNotLog.
        String srcBillNoStr = (String) model.getValue("sourcebillnomain");
        context.setSrcBillNoStr(srcBillNoStr);
        Date startDate = (Date) model.getValue("biztimemain_startdate");
        context.setStartDate(startDate);
        // The check flag comes from a system setting on im_mdc_mftproorder rather than from the
        // form, and its Boolean is unboxed into the boolean setter.
        Boolean checkDoingBf = StockBackFlushUtils.getMftproorderSystem("im_mdc_mftproorder", "checkdoingbf");
        context.setCheckDoingBf(checkDoingBf);
        return context;
    }

    /**
     * 设置库存的filter
     * @param model IDataModel
     */
    private void setStkFilter(IDataModel model) {

        // Conditions are gathered in a local list and appended to stkFilters at the end;
        // stkFilters is never cleared, so each call adds another set of conditions.
        List<QFilter> tmpStkFilters = new ArrayList<>(16);

        Long proDept = (Long) model.getValue("producedept_id");
        // Each id filter is added only for a non-null, non-zero id, so an unselected department,
        // tracking number, project or WBS does not restrict the stock query.
        if (proDept != null && proDept != 0) {
            tmpStkFilters.add(new QFilter("mftdeptorgid", "=", proDept));
        }

        Long trackNumId = (Long) model.getValue("tracknumber_id");
        if (trackNumId != null && trackNumId != 0) {
            tmpStkFilters.add(new QFilter("stockentry.entrytracknumber", "=", trackNumId));
        }

        Long projectId = (Long) model.getValue("projectmain_id");
        if (projectId != null && projectId != 0) {
            tmpStkFilters.add(new QFilter("stockentry.entrybdproject", "=", projectId));
        }

        Long wbsId = (Long) model.getValue("wbs_id");
        if (wbsId != null && wbsId != 0) {
            tmpStkFilters.add(new QFilter("stockentry.entrywbs", "=", wbsId));
        }

        // Material ids go into a set, so picking the same material twice yields one id in the IN
        // list.
        Set<Object> matIds = new HashSet<>(16);
        DynamicObjectCollection matDycs = (DynamicObjectCollection) model.getValue("materialidmain");
        // The IN filter is added whenever the multi-select has entries; if every entry lacks its
        // fbasedataid object, the set stays empty and the filter is still added.
        if (matDycs != null && matDycs.size() > 0) {
            for (DynamicObject matBaseDyc : matDycs) {
                DynamicObject matDyc = matBaseDyc.getDynamicObject("fbasedataid");
                if (matDyc == null) {
                    continue;
                }
                Object pkValue = matDyc.getPkValue();
                matIds.add(pkValue);
            }
            tmpStkFilters.add(new QFilter("stockentry.materielmasterid", "in", matIds));
        }
        stkFilters.addAll(tmpStkFilters);
    }

    /**
     * 根据实体名称创建生产数据Reader
     * @param bfEntity 实体名称
     * @return 生产数据Reader
     */
    public static IBfReader createReader(String bfEntity) {

        // The entity name selects the reader: im_mdc_ombackflushform gives OmBfReader,
        // im_mdc_propbackflushform gives PropBfReader, and any other name, null included, falls
        // back to PomBfReader.
        IBfReader bfDataReader = null;
        if ("im_mdc_ombackflushform".equals(bfEntity)) {
            bfDataReader = new OmBfReader();
        } else if ("im_mdc_propbackflushform".equals(bfEntity)) {
            bfDataReader = new PropBfReader();
        } else {
            bfDataReader = new PomBfReader();
        }
        return bfDataReader;
    }

    /**
     * 是否是委外倒冲表单
     * @return 是否是委外倒冲表单
     */
    public boolean isOmBf() {
        // Compares the stored entity name, so it stays false until createContext or setEntityName
        // has set it to im_mdc_ombackflushform.
        return "im_mdc_ombackflushform".equals(entityName);
    }

    /**
     * 设置倒冲标识FLAG
     * @param backFlushFlag String
     */
    public void setBackFlushFlag(String backFlushFlag) {
        this.backFlushFlag = backFlushFlag;
    }

    /**
     * 获取倒冲标识FLAG
     * @return String
     */
    public String getBackFlushFlag() {
        return backFlushFlag;
    }

    /**
     * 设置实体名称
     * @param entityName String
     */
    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * 获取实体名称
     * @return String
     */
    public String getEntityName() {
        return entityName;
    }

    /**
     * 设置实体的过滤条件map<源单分录标识，filter>
     * @param entityFilterMap Map<String,QFilter>
     */
    public void setEntityFilterMap(Map<String, QFilter> entityFilterMap) {
        this.entityFilterMap = entityFilterMap;
    }

    /**
     * 获取实体的过滤条件map<源单分录标识，filter>
     * @return 创建的过滤条件map
     */
    public Map<String, QFilter> getEntityFilterMap() {
        return entityFilterMap;
    }

    /**
     * 设置生产域
     * @param productionDomain String
     */
    public void setProductionDomain(String productionDomain) {
        this.productionDomain = productionDomain;
    }

    /**
     * 获取生产域
     * @return String
     */
    public String getProductionDomain() {
        return productionDomain;
    }

    /**
     * 设置库存实体
     * @param stockEntity String
     */
    public void setStockEntity(String stockEntity) {
        this.stockEntity = stockEntity;
    }

    /**
     * 获取库存实体
     * @return String
     */
    public String getStockEntity() {
        return stockEntity;
    }

    /**
     * 获取所有实例ID
     * @return List
     */
    public List<String> getInstanceIds() {
        return instanceIds;
    }

    /**
     * 设置所有实例ID
     * @param instanceIds List
     */
    public void setInstanceIds(List<String> instanceIds) {
        this.instanceIds = instanceIds;
    }

    /**
     * 设置缓存
     * @param sCache DistributeSessionlessCache
     */
    public void setsCache(DistributeSessionlessCache sCache) {
        this.sCache = sCache;
    }

    /**
     * 获取缓存
     * @return DistributeSessionlessCache
     */
    public DistributeSessionlessCache getsCache() {
        return sCache;
    }

    /**
     * 设置是否关闭
     * @param closeOrder boolean
     */
    public void setCloseOrder(boolean closeOrder) {
        this.closeOrder = closeOrder;
    }

    /**
     * 获取是否关闭
     * @return boolean
     */
    public boolean getCloseOrder() {
        return closeOrder;
    }

    /**
     * 获取库存filter
     * @return List
     */
    public List<QFilter> getStkFilters() {
        return stkFilters;
    }

    /**
     * 设置查询的数据条数
     * @param bfQueryNum Integer
     */
    public void setBfQueryNum(Integer bfQueryNum) {
        this.bfQueryNum = bfQueryNum;
    }

    /**
     * 获取查询的数据条数
     * @return Integer
     */
    public Integer getBfQueryNum() {
        return this.bfQueryNum;
    }

    /**
     * 增加处理的条数
     */
    public void addDycHandleCount() {
        // One counter is shared by every user of this context; BfReaderDycDealFunction increments
        // it once per row while filling a batch, before that batch is handled.
        dycHandleRowCount++;
    }

    /**
     * 根据处理到的条数打印日志
     * @param msg String
     * @param args Object[]
     */
    public void log4BfDycHandleLimit(String msg, final Object... args) {

        // The message is prefixed with the current count, e.g. with a count of 7 it is logged as
        // "7-" followed by msg, with args filling its placeholders.
        boolean notLog = isNotLog();
        if (notLog) {
            return;
        }
        logger.info(dycHandleRowCount + "-" + msg, args);
    }

    /**
     * 是否不打印日志
     * @return boolean
     */
    private boolean isNotLog() {
        // Logging is off unless a source bill number was entered on the form.
        if (StringUtils.isEmpty(getSrcBillNoStr())) {
            return true;
        }
        // Counts 1 to 20 still log and 21 onward do not; because the counter is advanced for a
        // whole batch before its rows are handled, a batch of more than 20 rows produces no
        // field-handling logs.
        if (dycHandleRowCount > 20) {
            return true;
        }
        return false;
    }

    /**
     * 设置源单编号
     * @param srcBillNo String
     */
    public void setSrcBillNoStr(String srcBillNo) {
        this.srcBillNoStr = srcBillNo;
    }

    /**
     * 获取源单编号
     * @return String
     */
    public String getSrcBillNoStr() {
        return srcBillNoStr;
    }

    /**
     * 设置开始日期
     * @param startDate Date
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * 获取开始日期
     * @return Date
     */
    public Date getStartDate() {
        return this.startDate;
    }

    /**
     * 是否需要校验倒冲状态
     * @return boolean
     */
    public boolean getCheckDoingBf() {
        return this.checkDoingBf;
    }

    /**
     * 设置是否需要校验倒冲状态
     * @param checkDoingBf boolean
     */
    public void setCheckDoingBf(boolean checkDoingBf) {
        this.checkDoingBf = checkDoingBf;
    }
}
