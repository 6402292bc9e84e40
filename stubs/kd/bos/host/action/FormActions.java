// Stand-in for the host platform: the form the runner's form steps act on (the last one opened), and how step JSON becomes form values. Written from this project's calls.
package kd.bos.host.action;

import java.math.BigDecimal;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

public final class FormActions {
    private static FormView current;

    private FormActions() {}

    public static FormView current() {
        FormView v = current;
        while (v != null && v.isClosed()) v = (FormView) v.getParentView();
        if (v == null) throw new IllegalStateException("no form is open");
        current = v;
        return v;
    }

    public static void setCurrent(FormView view) { current = view; }

    /** a step value as a form value: whole numbers as Long, other numbers as BigDecimal, {"_entity":..} objects as that stored object */
    public static Object value(Object v) {
        if (v instanceof Integer || v instanceof Long || v instanceof Short) return ((Number) v).longValue();
        if (v instanceof BigDecimal || v instanceof Double || v instanceof Float) return new BigDecimal(v.toString());
        if (v instanceof JSONObject j && j.getString("_entity") != null) {
            DynamicObject stored = j.get("id") == null ? null : Store.get(j.getString("_entity"), value(j.get("id")));
            return stored != null ? stored : Store.fromJson(j.getString("_entity"), j);
        }
        return v;
    }

    /** selected list rows: ids, or {"id", "entryId", "entryKey", "billNo"} objects; bill numbers come from the store */
    public static ListSelectedRowCollection rows(Object json, String entity) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        if (json == null) return rows;
        JSONArray a = json instanceof JSONArray arr ? arr : new JSONArray(java.util.List.of(json));
        for (Object o : a) {
            ListSelectedRow r;
            if (o instanceof Map<?, ?> m) {
                JSONObject j = new JSONObject((Map<String, Object>) m);
                r = new ListSelectedRow(value(j.get("id")));
                r.setEntryPrimaryKeyValue(value(j.get("entryId")));
                r.setEntryEntityKey(j.getString("entryKey"));
                r.setBillNo(j.getString("billNo"));
            } else {
                r = new ListSelectedRow(value(o));
            }
            if (r.getBillNo() == null && entity != null) {
                DynamicObject b = Store.find(entity, r.getPrimaryKeyValue());
                if (b != null) r.setBillNo(b.getString("billno"));
            }
            rows.add(r);
        }
        return rows;
    }

    /** puts the focus (current row and grid selection) on a row of the entry that holds the field */
    public static void focus(FormView view, String field, Integer row, String entryHint) {
        if (row == null) return;
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        String entry = model.entryOf(field);
        if (entry == null) entry = entryHint != null ? entryHint : model.defaultEntry();
        view.getModel().setEntryCurrentRowIndex(entry, row);
        ((EntryGrid) view.getControl(entry)).selectRows(new int[] {row}, row);
    }
}
