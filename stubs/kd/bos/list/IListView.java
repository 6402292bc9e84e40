// Stand-in for the host platform: a list form the user has open (its bill form and selected rows). Written from this project's calls.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();
    ListSelectedRowCollection getSelectedRows();
}
