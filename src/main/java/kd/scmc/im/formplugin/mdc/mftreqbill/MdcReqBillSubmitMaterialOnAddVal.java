/*
 * Warns on submit of material requisition bills when an order number and material pair repeats,
 * either inside one bill or against other saved requisition bills of the same organization.
 * validate first calls getOrgMaterinfo once for the whole batch; it runs a single query and
 * indexes existing bill numbers by a key that getMaterialInfo builds from org id, order number and
 * material id. For each bill, valEntrys reports rows that share a key within that bill and records
 * their row numbers, so the later cross-bill check skips them. All findings of a bill are joined
 * into one warning, which the user can accept and continue.
 */
package kd.scmc.im.formplugin.mdc.mftreqbill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 领料申请-提交校验，提交物料须分别唯一。
 */
public class MdcReqBillSubmitMaterialOnAddVal extends AbstractValidator {

    @Override
    public void validate() {
        // 组织、工单编号、物料一致为重复记录
        Map<String, List<String>> orgMaterinfo = getOrgMaterinfo();

        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObject reqBill = rowDataEntity.getDataEntity();
            // Bills without an organization are not checked at all, since every key starts with
            // the org id.
            if (reqBill.getDynamicObject("org") == null) {
                continue;
            }
            String org = reqBill.getDynamicObject("org").getPkValue().toString();

            // 当前单据编号
            String sbillno = reqBill.getString("billno");

            StringBuilder errinfo = new StringBuilder();
            DynamicObjectCollection entrys = reqBill.getDynamicObjectCollection("billentry");
            // 保存页面第几行单据行已经加入信息中
            Set<Integer> existSeq = new HashSet<>(16);

            // Must run before the row loop: it fills existSeq with 1-based row numbers, which
            // match i + 1 below, so a row already reported as an in-bill duplicate is not also
            // reported against other bills.
            valEntrys(entrys, errinfo, existSeq, org);

            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                if (existSeq.contains(i + 1)) {
                    continue;
                }
                String billno = getDifBillno(entry, orgMaterinfo, org, sbillno);
                DynamicObject material = entry.getDynamicObject("material");
                // Rows without material are skipped here; getStr already gives them an empty key,
                // so billno is empty for them anyway.
                if (material == null) {
                    continue;
                }
                DynamicObject master = material.getDynamicObject("masterid");
                if (!"".equals(billno)) {
                    errinfo.append(String.format(
                            ResManager.loadKDString(
                                    "第%1$s行分录对应的工单物料“%2$s”、“%3$s”，在生产领料申请单“%4$s”上存在相同的申请记录。",
                                    "MdcReqBillSubmitMaterialOnAddVal_3", "scmc-mm-mdc", new Object[0]),
                            i + 1, master.getString("number"), master.getString("name"), billno));
                }
            }
            // A warning rather than an error lets the submit go on once the user confirms, and one
            // message carries every finding of the bill.
            if (!"".equals(errinfo.toString())) {
                this.addWarningMessage(rowDataEntity,
                        String.format(ResManager.loadKDString("%s是否继续提交领料申请？",
                                "MdcReqBillSubmitMaterialOnAddVal_1", "scmc-mm-mdc", new Object[0]),
                                errinfo.toString()));
            }
        }
    }

    /**
     * Groups rows by key, and a key held by two or more rows produces one message. Example: rows 2
     * and 5 with the same org, order number and material give the list [2, 5], which strip turns
     * into "2, 5" for the message, and both numbers go into existSeq. Rows with an empty key never
     * group.
     */
    private void valEntrys(DynamicObjectCollection entrys, StringBuilder errinfo, Set<Integer> existSeq, String org) {
        Map<String, List<Integer>> infoSeq = new HashMap<>(16);
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            // 拼接组织、工单编号、物料标识字符串
            String key = getStr(entry, org);
            if (!"".equals(key)) {
                List<Integer> seqList = infoSeq.get(key);
                if (seqList == null) {
                    seqList = new ArrayList<>(16);
                }
                seqList.add(i + 1);
                infoSeq.put(key, seqList);
            }
        }
        for (Map.Entry<String, List<Integer>> m : infoSeq.entrySet()) {
            List<Integer> value = m.getValue();
            if (value != null && value.size() > 1) {
                errinfo.append(String.format(ResManager
                                .loadKDString("第%s行分录对应的工单物料相同。", "MdcReqBillSubmitMaterialOnAddVal_2", "scmc-mm-mdc", new Object[0]),
                        StringUtils.strip(value.toString(), "[]")));
                for (Integer seq : value) {
                    existSeq.add(seq);
                }
            }
        }
    }

    /**
     * Returns the other bills that already hold this row's key as a comma-separated string. It
     * returns an empty string when the key is empty, when the key is unknown, or when the key is
     * found only on the current bill.
     */
    private String getDifBillno(DynamicObject entry, Map<String, List<String>> orgMaterinfo, String org,
                                String sbillno) {
        String billno = "";
        String key = getStr(entry, org);
        if (!"".equals(key)) {
            List<String> list = orgMaterinfo.get(key);
            if (list != null) {
                List<String> newlist = getNewList(list, sbillno);
                if (!newlist.isEmpty()) {
                    billno = StringUtils.strip(newlist.toString(), "[]");
                }
            }
        }
        return billno;
    }

    /**
     * Drops the current bill's own number, because its saved copy also matches the query. Drops
     * repeats, because a bill with several matching rows is returned once per row. Example: [R1,
     * R2, R2, R3] with sbillno R3 gives [R1, R2].
     */
    private List<String> getNewList(List<String> list, String sbillno) {
        List<String> newlist = new ArrayList<>(list.size());
        for (String billno : list) {
            if (!billno.equals(sbillno) && !newlist.contains(billno)) {
                newlist.add(billno);
            }
        }
        return newlist;
    }

    /**
     * The key is empty when the order number is empty or the material is unset, and such rows take
     * part in neither check.
     */
    private String getStr(DynamicObject entry, String org) {
        if (!"".equals(entry.getString("orderno"))) {
            String orderno = entry.getString("orderno");
            if (entry.getDynamicObject("material") != null) {
                String material = entry.getDynamicObject("material").getPkValue().toString();
                return getMaterialInfo(org, orderno, material);
            }
        }
        return "";
    }

    /**
     * Gathers every org, order number and material across the batch and filters on each set
     * separately. The results may therefore include combinations that no row has, but those keys
     * are simply never looked up. If any set is empty, no query runs and the map stays empty, so
     * no cross-bill warning can appear. Org and material primary keys are cast to Long.
     */
    private Map<String, List<String>> getOrgMaterinfo() {
        Map<String, List<String>> orgMaterinfo = new HashMap<>(16);
        // 收集查询已有申请记录的参数
        Set<Long> orgSet = new HashSet<>(16);
        Set<String> orderSet = new HashSet<>(16);
        Set<Long> materialSet = new HashSet<>(16);

        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObject reqBill = rowDataEntity.getDataEntity();
            if (reqBill.getDynamicObject("org") != null) {
                orgSet.add((Long) reqBill.getDynamicObject("org").getPkValue());
            }
            DynamicObjectCollection entrys = reqBill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entrys) {
                if (!"".equals(entry.getString("orderno"))) {
                    orderSet.add(entry.getString("orderno"));
                }
                if (entry.getDynamicObject("material") != null) {
                    materialSet.add((Long) entry.getDynamicObject("material").getPkValue());
                }
            }
        }
        if (!orgSet.isEmpty() && !orderSet.isEmpty() && !materialSet.isEmpty()) {
            QFilter q = new QFilter("org", "in", orgSet);
            q.and("billentry.orderno", "in", orderSet);
            q.and("billentry.material", "in", materialSet);
            DynamicObjectCollection querys = QueryServiceHelper.query("im_mdc_mftreqbill",
                    "billno,org,billentry.orderno,billentry.material", new QFilter[]{q});
            // Each result is one entry row, so a bill appears once per matching row; getNewList
            // later removes these repeats.
            for (DynamicObject query : querys) {
                String org = query.getString("org");
                String orderno = query.getString("billentry.orderno");
                String material = query.getString("billentry.material");

                String key = getMaterialInfo(org, orderno, material);
                List<String> list = orgMaterinfo.get(key);
                if (list == null) {
                    list = new ArrayList<>(16);
                }
                list.add(query.getString("billno"));
                orgMaterinfo.put(key, list);
            }
        }
        return orgMaterinfo;
    }

    /**
     * The three parts are joined without a separator, and the same method builds keys from both
     * the query results and the bill rows so that they compare equal.
     */
    private String getMaterialInfo(String org, String orderno, String material) {
        StringBuilder sb = new StringBuilder();
        sb.append(org);
        sb.append(orderno);
        sb.append(material);
        return sb.toString();
    }
}
