// Stand-in for the host platform: an open bill form; entry-row operations, refresh and close here, every other operation through the host's operation pipeline. Written from this project's calls.
package kd.bos.mvc.bill;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Journal;
import kd.bos.host.Operations;
import kd.bos.host.Store;
import kd.bos.host.action.FormText;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView {
    private static final java.util.Set<String> STATUS_OPS = java.util.Set.of("audit", "unaudit", "unsubmit");

    public BillView(FormShowParameter showParameter, String entityId, BillModel model) {
        super(showParameter, entityId, model);
    }

    /** the form's root control; its key is the form id */
    public Control getRootControl() {
        Control root = new Control(showParameter.getFormId());
        root.setView(this);
        return root;
    }

    private String mainEntry() { return model.defaultEntry(); }

    @Override protected OperationResult doOperation(String operateKey, OperateOption option) {
        OperationResult ok = new OperationResult();
        ok.setSuccess(true);
        String entry = mainEntry();
        switch (operateKey) {
            case "newentry", "addentry" -> {
                int row = model.createNewEntryRow(entry);
                ((EntryGrid) getControl(entry)).selectRows(row);
                return ok;
            }
            case "insertentry" -> {
                int row = model.insertEntryRow(entry, Math.max(0, model.getEntryCurrentRowIndex(entry)));
                ((EntryGrid) getControl(entry)).selectRows(row);
                return ok;
            }
            case "deleteentry" -> {
                int[] rows = ((EntryGrid) getControl(entry)).getSelectRows();
                if (rows.length == 0) return ok;
                BeforeDeleteRowEventArgs e = new BeforeDeleteRowEventArgs((EntryProp) model.getDataEntity().getDynamicObjectType().getProperty(entry), rows);
                fire(p -> p.beforeDeleteRow(e));
                if (e.isCancel()) {
                    Journal.add("row", entry + ": delete cancelled");
                    ok.setSuccess(false);
                    return ok;
                }
                model.deleteEntryRows(entry, rows);
                ((EntryGrid) getControl(entry)).clearEntryState();
                return ok;
            }
            case "deleterow", "addproduct" -> {
                return ok; // entry-row buttons whose rows the form's plug-ins add or delete themselves
            }
            case "refresh" -> {
                refresh();
                return ok;
            }
            case "close" -> {
                close();
                return ok;
            }
            default -> {
                DynamicObject bill = model.getDataEntity();
                // status changes of a stored bill run on the stored bill, not on the page's copy
                DynamicObject stored = STATUS_OPS.contains(operateKey) && bill.getPkValue() != null ? Store.get(entityId, bill.getPkValue()) : null;
                return Operations.execute(operateKey, entityId, new DynamicObject[] {stored != null ? stored : bill}, option);
            }
        }
    }

    /** reloads the stored bill (when stored) and binds it again */
    public void refresh() {
        Object pk = model.getDataEntity().getPkValue();
        DynamicObject stored = pk == null ? null : Store.get(entityId, pk);
        if (stored != null) loadData(FormText.copy(stored, true));
        bindData();
    }
}
