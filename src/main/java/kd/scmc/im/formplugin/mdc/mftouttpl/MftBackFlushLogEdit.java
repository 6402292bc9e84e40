/*
 * Cancels opening of this bill form unless the caller sets the custom parameter "showdata" to a
 * value whose string form is "1", and shows a message when it refuses; a missing show parameter
 * also cancels.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl;

import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;

public class MftBackFlushLogEdit extends AbstractBillPlugIn {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        // true means cancel; only a "showdata" value printing as "1" (for example the integer 1 or
        // the string "1") clears it.
        Boolean isshow =true;
        if (formShowParameter!=null){
            Object showdata = formShowParameter.getCustomParam("showdata");
            if(!Objects.isNull(showdata) && "1".equals(showdata.toString())){
                isshow =false;
            }
        }
        // The cancel message is set on every call but applies only when the open is cancelled.
        e.setCancel(isshow);
        e.setCancelMessage(ResManager.loadKDString("后端页面不显示。", "MftBackFlushLogEdit_0", "scmc-mm-mdc"));
    }
}
