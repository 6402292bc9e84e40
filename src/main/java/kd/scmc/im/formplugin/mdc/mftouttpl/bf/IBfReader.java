/*
 * Contract for a domain-specific backflush reader: it names its stock entity, domain and outbound
 * entities, and maps dynamic stock columns to property paths.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl.bf;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.TableValueSetter;

public interface IBfReader {

    TableValueSetter readTableSetter(BfReaderContext ctx);

    // 获取领料库存实体
    String getStockEntity();

    // 获取生产域
    String getProductionDomain();

    // 获取需求的出库单据实体
    List<String> getReqOutEntities();

    // 构建库存动态字段与属性路径的映射
    Map<String, String> buildStkDycFieldPathMap();

    // true=过滤生产域
    boolean needFilterProductDomain();

}
