/*
 * Adds three operations and a cache-clearing button to the list of difference-share bills, each
 * reacting after its operation runs. "viewproorder" follows the selected bills to their detail
 * rows and on to the production and return orders built from those rows, then opens
 * "im_mdc_proorderview" with the ids in "paramList" and this list's form id in "entityname".
 * "viewresult" opens the share log list for a single selected bill. "shareparameter" opens the
 * share parameter form as a modal.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.common.mdc.utils.ManuFactureTraceUtils;

public class MftBackDiffShareList extends AbstractListPlugin {

    @Override
    public void registerListener(final EventObject evt) {
        super.registerListener(evt);
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        final String operateKey = args.getOperateKey();
        // Chain: selected share ids, then detail ids in "im_mdc_diffsharedetail" (by diffshareid),
        // then order headers whose entry srcbillid is one of those detail ids.
        if ("viewproorder".equals(operateKey)) {
            BillList billList = getControl("billlistap");
            ListSelectedRowCollection selects = billList.getSelectedRows();
            Set<Long> idList = new HashSet<>(10);
            for (int i = 0; i < selects.size(); i++) {
                ListSelectedRow row = selects.get(i);
                Long primaryKeyValue = (Long)row.getPrimaryKeyValue();
                idList.add(primaryKeyValue);
            }
            QFilter qfilter = new QFilter("diffshareid", "in", idList);
            DynamicObjectCollection detail = QueryServiceHelper.query("im_mdc_diffsharedetail", "id", new QFilter[]{qfilter});
            Set<Long> detailSet = new HashSet<>(10);
            for (DynamicObject ss : detail) {
                detailSet.add(ss.getLong("id"));
            }
            // Without detail rows there is nothing to trace, so a tip is shown and the operation
            // stops.
            if(detailSet.isEmpty()|| detailSet.size()<1){
                getView().showTipNotification(ResManager.loadKDString("分摊明细未生成。", "MftBackDiffShareList_1", "scmc-mm-mdc"));
                return;
            }
            QFilter qfilter2 = new QFilter("billentry.srcbillid", "in", detailSet);
            Set<Long>  proOrderSet= new HashSet<>(10);
            Set<Long>  returnOrderSet= new HashSet<>(10);
            // The try-with-resources closes the DataSet once the rows are read.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("query-im_mdc_mftproorder", "im_mdc_mftproorder", "id,billno,billtype.number billtypenumber", new QFilter[]{qfilter2},null);) {
                for (Row row : dataSet) {
                    Long proid=row.getLong("id");
                    String billTypeNumber =row.getString("billtypenumber");
                    // Orders are split by substring of the bill type number; for example a number
                    // containing "im_mdc_propmftproorder" counts as production, and one matching
                    // neither pair is left out of both sets.
                    if(billTypeNumber.indexOf("im_mdc_mftproorder") >=0||billTypeNumber.indexOf("im_mdc_propmftproorder") >=0){
                        proOrderSet.add(proid);
                    }else if(billTypeNumber.indexOf("im_mdc_mftreturnorder") >=0||billTypeNumber.indexOf("im_mdc_propmftreturnorder") >=0){
                        returnOrderSet.add(proid);
                    }
                }
            }
            // A tip is shown only when both sets are empty; one non-empty set is enough to open
            // the view.
            if(returnOrderSet.isEmpty() && proOrderSet.isEmpty() ){
                getView().showTipNotification(ResManager.loadKDString("没有下游领料单。", "MftBackDiffShareList_0", "scmc-mm-mdc"));
                return;
            }
            IListView view =(IListView) getView();
            // The list's own form id goes to the view as "entityname", which the view uses to
            // choose the prop variants of the order forms.
            String billFormId = view.getBillFormId();
            Map<String, Set<Long>> findTargetBills = new HashMap<>(16);
            // Both keys are always put, even with empty sets; the view skips empty ones.
            findTargetBills.put("im_mdc_mftproorder", proOrderSet);
            findTargetBills.put("im_mdc_mftreturnorder", returnOrderSet);
            Map<String, Object> para = new HashMap<>();
            para.put("formId", "im_mdc_proorderview");
            FormShowParameter fsParameter = FormShowParameter.createFormShowParameter(para);
            fsParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            fsParameter.setCustomParam("paramList", findTargetBills);
            fsParameter.setCustomParam("entityname", billFormId);
            getView().showForm(fsParameter);
        }
        // Shows the share log for one selected bill; a selection of more than one is refused with
        // a tip.
        if ("viewresult".equals(operateKey)) {
            BillList billList = getControl("billlistap");
            ListSelectedRowCollection selects = billList.getSelectedRows();
            Set<Long> ids = new HashSet<>();
            for (ListSelectedRow srow : selects) {
                Long primaryKeyValue = (Long) srow.getPrimaryKeyValue();
                ids.add(primaryKeyValue);
            }
            if (ids.size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("不支持批量查看分摊详情，请重新选择单据。", "MftBackDiffShareList_2", "scmc-mm-mdc"));
                return;
            }
            // Calls removeByDt on a cache manager for the "im_mdc_backdiffshare_f7" entity type
            // before the log is queried.
            final MainEntityType type = EntityMetadataCache.getDataEntityType("im_mdc_backdiffshare_f7");
            DataEntityCacheManager cacheManager = new DataEntityCacheManager(type);
            cacheManager.removeByDt();
            ListSelectedRow row = selects.get(0);
            Long pkValue = (Long)row.getPrimaryKeyValue();
            // The same filter is used to check that log rows exist and as the filter of the log
            // list that is opened.
            QFilter filter = new QFilter("diffshareid", "=", pkValue);
            DynamicObjectCollection bills = QueryServiceHelper.query("im_mdc_backdiffshare_log", "id,billno", new QFilter[]{filter});
            final Set<Object> idList = new HashSet<>(bills.size());
            for(int i = 0; i < bills.size(); ++i) {
                idList.add(bills.get(i).get("id"));
            }
            if (idList.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("没有分摊详情信息。", "MftBackDiffShareList_3", "scmc-mm-mdc"));
            } else {
                List<QFilter> billFilter = new ArrayList<>(16);
                billFilter.add(filter);
                ListShowParameter showParameter = ManuFactureTraceUtils.createShowParam("im_mdc_backdiffshare_log", billFilter);
                getView().showForm(showParameter);
            }
        }
        //分摊参数设置
        if ("shareparameter".equals(operateKey)) {
            // Opens "im_mdc_backdiffshare_para" as a modal in add-new status, passing this list's
            // form id as "billFormId", which the parameter form uses to pick its label text.
            IListView view =(IListView) getView();
            String billFormId = view.getBillFormId();
            FormShowParameter formShowParameter = new FormShowParameter();
            OpenStyle openStyle = formShowParameter.getOpenStyle();
            openStyle.setShowType(ShowType.Modal);
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            formShowParameter.setFormId("im_mdc_backdiffshare_para");
            formShowParameter.setCustomParam("billFormId",billFormId);
            getView().showForm(formShowParameter);
        }
    }

    /**
     * The "tbl_clearcache" toolbar item calls removeByDt on a cache manager for the current
     * model's entity type.
     */
    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        if ("tbl_clearcache".equals(evt.getItemKey())) {
            final IDataEntityType dataEntityType = getModel().getDataEntity().getDataEntityType();
            final DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
            cacheManager.removeByDt();
        }
    }

}
