// Stand-in for the host platform: an operation a form runs (key, option, the form, the list rows it runs on). Written from this project's calls.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public class FormOperate {
    private final String operateKey;
    private final OperateOption option;
    private final IFormView view;
    private final ListSelectedRowCollection listSelectedData;

    public FormOperate(String operateKey, OperateOption option, IFormView view, ListSelectedRowCollection listSelectedData) {
        this.operateKey = operateKey;
        this.option = option;
        this.view = view;
        this.listSelectedData = listSelectedData;
    }

    public String getOperateKey() { return operateKey; }
    public OperateOption getOption() { return option; }
    public IFormView getView() { return view; }
    public ListSelectedRowCollection getListSelectedData() { return listSelectedData; }
}
