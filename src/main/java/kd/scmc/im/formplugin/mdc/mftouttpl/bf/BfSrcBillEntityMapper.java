/*
 * Static lookup tables that link production domains, source bill codes, upstream entity names,
 * backflush form entities and stock entities. The static block fills the forward maps first and
 * then builds the reverse maps by inverting them, so each build call must follow the puts it
 * depends on. The two public lookups check the built-in maps first and fall back to
 * BfMappingConfig for the domain's backflush form when nothing is found. All maps are public
 * mutable HashMaps shared by every caller.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl.bf;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class BfSrcBillEntityMapper {

    // 生产域 -> (来源单据代码 -> 上游单据实体)
    public static final Map<String, Map<String, String>> domainSrcBillEntityMap = new HashMap<>(16);
    // 生产域 -> (上游单据实体 -> 来源单据代码)，由 domainSrcBillEntityMap 反向构建
    public static final Map<String, Map<String, String>> domainEntitySrcBillMap = new HashMap<>(16);

    // 反冲单实体 -> 生产域
    public static final Map<String, String> bfEntityDomainMap = new HashMap<>(16);
    // 生产域 -> 反冲单实体，由 bfEntityDomainMap 反向构建
    public static final Map<String, String> domainBfEntityMap = new HashMap<>(16);
    // 领料库存实体 -> 反冲单实体
    public static final Map<String, String> stkBfEntityMap = new HashMap<>(16);

    // 来源单据代码
    public static final String IM_MAN_IN_BILL_A = "A";
    /**
     * Source bill codes and production domain codes are separate code sets that share letters: "A"
     * is both a source code and a domain.
     */
    public static final String POM_ORDER_REPORT_BILL_B = "B";
    public static final String SFC_PROCESS_BILL_C = "C";
    public static final String SFC_PRO_TRANS_BILL_D = "D";
    public static final String SFC_MAN_FETCH_F = "F";
    public static final String IM_RETURN_IN_BILL_G = "G";
    public static final String PROP_ORDER_REPORT_H = "H";
    public static final String PROP_PROCESS_BILL_I = "I";

    // 生产域
    public static final String POM_DOMAIN_A = "A";
    public static final String PROP_DOMAIN_E = "E";
    public static final String OM_DOMAIN_C = "C";

    static {
        // 生产域A
        Map<String, String> pomSrcBillEntityMap = new HashMap<>(16);
        // Each domain maps its source codes to distinct entities, so inverting one domain's map
        // loses no entry; domains A and E share several entity names but are inverted separately.
        pomSrcBillEntityMap.put(IM_MAN_IN_BILL_A, "im_mdc_mftmanuinbill");
        // 工序转移单
        pomSrcBillEntityMap.put(SFC_PRO_TRANS_BILL_D, "sfc_protransferbill");
        pomSrcBillEntityMap.put(POM_ORDER_REPORT_BILL_B, "pom_mftorderreport");
        // 过程报工单
        pomSrcBillEntityMap.put(SFC_PROCESS_BILL_C, "sfc_processreportbill");
        pomSrcBillEntityMap.put(SFC_MAN_FETCH_F, "sfc_manftech");
        pomSrcBillEntityMap.put(IM_RETURN_IN_BILL_G, "im_mdc_mftreturnbill");
        domainSrcBillEntityMap.put(POM_DOMAIN_A, pomSrcBillEntityMap);

        // 生产域E
        Map<String, String> propSrcBillEntityMap = new HashMap<>(16);
        propSrcBillEntityMap.put(IM_MAN_IN_BILL_A, "im_mdc_mftmanuinbill");
        propSrcBillEntityMap.put(SFC_PRO_TRANS_BILL_D, "sfc_protransferbill");
        propSrcBillEntityMap.put(PROP_ORDER_REPORT_H, "prop_mftorderreport");
        propSrcBillEntityMap.put(PROP_PROCESS_BILL_I, "prop_processreportbill");
        propSrcBillEntityMap.put(SFC_MAN_FETCH_F, "sfc_manftech");
        propSrcBillEntityMap.put(IM_RETURN_IN_BILL_G, "im_mdc_mftreturnbill");
        domainSrcBillEntityMap.put(PROP_DOMAIN_E, propSrcBillEntityMap);

        // 生产域C
        Map<String, String> omSrcBillEntityMap = new HashMap<>(16);
        // The outsourcing domain has only source code A built in; any other code is resolved
        // through the configuration fallback.
        omSrcBillEntityMap.put(IM_MAN_IN_BILL_A, "im_mdc_omcmplinbill");
        domainSrcBillEntityMap.put(OM_DOMAIN_C, omSrcBillEntityMap);

        // Must run after all three domain maps are stored, because it inverts whatever
        // domainSrcBillEntityMap holds at that moment.
        buildDomainEntitySrcBillMap();

        // 反冲单实体与生产域
        bfEntityDomainMap.put("im_mdc_backflushform", POM_DOMAIN_A);
        bfEntityDomainMap.put("im_mdc_propbackflushform", PROP_DOMAIN_E);
        bfEntityDomainMap.put("im_mdc_ombackflushform", OM_DOMAIN_C);
        // Inverts the three form-to-domain entries; the domains are distinct, so each domain keeps
        // one form.
        buildDomainBfEntityMap();

        // 领料库存实体与反冲单实体
        stkBfEntityMap.put("pom_mftstock", "im_mdc_backflushform");
        // Links each domain's stock entity to its backflush form, matching the forms registered in
        // bfEntityDomainMap above.
        stkBfEntityMap.put("prop_mftstock", "im_mdc_propbackflushform");
        stkBfEntityMap.put("om_mftstock", "im_mdc_ombackflushform");

    }

    private static void buildDomainBfEntityMap() {
        for (Map.Entry<String, String> entry : bfEntityDomainMap.entrySet()) {
            domainBfEntityMap.put(entry.getValue(), entry.getKey());
        }
    }

    /***
     * 根据生产域与上游单据实体获取来源单据代码，未内置时取反冲映射配置
     *
     * @param productionDomain
     * @param entityKey
     * @return
     */
    public static String getSrcBillByDomainEntity(String productionDomain, String entityKey) {
        // Built-in entries win; a null or empty result falls back to the configured map for the
        // domain's form, so domain C with entity sfc_manftech is looked up in the configuration of
        // im_mdc_ombackflushform.
        Map<String, String> entitySrcBillMap = domainEntitySrcBillMap.get(productionDomain);
        String srcBill = entitySrcBillMap.get(entityKey);
        if (StringUtils.isEmpty(srcBill)) {
            String bfEntity = domainBfEntityMap.get(productionDomain);
            Map<String, String> tmpEntitySrcBillMap = BfMappingConfig.getCfgEntitySrcBillMap(bfEntity);
            srcBill = tmpEntitySrcBillMap.get(entityKey);
        }
        return srcBill;
    }

    /***
     * 根据生产域与来源类型获取上游单据类型，未内置时取反冲映射配置
     *
     * @param productionDomain
     * @param srcBill
     * @return
     */
    public static String getEntityByDomainSrcBill(String productionDomain, String srcBill) {
        // Same fallback in the other direction: a code missing from the built-in domain map is
        // looked up in the form's configured code-to-entity map.
        Map<String, String> srcBillEntityMap = domainSrcBillEntityMap.get(productionDomain);
        String entity = srcBillEntityMap.get(srcBill);
        if (StringUtils.isEmpty(entity)) {
            String bfEntity = domainBfEntityMap.get(productionDomain);
            Map<String, String> tmpEntitySrcBillMap = BfMappingConfig.getCfgSrcBillEntityMap(bfEntity);
            entity = tmpEntitySrcBillMap.get(srcBill);
        }
        return entity;
    }

    /***
     * 根据反冲单实体与来源类型获取上游单据类型
     *
     * @param bfEntity 反冲单据实体
     * @param srcBill 反冲单据上游类型
     * @return 上游的正向单据实体
     */
    public static String getEntityByBfEntitySrcBill(String bfEntity, String srcBill) {
        String productionDomain = bfEntityDomainMap.get(bfEntity);
        String entity = getEntityByDomainSrcBill(productionDomain, srcBill);
        return entity;
    }

    private static void buildDomainEntitySrcBillMap() {
        for (Map.Entry<String, Map<String, String>> domainSrcBillEntityEnt : domainSrcBillEntityMap.entrySet()) {
            String domain = domainSrcBillEntityEnt.getKey();
            Map<String, String> srcBillEntityMap = domainSrcBillEntityEnt.getValue();
            for (Map.Entry<String, String> srcBillEntityEnt : srcBillEntityMap.entrySet()) {
                // The inner map is created on a domain's first entry, so a domain with an empty
                // forward map gets no reverse map.
                Map<String, String> entitySrcBillMap = domainEntitySrcBillMap
                    .computeIfAbsent(domain, k -> new HashMap<>(16));
                entitySrcBillMap.put(srcBillEntityEnt.getValue(), srcBillEntityEnt.getKey());
            }
        }
    }

}
