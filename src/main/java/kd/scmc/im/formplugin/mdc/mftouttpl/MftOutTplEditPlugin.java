/*
 * Bill form plugin that keeps each entry row's wbs and project consistent and limits the WBS
 * picker to the WBS ids that a bd service returns for the row's project. registerListener attaches
 * this plugin to the wbs control. beforeF7Select then sends wbs lookups to wbsBeforeF7Select,
 * which builds an id filter. propertyChanged copies the project from a chosen WBS and clears a WBS
 * that no longer matches its row's project. Requirement-type changes and submits are handed to
 * RequireTypeUtil.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scmc.im.common.mdc.helper.RequireTypeUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 生产领料制单表单插件
 */
public class MftOutTplEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Records the failure when the WBS service call throws.
     */
    private static Log logger = LogFactory.getLog(MftOutTplEditPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // WBS选择前过滤
        BasedataEdit entryWbs = (BasedataEdit) this.getView().getControl("wbs");
        // A form without a wbs control gets no listener, so its lookups are not filtered.
        if (entryWbs != null) {
            entryWbs.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The property name selects the handling; only wbs lookups are changed.
        String fieldKey = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        if(StringUtils.equals("wbs",fieldKey)){
            wbsBeforeF7Select(e);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        String propertyName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Each changed row is handled separately; rowIndex addresses the entry row whose value
        // changed.
        for(ChangeData cd:changeSet){
            int rowIndex = cd.getRowIndex();
            Object newValue = cd.getNewValue();
            Object oldValue = cd.getOldValue();
            switch(propertyName){
                case "wbs":
                    // A value whose string form is "0" is treated like null, and the project is
                    // left unchanged.
                    if(newValue != null && !"0".equals(newValue.toString())) {
                        DynamicObject paWbs = (DynamicObject) newValue;
                        DynamicObject project = paWbs.getDynamicObject("project");
                        // The row's project is taken from the WBS's own project; a WBS without one
                        // clears the project.
                        this.getModel().setValue("project", project==null?null:project.getPkValue(), rowIndex);
                    }
                    break;
                case "project":
                    if(this.getModel().getValue("wbs",rowIndex)!=null){
                        DynamicObject entryWbs = (DynamicObject) this.getModel().getValue("wbs", rowIndex);
                        // Example: the project changes to P002 while the row's WBS belongs to
                        // P001, so the WBS is cleared; clearing the project also clears it.
                        if (newValue == null || !StringUtils.equals(((DynamicObject) newValue).getString("number"), entryWbs.getString("project.number"))) {
                            this.getModel().setValue("wbs", null, rowIndex);
                        }
                    }
                    break;
                case "requiretype":
                    RequireTypeUtil.propChangeSetTraceValue(rowIndex, newValue, this.getView());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Requirement types are refreshed only after a submit.
        if("submit".equals(e.getOperateKey()))
            RequireTypeUtil.updateRequireType(this.getModel(), this.getView());
    }

    private void wbsBeforeF7Select(BeforeF7SelectEvent e){
        IDataModel model = this.getModel();
        // The filter is built for the current billentry row, the one whose WBS is being picked.
        int index = model.getEntryCurrentRowIndex("billentry");
        DynamicObject entryRow = model.getEntryRowEntity("billentry",index);
        DynamicObject bdProject = entryRow.getDynamicObject("project");
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // With no project on the row, no id filter is set and only single selection applies.
        if (bdProject != null) {
            String projectNumber = bdProject.getString("number");
            ArrayList<Long>idList = new ArrayList<Long>();
            try{
                // Calls queryBdWbs of BdWbsService in the bd app with the project number and four
                // null arguments; the result map is read for success, data and errorMsg.
                Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                        "bd","bd","BdWbsService",
                        "queryBdWbs",new Object[]{projectNumber,null,null,null,null});
                Boolean isSuccess = (Boolean) resultMap.get("success");
                if(isSuccess){
                    ArrayList<Map<String, Object>> dataList = (ArrayList<Map<String, Object>>) resultMap.get("data");
                    for(Map<String,Object> stringObjectMap : dataList){
                        // Entries without wbsId are skipped; the others are parsed from their
                        // string form to Long.
                        if(stringObjectMap.get("wbsId")!=null){
                            idList.add(Long.valueOf(stringObjectMap.get("wbsId").toString()));
                        }
                    }
                }else{
                    this.getView().showErrorNotification(resultMap.get("errorMsg").toString());
                }
            }catch(Exception exception){
                logger.error(ResManager.loadKDString("wbs服务调用失败。","MftOutTplEditPlugin_0", "scmc-mm-mdc", new Object[0]));
            }
            // The id filter is applied even after an unsuccessful response or an exception.
            QFilter qFilter = new QFilter("id", "in", idList);
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
        showParameter.setMultiSelect(false);
    }
}
