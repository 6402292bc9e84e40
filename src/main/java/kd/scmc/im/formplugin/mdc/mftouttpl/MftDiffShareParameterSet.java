/*
 * Edits the single system-wide share setting, the "im_mdc_diffshare_setdata" record whose source
 * is "systemparameter", in a modal form. Before binding it loads "pfauxpty" and "allocationway"
 * into the model, defaulting to false and "storage" when no record exists. OK saves the model
 * values, creating the record if needed, and closes the form. Cancel compares the model against a
 * fresh load of the record: it closes at once if nothing changed, otherwise it asks for
 * confirmation and closes only on Yes.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class MftDiffShareParameterSet extends AbstractFormPlugin{

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners(new String[]{ "btnok", "btncancel" });
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // This filter selects the one settings record; the same filter is used in every method
        // that reads or writes it.
        final QFilter qFilter = new QFilter("source", "=", "systemparameter");

        FormShowParameter lsp =  this.getView().getFormShowParameter();
        if(lsp!=null){
            Object billFormId = lsp.getCustomParam("billFormId");
            // When opened from the "im_mdc_propbackdifshare" list (passed as "billFormId"), the
            // dimension label is replaced with a different text.
            if(billFormId!=null && "im_mdc_propbackdifshare".equals(billFormId.toString())) {
                Label labelap =  this.getView().getControl(
                        "labelap");
                String loadKDString = ResManager.loadKDString("用料清单匹配维度", "MftDiffShareParameterSet_2", "scmc-mm-mdc");
                labelap.setText(loadKDString);
            }
        }
        //计价属性
        DynamicObject scmParam = BusinessDataServiceHelper.loadSingleFromCache("im_mdc_diffshare_setdata",
                "pfauxpty, allocationway", qFilter.toArray());
        // A missing record counts as false.
        final boolean auxpty = scmParam != null && scmParam.getBoolean("pfauxpty");
        getModel().setValue("pfauxpty", auxpty);
        //分摊环节
        String allocationway = "storage";
        if(scmParam != null){
            allocationway = scmParam.getString("allocationway");
        }
        getModel().setValue("allocationway", allocationway);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        final Control srcCtrl = (Control)evt.getSource();
        final String key = srcCtrl.getKey();

        //计价属性
        final boolean newOpenAuxpty = (boolean)getModel().getValue("pfauxpty");
        //分摊环节
        final String newAllocationWay = (String)getModel().getValue("allocationway");

        // Saves first, then closes, so the saved values are read the next time the form opens.
        if ("btnok".equals(key)) {
            updateAuxptySet(newOpenAuxpty, newAllocationWay);
            this.getView().close();
        } else if ("btncancel".equals(key)) {
            // Reloads the stored record so the comparison is against saved values, not against
            // what was shown when the form opened.
            final QFilter qFilter = new QFilter("source", "=", "systemparameter");
            final DynamicObject scmParam = BusinessDataServiceHelper.loadSingleFromCache("im_mdc_diffshare_setdata",
                    "pfauxpty, allocationway", qFilter.toArray());

            final boolean oldOpenAuxpty = scmParam != null && scmParam.getBoolean("pfauxpty");
            //分摊环节
            String oldAllocationway = "storage";
            if(scmParam != null){
                oldAllocationway = scmParam.getString("allocationway");
            }

            //未改变直接关闭
            if (oldOpenAuxpty == newOpenAuxpty && Objects.equals(oldAllocationway, newAllocationWay)) {
                this.getView().close();
            } else {
                // The callback id "confirm" routes the answer to confirmCallBack below.
                this.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\n若不保存，将丢失这些更改。", "MftDiffShareParameterSet_1",
                        "scmc-mm-mdc"), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("confirm", this));
            }
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("confirm".equals(messageBoxClosedEvent.getCallBackId())) {
            final MessageBoxResult result = messageBoxClosedEvent.getResult();
            // 确认退出
            if (MessageBoxResult.Yes.equals(result)) {
                this.getView().close();
            }
        }
    }

    /**
     * Writes the two settings to the system record, creating it when absent; on both paths the
     * creator is set to the current user.
     */
    private void updateAuxptySet(final boolean auxpty, final String allocationway) {
        final QFilter qFilter = new QFilter("source", "=", "systemparameter");
        final DynamicObject scmParam = BusinessDataServiceHelper.loadSingleFromCache("im_mdc_diffshare_setdata",
                "creator, pfauxpty, allocationway", qFilter.toArray());
        if (scmParam == null) {
            // A new record is also marked enabled with status "A" and tagged with source
            // "systemparameter", so the filter above finds it next time.
            final ORM orm = ORM.create();
            final DynamicObject auxSetObject = orm.newDynamicObject("im_mdc_diffshare_setdata");
            auxSetObject.set("source", "systemparameter");
            auxSetObject.set("creator", UserServiceHelper.getCurrentUserId());
            auxSetObject.set("enable", 1);
            auxSetObject.set("status", "A");
            auxSetObject.set("pfauxpty", auxpty);
            auxSetObject.set("allocationway", allocationway);
            auxSetObject.set("note", "This parameter is used to store user settings");
            SaveServiceHelper.save(new DynamicObject[] { auxSetObject });
        } else {
            // On update the creator is replaced with the current user along with the two settings.
            scmParam.set("creator", UserServiceHelper.getCurrentUserId());
            scmParam.set("pfauxpty", auxpty);
            scmParam.set("allocationway", allocationway);

            SaveServiceHelper.update(scmParam);
        }
    }

}
