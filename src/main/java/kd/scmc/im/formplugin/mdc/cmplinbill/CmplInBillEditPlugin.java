/*
 * Edit plugin for a bill whose "billentry" rows pick a "manftechentryid" value through an F7 list.
 * It registers itself as the F7 listener for that field and stores the bill's own entity name in
 * "billentity" on new data. When an entry row is added, it stamps "manftechtype" from the app id.
 * Before the F7 opens, it checks the production domain and order number, then narrows the list to
 * entries of the row's order that are not marked invalid.
 */
package kd.scmc.im.formplugin.mdc.cmplinbill;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class CmplInBillEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Each key here must name a BasedataEdit on the form, since registerListener casts the control
     * without a check.
     */
    private static final String[] f7Keys = {"manftechentryid"};
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        for (String f7Key : f7Keys) {
            BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(f7Key);
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String billEntityName = getModel().getDataEntity().getDataEntityType().getName();
        // Set once when a new bill is created, from the model's data entity type name.
        getModel().setValue("billentity", billEntityName);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        // Only "manftechentryid" is handled; other F7 fields open with their default list.
        switch (fieldKey){
            case "manftechentryid":
                this.manftechentryidBeforeF7Select(beforeF7SelectEvent);
                break;
            default:
                break;
        }
    }

    private void manftechentryidBeforeF7Select(BeforeF7SelectEvent e){
        IDataModel model = this.getModel();
        int row = e.getRow();
        String orderno = (String)model.getValue("manubill", row);
        String orderentryseq = (String)model.getValue("manuentry", row);
        String entityName = this.getEntityName();

        // getEntityName returns an empty string unless productiondomain is "A" or "E", so any
        // other domain cancels the selection with a tip.
        if (entityName.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("抱歉，工序信息编辑暂不支持委外业务。",
                    "MdcApplyBillEditTplPlugin_9", "scmc-mm-mdc", new Object[0]));
            e.setCancel(true);
            return;
        }

        if (StringUtils.isEmpty(orderno)) {
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("第%1$d行分录，请先录入工单信息。",
                            "MdcApplyBillEditTplPlugin_8", "scmc-mm-mdc", new Object[0]), row + 1));
            e.setCancel(true);
            return;
        }

        QFilter qFilter = null;
        Object orderentryid = model.getValue("manuentryid", row);
        // With an entry id, the filter matches that entry directly; without one, it falls back to
        // the order number and, if present, the entry sequence.
        if (Objects.isNull(orderentryid)) {
            // 无工单分录标识时按工单号及分录序号过滤
            qFilter = new QFilter("entrymftentryseq.headbillno", "=", orderno);
            if (StringUtils.isNotEmpty(orderentryseq)) {
                qFilter.and(new QFilter("entrymftentryseq.entryseq", "=", orderentryseq));
            }
        } else {
            qFilter = new QFilter("entrymftentryseq", "=", orderentryid);
        }
        // Invalid records are excluded whichever branch built the filter.
        qFilter.and(new QFilter("oprinvalid", "=", false));
        ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
        formShowParameter.getListFilterParameter().setFilter(qFilter);
    }

    private String getEntityName() {
        Object materialtype = this.getModel().getValue("productiondomain");
        String res = "";
        if (Objects.equals("A", materialtype)) {
            res = "im_mdc_manftech_f7";
        } else if (Objects.equals("E", materialtype)) {
            res = "im_mdc_manftechf7";
        }
        return res;
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        String appId = this.getView().getFormShowParameter().getAppId();
        String manftechtype = "";
        // App ids other than "pom" and "prop" leave manftechtype as an empty string.
        if(StringUtils.equals(appId,"pom")){
            manftechtype = "im_mdc_manftech_f7";
        }else if(StringUtils.equals(appId,"prop")){
            manftechtype = "im_mdc_manftechf7";
        }

        String entryName = e.getEntryProp().getName();
        // Only rows added to "billentry" are stamped; rows added to other entries are skipped.
        if ("billentry".equals(entryName)) {
            for (RowDataEntity row : rowDataEntities) {
                //设置工序类型
                this.getModel().setValue("manftechtype",manftechtype,row.getRowIndex());
            }
        }
    }
}
