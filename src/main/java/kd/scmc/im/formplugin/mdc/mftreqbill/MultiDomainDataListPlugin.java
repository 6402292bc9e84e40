/*
 * Splits a linked or related-bill list between the standard form and its property-domain
 * counterpart, chosen from each bill's productiondomain value. Before the form opens,
 * showFormDomain looks up the distinct domains of the requested bills, switches to the property
 * form when only "E" is present, and stores the domains found in the custom parameter domainSet.
 * After the list is created, afterCreateNewData reads domainSet back. When both kinds are mixed,
 * showList keeps the "A" bills in the current list and opens the "E" bills in a new tab.
 * getPropBillFormId supplies the counterpart form id for both steps.
 */
package kd.scmc.im.formplugin.mdc.mftreqbill;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 多域数据列表插件
 */
public class MultiDomainDataListPlugin extends AbstractListPlugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 动态确定当前列表显示标准域还是属性域
        showFormDomain(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ListShowParameter formShowParameter = (ListShowParameter) getView().getFormShowParameter();
        String billFormId = formShowParameter.getBillFormId();
        // Only a JSONArray is handled; any other type, including a missing parameter, ends the
        // method here.
        Object domain = formShowParameter.getCustomParam("domainSet");
        if (!(domain instanceof JSONArray)) {
            return;
        }
        JSONArray domainJSONArr = (JSONArray) domain;
        String propBillFormId = getPropBillFormId(billFormId);
        // A single domain was already settled in preOpenForm, and without an "E" value or a
        // counterpart form there is nothing to split. Example: {A, E} goes on to showList, while
        // {E} or {A} stops here.
        if (domainJSONArr.size() == 1 || !domainJSONArr.contains("E")
                || propBillFormId.isEmpty()) {
            return;
        }

        showList(billFormId, propBillFormId);
    }

    private void showList(String billFormId, String propBillFormId) {
        // 获取数据ID集合
        ListShowParameter formShowParameter = (ListShowParameter) getView().getFormShowParameter();
        LinkQueryPkIdCollection linkQueryPkIdCollection = formShowParameter.getLinkQueryPkIdCollection();
        QFilter qFilter = linkQueryPkIdCollection.toQFilter();

        // 新打开列表
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(propBillFormId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        LinkQueryPkIdCollection linkQueryPkIds = new LinkQueryPkIdCollection();
        LinkQueryPkIdCollection propLinkQueryPkIds = new LinkQueryPkIdCollection();

        // Without linked ids, the new tab reuses the current list's filter and so shows the same
        // query on the property form.
        if (qFilter == null) {
            // 无联查数据ID时沿用原列表过滤条件
            showParameter.setListFilterParameter(formShowParameter.getListFilterParameter());
        } else {
            // 根据数据ID，查询对应的域，然后进行数据分配
            DynamicObjectCollection bills = QueryServiceHelper.query(billFormId, "id,productiondomain", qFilter.toArray());
            // Bills with a domain other than "A" or "E" go into neither collection, so they appear
            // in neither list.
            for (DynamicObject bill : bills) {
                if (bill.getString("productiondomain").equals("A")) {
                    linkQueryPkIds.addLinkQueryPkId(bill.get("id"));
                } else if (bill.getString("productiondomain").equals("E")) {
                    propLinkQueryPkIds.addLinkQueryPkId(bill.get("id"));
                }
            }
            // The current list's linked ids are replaced with the "A" bills only, and the new tab
            // gets the "E" bills.
            formShowParameter.setLinkQueryPkIdCollection(linkQueryPkIds);
            showParameter.setLinkQueryPkIdCollection(propLinkQueryPkIds);
        }
        this.getView().showForm(showParameter);
    }

    private void showFormDomain(PreOpenFormEventArgs e) {
        ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
        String parentFormId = formShowParameter.getParentFormId();
        LinkQueryPkIdCollection linkQueryPkIdCollection = formShowParameter.getLinkQueryPkIdCollection();
        QFilter qFilter = linkQueryPkIdCollection.toQFilter();
        // 检查是否是联查
        Object checkMMCData = formShowParameter.getCustomParam("checkMMCData");
        // Runs only for a view flagged by checkMMCData or opened from the bpm_billrelation_graph
        // form; other lists open unchanged.
        if (!Boolean.TRUE.equals(checkMMCData) && !"bpm_billrelation_graph".equals(parentFormId)) {
            return;
        }

        List<QFilter> qFilters = new ArrayList<>(16);
        // Linked ids take precedence, and the list filter is used only when there are none.
        if (qFilter == null) {
            qFilters = formShowParameter.getListFilterParameter().getQFilters();
        } else {
            qFilters.add(qFilter);
        }

        String billFormId = formShowParameter.getBillFormId();
        String propBillFormId = getPropBillFormId(billFormId);
        if (propBillFormId.isEmpty()) {
            return;
        }

        Set<String> domainSet = new HashSet<>(16);
        // distinct reduces the result to one row per domain value, and try-with-resources closes
        // the DataSet.
        try (DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), billFormId, "productiondomain",
                qFilters.toArray(new QFilter[0]), null).distinct();) {
            for (Row row : rows) {
                domainSet.add(row.getString("productiondomain"));
            }
        }
        // The switch happens only when every bill is "E". A mix keeps the standard form and is
        // split later in afterCreateNewData.
        if (domainSet.size() == 1 && domainSet.contains("E")) {
            formShowParameter.setBillFormId(propBillFormId);
        }

        formShowParameter.setCustomParam("domainSet", domainSet);
    }

    /**
     * Returns the property-domain form for the five listed forms and an empty string for any other
     * form, which callers treat as no split.
     */
    private String getPropBillFormId(String billFormId) {
        String domainBillFormId = "";
        switch (billFormId) {
            case "im_mdc_mftproorder":
                domainBillFormId = "im_mdc_propproorder";
                break;
            case "im_mdc_mftreturnorder":
                domainBillFormId = "im_mdc_propmftreturnorder";
                break;
            case "im_mdc_mftfeedorder":
                domainBillFormId = "im_mdc_propfeedorder";
                break;
            case "im_mdc_mftmanuinbill":
                domainBillFormId = "im_mdc_propmanuinbill";
                break;
            case "im_mdc_mftreturnbill":
                domainBillFormId = "im_mdc_propreturnbill";
                break;
            default:
                break;
        }
        return domainBillFormId;
    }
}
