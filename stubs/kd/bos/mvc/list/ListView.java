// Stand-in for the host platform: an open list form: the selected rows; operations run on the selected stored bills through the host's operation pipeline. Written from this project's calls.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.host.Journal;
import kd.bos.host.Operations;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {
    private ListSelectedRowCollection selected = new ListSelectedRowCollection();

    public ListView(ListShowParameter showParameter, AbstractFormDataModel model) {
        super(showParameter, showParameter.getBillFormId(), model);
    }

    @Override public String getBillFormId() { return ((ListShowParameter) showParameter).getBillFormId(); }
    @Override public String getEntityId() { return getBillFormId(); }
    @Override public ListSelectedRowCollection getSelectedRows() { return selected; }
    public void setSelectedRows(ListSelectedRowCollection rows) { selected = rows == null ? new ListSelectedRowCollection() : rows; }

    @Override protected Control makeControl(String key) {
        return "billlistap".equals(key) ? new BillList() : super.makeControl(key);
    }


    @Override protected OperationResult doOperation(String operateKey, OperateOption option) {
        // A list refresh only returns success here, while the platform reloads the list's rows
        // from the database.
        if ("refresh".equals(operateKey) || "close".equals(operateKey)) return super.doOperation(operateKey, option);
        Set<Object> pks = new LinkedHashSet<>();
        for (ListSelectedRow r : selected) pks.add(r.getPrimaryKeyValue());
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject b = Store.get(getBillFormId(), pk);
            if (b != null) bills.add(b);
            else Journal.add("formOperate", operateKey + ": no stored " + getBillFormId() + " #" + pk);
        }
        return Operations.execute(operateKey, getBillFormId(), bills.toArray(new DynamicObject[0]), option);
    }
}
