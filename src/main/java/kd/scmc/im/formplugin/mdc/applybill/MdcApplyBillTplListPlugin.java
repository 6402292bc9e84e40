/*
 * List plugin shared by apply-bill lists. Before audit or unaudit it passes the list's bill form
 * id to the operation as the "layoutname" variable. For the four request-apply forms named in the
 * guards, it removes the "reqtype" choices C, D and E, both from the filter-scheme columns and
 * from the list column's compare combo items. Any other form is left untouched.
 */
package kd.scmc.im.formplugin.mdc.applybill;

import java.util.Iterator;
import java.util.List;

import kd.bos.entity.ValueMapItem;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.scmc.im.common.mdc.helper.MdcListViewHelper;

/**
 * <p>申请单列表插件</p>
 */
public class MdcApplyBillTplListPlugin extends AbstractListPlugin {

    /**
     * 单据操作前事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        // The event source is cast to FormOperate, so this assumes the operation was raised by a
        // form operate.
        FormOperate op = (FormOperate)e.getSource();
        String operateKey = op.getOperateKey();

        if ("audit".equals(operateKey) || "unaudit".equals(operateKey)) {
            // 单据动态表单标识
            String name = ((ListView)this.getView()).getBillFormId();
            // Only audit and unaudit get the variable; other operations pass through unchanged.
            op.getOption().setVariableValue("layoutname", name);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        String billformid = MdcListViewHelper.getEntityTypeId(this.getView());
        // Returns early for any form id other than these four, so the combo lists of other bill
        // types keep all their values.
        if (!"im_mdc_propreqapplybill".equals(billformid)
            && !"im_mdc_omreqapplybill".equals(billformid)
            && !"im_mdc_mftreqapplybill".equals(billformid)
            && !"im_mdc_mftomreqapplybill".equals(billformid)) {
            return;
        }

        List<FilterColumn> schemeFilterColumns = args.getFilterContainerInitEvent().getSchemeFilterColumns();
        for (FilterColumn column : schemeFilterColumns) {
            SchemeFilterColumn filterColumn = (SchemeFilterColumn)column;
            String fieldName = filterColumn.getFieldName();
            // 申请类型的C、D、E直接剔除
            if ("reqtype".equals(fieldName)) {
                List<ComboItem> comboItems = filterColumn.getComboItems();
                if (comboItems.size() > 0) {
                    // The iterator's remove is used so items can be dropped while walking the list
                    // without a ConcurrentModificationException.
                    Iterator<ComboItem> iterator = comboItems.iterator();
                    while (iterator.hasNext()) {
                        ComboItem item = iterator.next();
                        if ("C".equals(item.getValue()) || "D".equals(item.getValue()) || "E".equals(item.getValue())) {
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        String billformid = MdcListViewHelper.getEntityTypeId(this.getView());
        if (!"im_mdc_propreqapplybill".equals(billformid)
            && !"im_mdc_omreqapplybill".equals(billformid)
            && !"im_mdc_mftreqapplybill".equals(billformid)
            && !"im_mdc_mftomreqapplybill".equals(billformid)) {
            return;
        }

        // Other list fields fall through to the super call with their items unchanged.
        if ("reqtype".equals(args.getListFieldKey())) {
            List<ValueMapItem> comboItems = args.getComboItems();
            if (comboItems.size() != 0) {
                Iterator<ValueMapItem> iterator = comboItems.iterator();
                while (iterator.hasNext()) {
                    ValueMapItem item = iterator.next();
                    if ("C".equals(item.getValue()) || "D".equals(item.getValue()) || "E".equals(item.getValue())) {
                        iterator.remove();
                    }
                }
                // The pruned list is set back on the event before the super call, so the base
                // handler sees the reduced choices.
                args.setComboItems(comboItems);
            }
        }
        super.listColumnCompareTypesSet(args);
    }
}
