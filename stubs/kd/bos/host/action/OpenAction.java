// Stand-in for the host platform: runner step {"open": formId, "entity", "id", "copy", "list", "params", "app", "data", "linkIds", "combo", "parent", "webApi"}: opens a form with its registered plug-ins and the host's opening events. Written from this project's calls.
package kd.bos.host.action;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Journal;
import kd.bos.host.Registry;
import kd.bos.host.Store;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class OpenAction implements Action {
    @Override
    public void run(JSONObject step) throws Exception {
        FormView view = create(step, step.getString("open"));
        if (view == null) return;
        String entity = view.getEntityId();
        if (view instanceof ListView list) {
            view.newData(view.getModel().getDataEntity());
            combos(list, step.getJSONObject("combo"));
        } else if (step.get("copy") != null) {
            DynamicObject src = Store.get(entity, FormActions.value(step.get("copy")));
            if (src == null) throw new IllegalArgumentException("no stored " + entity + " #" + step.get("copy") + " to copy");
            DynamicObject copy = FormText.copy(src, false);
            copy.valueMap().replace("billstatus", "A"); // a copy is a new bill, with no number of its own yet
            copy.valueMap().remove("billno");
            view.copyData(copy);
        } else if (step.get("id") != null) {
            DynamicObject bill = Store.get(entity, FormActions.value(step.get("id")));
            if (bill == null) throw new IllegalArgumentException("no stored " + entity + " #" + step.get("id"));
            view.loadData(bill);
        } else {
            view.newData(newBill(entity, step.getJSONObject("data")));
        }
        view.bindData();
        if (view instanceof ListView list) Journal.add("list", list.getFormShowParameter().describe());
    }

    static DynamicObject newBill(String entity, JSONObject data) {
        return data == null ? new DynamicObject(EntityMetadataCache.getDataEntityType(entity)) : Store.fromJson(entity, data);
    }

    /** builds the view with its plug-ins registered and preOpenForm fired; null when a plug-in cancels the opening */
    static FormView create(JSONObject step, String formId) {
        boolean isList = step.getBooleanValue("list");
        String entity = step.getString("entity") != null ? step.getString("entity") : formId;
        FormView parent = step.getBooleanValue("parent") ? FormActions.current() : null;

        FormShowParameter p = null;
        if (parent != null) {
            List<FormShowParameter> shown = parent.getShownForms();
            for (int i = shown.size() - 1; i >= 0 && p == null; i--) {
                FormShowParameter s = shown.get(i);
                if (formId.equals(s.getFormId()) || s instanceof ListShowParameter l && formId.equals(l.getBillFormId())) p = s;
            }
        }
        if (p == null) p = isList ? new ListShowParameter() : new BillShowParameter();
        if (p instanceof ListShowParameter l) {
            isList = true;
            if (l.getBillFormId() == null) l.setBillFormId(entity);
            entity = l.getBillFormId();
            JSONArray link = step.getJSONArray("linkIds");
            if (link != null) {
                LinkQueryPkIdCollection pks = new LinkQueryPkIdCollection();
                for (Object id : link) pks.addLinkQueryPkId(FormActions.value(id));
                l.setLinkQueryPkIdCollection(pks);
            }
        } else {
            p.setFormId(formId);
            Object id = step.get("id");
            if (id != null && p instanceof BillShowParameter b) b.setPkId(FormActions.value(id));
            p.setStatus(step.getString("status") != null ? OperationStatus.valueOf(step.getString("status"))
                    : id == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        }
        if (step.getString("app") != null) p.setAppId(step.getString("app"));
        JSONObject params = step.getJSONObject("params");
        if (params != null) for (Map.Entry<String, Object> e : params.entrySet()) p.setCustomParam(e.getKey(), e.getValue());
        if (parent != null) {
            p.setParentPageId(parent.getPageId());
            p.setParentFormId(parent.getFormShowParameter().getFormId());
        }

        FormView view;
        List<Object> plugins;
        DynamicObject empty = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        if (isList) {
            view = new ListView((ListShowParameter) p, new AbstractFormDataModel(entity, empty));
            plugins = Registry.create("list", formId);
        } else {
            BillModel model = new BillModel(entity, empty);
            model.setFromWebApi(step.getBooleanValue("webApi"));
            view = new BillView(p, entity, model);
            plugins = Registry.create("form", formId);
        }
        view.setParent(parent);
        List<String> names = new ArrayList<>();
        for (Object o : plugins) names.add(o.getClass().getSimpleName());
        Journal.add("open", (isList ? "list " : "") + p.describe() + " plugins=" + names);
        view.addPlugins(plugins);
        if (!view.preOpen()) return null;
        settle(p);
        FormActions.setCurrent(view);
        return view;
    }

    /** the form gets its custom params as the host hands them over, through JSON (sets become arrays, maps objects) */
    private static void settle(FormShowParameter p) {
        try {
            String text = JSON.toJSONString(p.getCustomParams(), SerializerFeature.DisableCircularReferenceDetect);
            p.setCustomParams(new java.util.LinkedHashMap<>(JSON.parseObject(text)));
        } catch (RuntimeException e) {
            // params that do not go through JSON stay as they are
        }
    }

    /** {"field": [values]}: the list's filter panel and column filter are set up with these combo items */
    private static void combos(ListView list, JSONObject combo) {
        if (combo == null) return;
        List<FilterColumn> columns = new ArrayList<>();
        for (String field : combo.keySet()) {
            List<ComboItem> items = new ArrayList<>();
            for (Object v : combo.getJSONArray(field)) items.add(new ComboItem(String.valueOf(v)));
            columns.add(new SchemeFilterColumn(field, items));
        }
        FilterContainerInitArgs init = new FilterContainerInitArgs(list, new FilterContainerInitEvent(columns));
        list.fire(p -> { if (p instanceof AbstractListPlugin l) l.filterContainerInit(init); });
        for (FilterColumn c : columns) {
            List<String> left = new ArrayList<>();
            for (ComboItem i : ((SchemeFilterColumn) c).getComboItems()) left.add(i.getValue());
            Journal.add("filter", c.getFieldName() + ": " + left);
        }
        for (String field : combo.keySet()) {
            List<ValueMapItem> items = new ArrayList<>();
            for (Object v : combo.getJSONArray(field)) items.add(new ValueMapItem(String.valueOf(v)));
            ListColumnCompareTypesSetEvent e = new ListColumnCompareTypesSetEvent(list, field, items);
            list.fire(p -> { if (p instanceof AbstractListPlugin l) l.listColumnCompareTypesSet(e); });
            List<String> left = new ArrayList<>();
            for (ValueMapItem i : e.getComboItems()) left.add(i.getValue());
            Journal.add("column", field + ": " + left);
        }
    }
}
