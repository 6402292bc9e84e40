// Stand-in for the host platform: the data model of a bill form. Written from this project's calls.
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class BillModel extends AbstractFormDataModel {
    private boolean fromWebApi;

    public BillModel(String entityId, DynamicObject data) { super(entityId, data); }

    public boolean isFromWebApi() { return fromWebApi; }
    public void setFromWebApi(boolean fromWebApi) { this.fromWebApi = fromWebApi; }
}
