// Stand-in for the host platform: the data model over the bill being edited; setValue fires propertyChanged, rows fire afterAddRow, changes go to the journal. Written from this project's calls.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.host.action.FormText;

public class AbstractFormDataModel implements IDataModel {
    protected final String entityId;
    protected DynamicObject data;
    protected int initDepth;
    protected boolean dataChanged;
    protected final Map<String, Integer> currentRows = new HashMap<>();
    /** where the model's events go (the view hands them to its plug-ins) */
    protected Consumer<Object> events = e -> {};

    public AbstractFormDataModel(String entityId, DynamicObject data) {
        this.entityId = entityId;
        this.data = data;
    }

    public void setEventSink(Consumer<Object> sink) { events = sink; }
    public void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
        dataChanged = false;
        for (Object v : data.valueMap().values()) {
            if (v instanceof DynamicObjectCollection rows) {
                for (int i = 0; i < rows.size(); i++) if (rows.get(i).valueMap().get("seq") == null) rows.get(i).set("seq", i + 1);
            }
        }
    }

    // ---- header / entry lookup ----

    private static boolean holds(DynamicObject obj, String name) {
        return obj.valueMap().containsKey(name) || obj.getDynamicObjectType().getProperty(name) != null;
    }

    /** the entry that holds the field, or null for a header field (or a field nobody knows yet) */
    public String entryOf(String name) {
        if (holds(data, name)) return null;
        for (IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp e && e.getItemType() != null && e.getItemType().getProperty(name) != null) return e.getName();
        }
        for (Map.Entry<String, Object> v : data.valueMap().entrySet()) {
            if (v.getValue() instanceof DynamicObjectCollection rows) {
                for (DynamicObject r : rows) if (holds(r, name)) return v.getKey();
            }
        }
        return null;
    }

    /** the bill's main entry ("billentry" when it has one, else its first entry); row-indexed writes of unknown fields go there */
    public String defaultEntry() {
        DynamicObjectType t = data.getDynamicObjectType();
        if (t.getProperty("billentry") instanceof EntryProp) return "billentry";
        for (IDataEntityProperty p : t.getProperties()) if (p instanceof EntryProp) return p.getName();
        return "billentry";
    }

    // ---- values ----

    @Override public Object getValue(String name) {
        String entry = entryOf(name);
        if (entry == null) return data.get(name);
        int row = getEntryCurrentRowIndex(entry);
        DynamicObject r = getEntryRowEntity(entry, row);
        return r == null ? null : r.get(name);
    }

    @Override public Object getValue(String name, int rowIndex) {
        if (rowIndex < 0) return getValue(name);
        int dot = name.indexOf('.');
        if (dot > 0 && data.valueMap().get(name.substring(0, dot)) instanceof DynamicObjectCollection) {
            DynamicObject r = getEntryRowEntity(name.substring(0, dot), rowIndex); // "entry.field" of that entry's row
            return r == null ? null : r.get(name.substring(dot + 1));
        }
        String entry = entryOf(name);
        if (entry == null) {
            if (holds(data, name)) return data.get(name);
            entry = defaultEntry();
        }
        DynamicObject r = getEntryRowEntity(entry, rowIndex);
        return r == null ? null : r.get(name);
    }

    @Override public void setValue(String name, Object value) {
        String entry = entryOf(name);
        if (entry == null) write(data, name, value, 0);
        else setValue(name, value, getEntryCurrentRowIndex(entry));
    }

    @Override public void setValue(String name, Object value, int rowIndex) {
        if (rowIndex < 0) { setValue(name, value); return; }
        String entry = entryOf(name);
        if (entry == null) {
            if (holds(data, name)) { write(data, name, value, rowIndex); return; }
            entry = defaultEntry();
        }
        DynamicObject r = getEntryRowEntity(entry, rowIndex);
        if (r != null) write(r, name, value, rowIndex);
    }

    /** writes one value; a change is journaled and, outside beginInit/endInit, fires propertyChanged */
    protected void write(DynamicObject target, String name, Object value, int rowIndex) {
        Object old = target.get(name);
        target.set(name, toStored(target, name, value));
        Object now = target.get(name);
        if (FormText.same(old, now)) return;
        dataChanged = true;
        String where = target == data ? name : name + "[" + rowIndex + "]";
        Journal.add("value", where + ": " + FormText.of(old) + " -> " + FormText.of(now));
        if (initDepth > 0) return;
        DynamicProperty prop = target.getDynamicObjectType().getProperty(name);
        IDataEntityProperty p = prop != null ? prop : new DynamicProperty(name);
        events.accept(new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(rowIndex, target, old, now)}));
    }

    /** an id written into a basedata field becomes the referenced object (from the store when it holds it); null into a decimal field 0, a whole number into a text field its text */
    protected static Object toStored(DynamicObject target, String name, Object value) {
        if (value == null && target.getDynamicObjectType().getProperty(name) instanceof kd.bos.entity.property.DecimalProp) return BigDecimal.ZERO; // a cleared decimal field holds 0
        if ((value instanceof Integer || value instanceof Long) && target.getDynamicObjectType().getProperty(name) instanceof kd.bos.entity.property.TextProp t
                && !(t instanceof kd.bos.entity.property.ComboProp)) return value.toString(); // a text field shows a number as its text
        if (value == null || value instanceof DynamicObject || value instanceof DynamicObjectCollection) return value;
        String base = null;
        DynamicProperty p = target.getDynamicObjectType().getProperty(name);
        if (p instanceof BasedataProp b) base = b.getBaseEntityId();
        else if (target.valueMap().get(name) instanceof DynamicObject d) base = d.getDataEntityType().getName();
        if (base == null) return value;
        if (value instanceof Number n && n.longValue() == 0 || "".equals(value) || "0".equals(value)) return null;
        Object id = value;
        if (value instanceof Number n && !(value instanceof BigDecimal)) id = n.longValue();
        else if (value instanceof String s && s.matches("-?\\d+")) id = Long.parseLong(s);
        DynamicObject stored = Store.get(base, id);
        if (stored != null) return stored;
        DynamicObject ref = new DynamicObject(EntityMetadataCache.getDataEntityType(base));
        ref.set("id", id);
        return ref;
    }

    @Override public void beginInit() { initDepth++; }
    @Override public void endInit() { if (initDepth > 0) initDepth--; }

    @Override public DynamicObject getDataEntity() { return data; }
    /**
     * includeEntry is ignored here and the whole bill, entry rows included, always comes back; in
     * the platform, passing true asks that the entry data be part of the returned data package.
     */
    @Override public DynamicObject getDataEntity(boolean includeEntry) { return data; }

    @Override public MainEntityType getDataEntityType() {
        DynamicObjectType t = data == null ? null : data.getDataEntityType();
        return t instanceof MainEntityType m ? m : EntityMetadataCache.getDataEntityType(entityId);
    }

    @Override public IDataEntityProperty getProperty(String name) {
        return data.getDynamicObjectType().findProperty(name);
    }

    // ---- entries ----

    @Override public DynamicObjectCollection getEntryEntity(String entryKey) {
        data.getDynamicObjectType().entryType(entryKey);
        return data.getDynamicObjectCollection(entryKey);
    }

    protected EntryProp entryProp(String entryKey) {
        data.getDynamicObjectType().entryType(entryKey);
        return (EntryProp) data.getDynamicObjectType().getProperty(entryKey);
    }

    @Override public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override public int getEntryRowCount(String entryKey) { return getEntryEntity(entryKey).size(); }
    /**
     * In this stub this is always the full row count, because no filter is kept; the platform
     * counts only the entry rows that pass the grid's current filter.
     */
    @Override public int getFilterEntryRowCount(String entryKey) { return getEntryRowCount(entryKey); }

    @Override public int getEntryCurrentRowIndex(String entryKey) {
        int n = getEntryRowCount(entryKey);
        Integer row = currentRows.get(entryKey);
        if (row != null && row < n) return row;
        return n > 0 ? 0 : -1;
    }

    @Override public void setEntryCurrentRowIndex(String entryKey, int rowIndex) { currentRows.put(entryKey, rowIndex); }

    @Override public int createNewEntryRow(String entryKey) {
        return addRows(entryKey, getEntryRowCount(entryKey), 1, null)[0];
    }

    @Override public int insertEntryRow(String entryKey, int rowIndex) {
        int n = getEntryRowCount(entryKey);
        return addRows(entryKey, Math.max(0, Math.min(rowIndex, n)), 1, null)[0];
    }

    @Override public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        return addRows(entryKey, getEntryRowCount(entryKey), values.getCount(), values);
    }

    /** new rows at `at` (values from the setter, no change events), then one afterAddRow */
    protected int[] addRows(String entryKey, int at, int count, TableValueSetter values) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObjectType itemType = entryProp(entryKey).getItemType();
        int[] idx = new int[count];
        List<RowDataEntity> added = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            DynamicObject row = new DynamicObject(itemType);
            if (values != null) {
                for (String f : values.getFields()) row.set(f, toStored(row, f, values.get(f, i)));
            }
            rows.add(at + i, row);
            idx[i] = at + i;
        }
        renumber(rows);
        for (int i : idx) added.add(new RowDataEntity(i, rows.get(i)));
        if (count > 0) {
            currentRows.put(entryKey, idx[count - 1]);
            dataChanged = true;
            Journal.add("row", entryKey + ": added " + (count == 1 ? "row " + idx[0] : count + " rows from " + idx[0]));
            if (initDepth == 0) events.accept(new AfterAddRowEventArgs(entryProp(entryKey), added.toArray(new RowDataEntity[0])));
        }
        return idx;
    }

    protected static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) rows.get(i).set("seq", i + 1);
    }

    @Override public void deleteEntryRow(String entryKey, int rowIndex) { deleteEntryRows(entryKey, new int[] {rowIndex}); }

    @Override public void deleteEntryRows(String entryKey, int[] rowIndexs) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexs.clone();
        java.util.Arrays.sort(sorted);
        List<Integer> gone = new ArrayList<>();
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
                gone.add(0, sorted[i]);
            }
        }
        if (gone.isEmpty()) return;
        renumber(rows);
        dataChanged = true;
        Journal.add("row", entryKey + ": deleted rows " + gone);
    }

    @Override public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rows.isEmpty()) return;
        rows.clear();
        currentRows.remove(entryKey);
        dataChanged = true;
        Journal.add("row", entryKey + ": all rows deleted");
    }

    /** the stored objects of the type's entity with these ids, by id */
    @Override public Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType type, Object[] ids) {
        // Looks only in kd.bos.host.Store, so any id the store does not hold is left out of the
        // map; the platform reads the referenced objects from the database.
        Map<Object, DynamicObject> out = new java.util.LinkedHashMap<>();
        for (Object id : ids) {
            DynamicObject d = Store.get(type.getName(), id);
            if (d != null) out.put(Store.key(id), d);
        }
        return out;
    }

    @Override public void setDataChanged(boolean changed) { dataChanged = changed; }
}
