/*
 * Fills in the begin close-book date (beginbookdate) on tree entries of orders that a batch of
 * business bills refers to, then copies it to dependent log and isolation records. The constructor
 * reads order and order-entry ids from the bills' entries, takes a distributed lock per order id,
 * and loads into orderBills only the orders it managed to lock. updateOrderBookDateByBizBill sets
 * dates from the bills' bookdate, saves the orders, updates the records tied to the order entity,
 * and releases the locks in its finally block. Locks taken by the constructor are released only
 * there, so each instance built with arguments needs that method called.
 */
package kd.scmc.im.common.mdc.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 更新订单的开始结关帐日期的helper
 * 初始化构造函数，增加orderbilllist， orderentryids字段进行初始化
 * updateOrderBookDateByBizBill 通过业务日期更新订单的开始结关帐日期
 * getMinBeginBookDateMap 获取多个下游单同一个订单的业务日期比较最小的
 * querOrderBill 获取根据业务单获取订单
 */
public class OmOrderBookDateHelper {

    /**
     * 订单id
     */
    private Set<Long> orderids;

    /**
     * 订单分录id
     */
    private Set<Long> orderEntryids;

    /**
     * 订单id--订单对象
     */
    private Map<Long, DynamicObject> orderBills;

    /**
     * 分布式锁
     */
    private Map<String, DLock> dLocks;

    /**
     * 业务单
     */
    private DynamicObject[] bizBills;

    /**
     * 订单单据标识
     */
    private String orderEntity;

    /**
     * 业务单据分录标识
     */
    private String bizEntryName;

    /**
     * 订单字段
     */
    private String orderFiledName;

    /**
     * 订单分录字段
     */
    private String orderEntryFiledName;

    /**
     * 无参构造函数
     */
    public OmOrderBookDateHelper(){}


    /**
     * @param bizBills 业务单
     * @param orderEntity 订单单据标识
     * @param bizEntryName  业务分录标识
     * @param orderFiledName 业务订单字段名称
     * @param orderEntryFiledName 业务订单分录字段名称
     */
    public OmOrderBookDateHelper(DynamicObject[] bizBills, String orderEntity, String bizEntryName,
                                 String orderFiledName, String orderEntryFiledName) {

        // The bills and field names must be complete when the constructor runs, because the orders
        // are queried and locked right away and are not reloaded later.
        this.bizBills = bizBills;
        this.orderEntity = orderEntity;
        this.bizEntryName = bizEntryName;
        this.orderFiledName = orderFiledName;
        this.orderEntryFiledName = orderEntryFiledName;
        this.orderids = new HashSet<>(16);//订单id
        this.orderEntryids = new HashSet<>(16);//订单分录id
        this.orderBills = new HashMap<>(16);//订单单据数据
        // querOrderBill fills orderids, orderEntryids, orderBills and dLocks; if it throws, the
        // locks it created are handed to unDLocks before the exception leaves the constructor.
        querOrderBill();
    }


    /**
     * 通过业务日期更新订单的开始结关帐日期，结束后释放锁
     */
    public void updateOrderBookDateByBizBill() {
        try {
            // Returns early when no order was loaded (no ids, none locked, or the no-arg
            // constructor) or when there are no bills; the finally block still releases any locks
            // that are held.
            if (!(orderBills != null && orderBills.size() >= 1 && bizBills != null && bizBills.length >= 1)) {
                return;
            }
            //需要更新的订单
            Set<DynamicObject> updateData = new HashSet<>(bizBills.length);
            //需要更新的订单明细
            Set<Long> updateEntryids = new HashSet<>(bizBills.length);
            //需要更新订单的id
            Set<Long> updateOrderids = new HashSet<>(bizBills.length);

            //需要更新的日期
            Map<Long, Date> minbookDateMap = getMinBeginBookDateMap();

            // The tree entries of a loaded order are visited again for every bill entry that
            // refers to it, so several bills on one order are applied one after another and the
            // earliest date is the one that stays.
            for (DynamicObject bizBill : bizBills) {
                //业务日期
                Date bizBookdate = bizBill.getDate("bookdate");
                //业务单分录
                DynamicObjectCollection bizEntrys = bizBill.getDynamicObjectCollection(bizEntryName);
                for (DynamicObject bizEntry : bizEntrys) {
                    Object o = bizEntry.get(orderFiledName);
                    Long orderid = 0L;
                    // The order field may hold the referenced object or just its id; any other
                    // value leaves 0, and the entry is skipped.
                    if (o instanceof DynamicObject) {
                        orderid = ((DynamicObject) o).getLong("id");
                    } else if (o instanceof Long) {
                        orderid = (Long) o;
                    }
                    //分单的才操作
                    if (orderid == null || orderid.equals(0L)) {
                        continue;
                    }
                    DynamicObject orderBill = orderBills.get(orderid);
                    // Orders whose lock was not obtained are absent from orderBills and are left
                    // alone.
                    if (orderBill == null) {
                        continue;
                    }

                    DynamicObjectCollection treeentryentitys = orderBill.getDynamicObjectCollection("treeentryentity");
                    for (DynamicObject treeentryentity : treeentryentitys) {
                        // A tree entry qualifies when its own id, or its parent id (pid), was
                        // collected from the bills' order-entry field; deeper descendants whose
                        // parent is not listed are skipped.
                        Long entryid = treeentryentity.getLong("id");
                        Long pid = treeentryentity.getLong("pid");
                        //处理除根节点层级的其他分录 (满足其一即可)
                        if (!orderEntryids.contains(entryid) && !orderEntryids.contains(pid)) {
                            continue;
                        }
                        //开始结关帐日期
                        Date beginbookdate = treeentryentity.getDate("beginbookdate");
                        Date bookdate = bizBookdate;

                        //开始结关帐日期空 或者 开始结关帐日期 晚于 业务日期--   才走这里更新日期
                        if (beginbookdate == null) {
                            // An empty date takes the earliest bookdate of all bills on this
                            // order, not only the current bill's date. For example, bills dated
                            // day 5 and day 3 give day 3, whichever bill is processed first.
                            Date bookdateMin = minbookDateMap.get(orderid);
                            if (bookdateMin != null) {
                                bookdate = bookdateMin;
                            }
                        }
                        // A date that is already set only moves earlier: a stored day 6 with a
                        // bill on day 4 becomes day 4, a stored day 2 stays, and an equal date is
                        // not rewritten.
                        if (!(beginbookdate == null || beginbookdate.after(bookdate))) {
                            continue;
                        }
                        // The order, the entry id and the order id are recorded only when a date
                        // changes, which limits the later save and log updates to what actually
                        // moved.
                        treeentryentity.set("beginbookdate", bookdate);
                        //收集需要更新的订单
                        updateData.add(orderBill);
                        //收集需要更新的订单明细id
                        updateEntryids.add(entryid);
                        //收集需要更新的订单id
                        updateOrderids.add(orderid);
                    }
                }
            }

            //更新订单的日期
            if (updateData.size() > 0) {
                // All changed orders are saved in one call; the dependent records below copy their
                // dates from these same in-memory order objects.
                SaveServiceHelper.update(updateData.toArray(new DynamicObject[updateData.size()]));
            }

            //更新最近日志的日期
            if (updateEntryids.size() > 0) {
                //分批单据
                if (StringUtils.equals("pom_mftorder", getOrderEntity())) {
                    //日志健：记录母订单引用生成的变更日志
                    updateChangeLog("pom_xmftorderlog", updateEntryids, updateOrderids);
                    //分批单更新
                    updateSplitLog("pom_mftorder_splitlog", updateEntryids, updateOrderids);
                    //隔离数量表更新分单的订单开始结关帐日期
                    updateSegresBill("pom_segresbill", updateEntryids, updateOrderids);
                }
                //工序计划单据
                else if (StringUtils.equals("om_mftorder", getOrderEntity())) {
                    //日志健：记录母订单引用生成的变更日志
                    updateChangeLog("om_xmftorderlog", updateEntryids, updateOrderids);
                    //工序单更新
                    updateSplitLog("om_mftorder_splitog", updateEntryids, updateOrderids);
                }
                //生产订单更新日志开始结关帐日期
                else if (StringUtils.equals("prop_mftorder", getOrderEntity())) {
                    //日志健：记录母订单引用生成的变更日志
                    updateChangeLog("prop_xmftorderlog", updateEntryids, updateOrderids);
                }
            }
        } finally {
            //释放锁
            if (!(dLocks == null || dLocks.isEmpty())) {
                // The locks come from the constructor, not from this method; null entries are
                // skipped, and all the others are released together even when an update above
                // threw.
                List<DLock> unLocks = new ArrayList<>(dLocks.size());
                for (Map.Entry<String, DLock> stringDLockEntry : dLocks.entrySet()) {
                    if (stringDLockEntry.getValue() != null) {
                        unLocks.add(stringDLockEntry.getValue());
                    }
                }
                ImLockHelper.unDLocks(unLocks);
            }
        }
    }

    /**
     * 更新工艺拆分单数据
     *
     * @param splitLogKey     工艺拆分单标识
     * @param updateEntryids  更新的日志entryid
     * @param updateOrderids  更新的订单id
     */
    private void updateSplitLog(String splitLogKey, Set<Long> updateEntryids, Set<Long> updateOrderids) {
        // Does nothing unless at least one order and one order entry changed.
        if ((updateEntryids == null || updateOrderids == null) || (updateEntryids.size() < 1 || updateOrderids.size() < 1)) {
            return;
        }
        Set<DynamicObject> splitlogUpdateData = new HashSet<>(updateOrderids.size());
        //查询工艺工序订单变更日志
        QFilter qf = new QFilter("orderid", "in", updateOrderids);
        qf.and(new QFilter("orderentryid", "in", updateEntryids));
        // The two in-filters are applied independently, so a log matches when its order id and its
        // entry id are each among the changed ones; its date is then read from the entry that log
        // names.
        DynamicObject[] splitlogs = BusinessDataServiceHelper.load(splitLogKey, "orderid,orderentryid,billentry,billentry.beginbookdate", qf.toArray());

        for (DynamicObject splitlog : splitlogs) {
            long orderid = splitlog.getLong("orderid");
            DynamicObject orderBill = orderBills.get(orderid);
            if (orderBill == null) {
                continue;
            }

            Long odentryid = 0L;
            DynamicObject orderentryid = splitlog.getDynamicObject("orderentryid");
            if (orderentryid != null) {
                // orderentryid is a reference, so its primary key is converted to a long; when the
                // reference is missing, 0 is used as the entry id to look up.
                odentryid = Long.parseLong(orderentryid.getPkValue().toString());
            }

            //订单的beginbookdate
            Date beginbookdate = getOrderBeginBookDate(orderBill, odentryid);

            if (beginbookdate == null) {
                continue;
            }

            DynamicObjectCollection billentrys = splitlog.getDynamicObjectCollection("billentry");
            for (DynamicObject billentry : billentrys) {
                Object beginbookdate1 = billentry.get("beginbookdate");
                // Only empty dates are filled, so a date already on a split-log entry is never
                // overwritten; every empty entry of a matched log gets the same order-entry date.
                if (beginbookdate1 == null) {
                    billentry.set("beginbookdate", beginbookdate);
                    splitlogUpdateData.add(splitlog);
                }
            }
        }

        //更新工艺单变更日志
        if (splitlogUpdateData.size() > 0) {
            SaveServiceHelper.update(splitlogUpdateData.toArray(new DynamicObject[splitlogUpdateData.size()]));
        }
    }

    /**
     * 更新隔离数量表的开始结关帐日期
     *
     * @param segresBillKey   隔离数量表
     * @param updateEntryids  更新的日志entryid
     * @param updateOrderids  更新的订单id
     */
    private void updateSegresBill(String segresBillKey, Set<Long> updateEntryids, Set<Long> updateOrderids) {
        if ((updateEntryids == null || updateOrderids == null) || (updateEntryids.size() < 1 || updateOrderids.size() < 1)) {
            return;
        }

        Set<DynamicObject> segresBillUpdateData = new HashSet<>(updateOrderids.size());
        //查询隔离数量表
        QFilter qf = new QFilter("pborderid", "in", updateOrderids.stream().map(String::valueOf).collect(Collectors.toSet()));
        qf.and(new QFilter("pborderentryid", "in", updateEntryids));
        DynamicObject[] segresBills = BusinessDataServiceHelper.load(segresBillKey, "pborderid,pborderentryid,bookdate", qf.toArray());

        for (DynamicObject segresBill : segresBills) {
            long orderid = Long.parseLong(segresBill.getString("pborderid"));
            DynamicObject orderBill = orderBills.get(orderid);
            if (orderBill == null) {
                continue;
            }

            long odentryid = 0L;
            DynamicObject orderentryid = segresBill.getDynamicObject("pborderentryid");
            if (orderentryid != null) {
                odentryid = Long.parseLong(orderentryid.getPkValue().toString());
            }

            //订单的beginbookdate
            Date beginbookdate = getOrderBeginBookDate(orderBill, odentryid);

            if (beginbookdate == null) {
                continue;
            }

            // As with the logs, bookdate is set only when it is still empty.
            Object bookdate = segresBill.get("bookdate");
            if (bookdate == null) {
                segresBill.set("bookdate", beginbookdate);
                segresBillUpdateData.add(segresBill);
            }
        }

        //更新隔离数量表
        if (segresBillUpdateData.size() > 0) {
            SaveServiceHelper.update(segresBillUpdateData.toArray(new DynamicObject[segresBillUpdateData.size()]));
        }
    }

    /**
     * 日志健：记录母订单引用生成的变更日志更新beginbookdate
     *
     * @param changeLongEntity 日志标识
     * @param updateEntryids   更新的日志entryid
     * @param updateOrderids   更新的订单id
     */
    private void updateChangeLog(String changeLongEntity, Set<Long> updateEntryids, Set<Long> updateOrderids) {
        if ((updateEntryids == null || updateOrderids == null) || (updateEntryids.size() < 1 || updateOrderids.size() < 1)) {
            return;
        }
        Set<DynamicObject> changelogUpdateData = new HashSet<>(updateOrderids.size());
        //查询订单变更日志
        QFilter qf = new QFilter("srcbillid", "in", updateOrderids);
        qf.and(new QFilter("srcbillentryid", "in", updateEntryids));
        // srcbillid and srcbillentryid hold plain ids, so unlike the split log there is no
        // reference to unwrap.
        DynamicObject[] changelogs = BusinessDataServiceHelper.load(changeLongEntity, "srcbillid,srcbillentryid,beginbookdate", qf.toArray());

        for (DynamicObject changelog : changelogs) {
            long orderid = changelog.getLong("srcbillid");
            DynamicObject orderBill = orderBills.get(orderid);
            if (orderBill == null) {
                continue;
            }

            Long odentryid = changelog.getLong("srcbillentryid");
            //订单的beginbookdate
            Date beginbookdate = getOrderBeginBookDate(orderBill, odentryid);

            if (beginbookdate == null) {
                continue;
            }

            Object beginbookdateOld = changelog.get("beginbookdate");
            if (beginbookdateOld == null) {
                changelog.set("beginbookdate", beginbookdate);
                changelogUpdateData.add(changelog);
            }
        }

        //更新订单变更日志
        if (changelogUpdateData.size() > 0) {
            SaveServiceHelper.update(changelogUpdateData.toArray(new DynamicObject[changelogUpdateData.size()]));
        }
    }

    /**
     * 根据订单获取订单开始结关帐日期
     *
     * @param orderBill      订单
     * @param odentryid      订单分录id
     * @return beginbookdate  订单开始结关帐日期
     */
    private Date getOrderBeginBookDate(DynamicObject orderBill, Long odentryid) {
        // Returns null for a null order or id; otherwise it scans all tree entries and returns the
        // date of the last one whose id matches, or null when none matches.
        if (orderBill == null || odentryid == null) {
            return null;
        }
        Date beginbookdate = null;//订单的beginbookdate
        DynamicObjectCollection treeentryentitys = orderBill.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject treeentryentity : treeentryentitys) {
            Long entryid = treeentryentity.getLong("id");
            if (!odentryid.equals(entryid)) {
                continue;
            }
            beginbookdate = treeentryentity.getDate("beginbookdate");
        }
        return beginbookdate;
    }

    /**
     * 获取需要更新的日期-- 同一个订单取各业务单中最小的业务日期
     *
     * @return Map(id, date) 一个订单最小的业务日期
     */
    private Map<Long, Date> getMinBeginBookDateMap() {
        // For each referenced order the earliest bill bookdate is kept; for example, bills dated
        // day 5, day 3 and day 4 on order 7 leave 7 mapped to day 3.
        Map<Long, Date> orderBeginDateMap = new HashMap<>(16);
        for (DynamicObject bizBill : bizBills) {
            //业务日期
            Date bookdate = bizBill.getDate("bookdate");
            //业务单分录
            DynamicObjectCollection bizEntrys = bizBill.getDynamicObjectCollection(bizEntryName);
            for (DynamicObject bizEntry : bizEntrys) {
                Long orderid = 0L;
                Object o = bizEntry.get(orderFiledName);
                if (o instanceof DynamicObject) {
                    orderid = ((DynamicObject) o).getLong("id");
                } else if (o instanceof Long) {
                    orderid = (Long) o;
                }
                if (orderid == null || orderid.equals(0L)) {
                    continue;
                }
                //需要更新的日期
                Date bookdateOld = orderBeginDateMap.get(orderid);
                //已记录日期为空 或者 已记录日期 晚于 业务日期--   才更新日期
                if (bookdateOld == null || bookdateOld.after(bookdate)) {
                    orderBeginDateMap.put(orderid, bookdate);
                }
            }
        }
        return orderBeginDateMap;
    }


    /**
     * 获取根据业务单获取订单
     */
    private void querOrderBill() {
        String orderFiledName = getOrderFiledName();
        String orderEntryFiledName = getOrderEntryFiledName();
        // Missing bills, field names or order entity leave every collection empty, and no lock is
        // taken.
        if (bizBills == null || bizBills.length < 1 || StringUtils.isEmpty(orderFiledName) || StringUtils.isEmpty(orderEntryFiledName)) {
            return;
        }
        //订单标识
        String orderEntityName = getOrderEntity();
        if (StringUtils.isEmpty(orderEntityName)) {
            return;
        }
        Set<Long> queryorderids = new HashSet<>(10);
        for (DynamicObject bizBill : bizBills) {
            DynamicObjectCollection bizEntrys = bizBill.getDynamicObjectCollection(bizEntryName);
            for (DynamicObject bizEntry : bizEntrys) {
                // Entries that carry a producttype field are kept only when its value is C;
                // entries without that field are always kept.
                if (bizEntry.containsProperty("producttype")) {
                    //物料类型C=配置属性
                    String producttype = bizEntry.getString("producttype");
                    if (!StringUtils.equals("C", producttype)) {
                        continue;
                    }
                }
                Object o = bizEntry.get(orderFiledName);
                Long orderid = 0L;
                if (o instanceof DynamicObject) {
                    orderid = ((DynamicObject) o).getLong("id");
                } else if (o instanceof Long) {
                    orderid = (Long) o;
                }
                //无订单时跳过该行
                if (orderid == null || orderid.equals(0L)) {
                    // An entry without an order or order entry is skipped, as in the update loop.
                    continue;
                }
                // 根据订单id收集参数
                queryorderids.add(orderid);

                // The order-entry field is read the same way as the order field; its id is added
                // only when it is non-zero, while the order id above has already been recorded.
                Object orderEntry = (Object) bizEntry.get(orderEntryFiledName);
                Long orderEntryid = 0L;
                if (orderEntry instanceof DynamicObject) {
                    orderEntryid = ((DynamicObject) orderEntry).getLong("id");
                } else if (orderEntry instanceof Long) {
                    orderEntryid = (Long) orderEntry;
                }
                if (orderEntryid == null || orderEntryid.equals(0L)) {
                    continue;
                }
                orderEntryids.add(orderEntryid);
            }
        }

        //queryorderids为空不执行了
        if (queryorderids == null || queryorderids.isEmpty()) {
            return;
        }

        // There is one lock key per order id, in the form updateorderdbookdate/<id>; for each lock
        // obtained, the id is parsed back from the part after the slash.
        Set<String> lockKeys = new HashSet<>(bizBills.length);
        for (Long orderId : queryorderids) {
            lockKeys.add("updateorderdbookdate/" + orderId.toString());
        }

        // 尝试加锁
        Map<String, DLock> createdLocks = ImLockHelper.createDLocks(lockKeys, false);
        try {
            // tryDLocks is given a wait value of 100, and only the orders whose locks come back
            // are loaded, so orders held by another caller are not read or changed here.
            dLocks = ImLockHelper.tryDLocks(createdLocks, 100L);
            // 加锁成功的数据

            if (!(dLocks == null || dLocks.size() <= 0)) {
                for (String successdLock : dLocks.keySet()) {
                    String[] split = successdLock.split("/");
                    orderids.add(Long.valueOf(split[1]));
                }
                QFilter filters = new QFilter("id", "in", orderids);
                // Each order is loaded with only the fields from getOrderSelecors, which are
                // enough for the parent checks and the date updates.
                DynamicObject[] orders = BusinessDataServiceHelper.load(orderEntityName, getOrderSelecors(), filters.toArray());
                for (DynamicObject order : orders) {
                    orderBills.put(order.getLong("id"), order);
                }
            }
        } catch (Exception e) {
            // On any failure, all created locks are passed to unDLocks and the exception is
            // rethrown, so dLocks is not relied on for cleanup in this case.
            if (!(createdLocks == null || createdLocks.size() <= 0)) {
                ImLockHelper.unDLocks(new ArrayList<>(createdLocks.values()));
            }
            throw e;
        }
    }


    /**
     * 获取需要查询的订单字段
     */
    private String getOrderSelecors() {
        // Fields loaded for each order: the bill number and, for each tree entry, its pid,
        // beginbookdate and closebookdate.
        StringBuilder fileds = new StringBuilder(200);
        fileds.append("billno");
        fileds.append(",treeentryentity");
        fileds.append(",treeentryentity.pid");//pid
        fileds.append(",treeentryentity.beginbookdate");//开始结关帐日期
        fileds.append(",treeentryentity.closebookdate");//结束结关帐日期
        return fileds.toString();
    }


    ////////////////////////////get/set//////////////////////////


    public DynamicObject[] getBizBill() {
        return bizBills;
    }

    /**
     * Changing the bills or field names after construction does not reload orders, locks or entry
     * ids; the update method reads the new values against the orders already loaded.
     */
    public void setBizBill(DynamicObject[] bizBills) {
        this.bizBills = bizBills;
    }

    public String getOrderEntity() {
        return orderEntity;
    }

    public void setOrderEntity(String orderEntity) {
        this.orderEntity = orderEntity;
    }

    public String getBizEntryName() {
        return bizEntryName;
    }

    public void setBizEntryName(String bizEntryName) {
        this.bizEntryName = bizEntryName;
    }

    public String getOrderFiledName() {
        return orderFiledName;
    }

    public void setOrderFiledName(String orderFiledName) {
        this.orderFiledName = orderFiledName;
    }

    public String getOrderEntryFiledName() {
        return orderEntryFiledName;
    }

    public void setOrderEntryFiledName(String orderEntryFiledName) {
        this.orderEntryFiledName = orderEntryFiledName;
    }
}
