/*
 * Turns a set of order ids into the ids of their tree entries, and adds the parent entry id for
 * each entry found in the given entry-id set; orderNum names the entity queried.
 */
package kd.scmc.im.common.mdc.utils;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.math.NumberUtils;

public class ProCalMaterialUtils {

    /**
     * <p>统计单据关联的生产订单分录标识，被引用的分录同时加入其父级分录标识</p>
     * @param orderidSet 单据关联的生产订单标识集合
     * @param orderEntryidSet 单据关联的订单分录标识集合
     * @param orderNum 订单类型编码
     */
    public static Set<String> getMftOrderEntryids(Set<String> orderidSet, Set<String> orderEntryidSet, String orderNum) {
        // 设置关联的生产订单主分录
        Set<String> resultEntryidSet = new HashSet<>(10);
        // Ids are parsed with NumberUtils.toLong, which yields 0 for text that is not a number
        // instead of throwing.
        QFilter qf = new QFilter("id", "in", orderidSet.stream().map(NumberUtils::toLong).collect(Collectors.toList()));
        try(DataSet dataSet = QueryServiceHelper.queryDataSet("query-order", orderNum,
                "id,treeentryentity.pid pid,treeentryentity.id entryid", new QFilter[]{qf}, null)) {
            for (Row row : dataSet) {
                String pkid = row.getString("entryid");
                resultEntryidSet.add(pkid);
                // For example, if entry 12 with pid 5 is in orderEntryidSet, both "12" and "5" are
                // added; the set drops repeats.
                if (orderEntryidSet.contains(pkid)) {
                    // 当前分录被分录引用则添加父级分录
                    resultEntryidSet.add(row.getString("pid"));
                }
            }
        }
        return resultEntryidSet;
    }
}
