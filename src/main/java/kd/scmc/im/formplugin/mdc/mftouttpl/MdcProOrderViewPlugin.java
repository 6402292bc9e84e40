/*
 * Opens up to two bill lists as tabs inside the "tabbills" container, one for production orders
 * and one for return orders, and closes itself once every list it opened has been closed. After
 * data binding it reads the custom parameters "paramList" (form key to a collection of bill ids)
 * and "entityname", and opens one list for each non-empty id collection. Each child page id is
 * recorded under the list's form id and written once to the page cache under "pageids". When a
 * child list closes, its callback (action id = form id) removes that entry from the cached map,
 * and the host view closes when the map is empty.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public class MdcProOrderViewPlugin extends AbstractFormPlugin implements TabSelectListener {
    /**
     * Page ids of the lists opened during the current bind, keyed by the form id actually shown;
     * later lookups read the page cache, not this field.
     */
    private Map<String, String> childPageIds = new HashMap<>(8);

    /**
     * The map is cleared before the two lists are opened and persisted only after both, so the
     * cache holds exactly the lists opened by this bind.
     */
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        IFormView fv = this.getView();
        if (fv == null) {
            return;
        }
        FormShowParameter fsp = fv.getFormShowParameter();
        this.childPageIds.clear();
        Map<String, Object> findTargetBills = (Map)fsp.getCustomParam("paramList");
        String entityname = (String)fsp.getCustomParam("entityname");
        this.showDataByName(findTargetBills, "im_mdc_mftproorder", entityname);
        this.showDataByName(findTargetBills, "im_mdc_mftreturnorder", entityname);
        this.putPageIds(this.childPageIds);
    }
    /**
     * Registers this plugin for tab selection on "tabbills"; the handler below does nothing, so
     * selecting a tab has no extra effect.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = (Tab)this.getView().getControl("tabbills");
        tab.addTabSelectListener(this);
    }

    public void tabSelected(TabSelectEvent event) {
    }
    /**
     * Opens a list of entityid as a tab inside "tabbills", with filters and quick filters hidden
     * and rows limited to the given primary keys.
     */
    private void showBillList(String entityid, Set<Long> billIds) {
        ListShowParameter showParam = new ListShowParameter();
        showParam.setHasRight(true);
        showParam.setIsolationOrg(false);
        showParam.setBillFormId(entityid);
        showParam.getOpenStyle().setShowType(ShowType.NewTabPage);
        showParam.setShowFilter(false);
        showParam.setShowQuickFilter(false);
        showParam.setCustomParam("isshowtoolbarap", "yes");
        showParam.getOpenStyle().setTargetKey("tabbills");
        // Each id is added as a link-query key, so the list shows only these bills rather than the
        // full list.
        Iterator<Long> billIdIterator = billIds.iterator();
        while(billIdIterator.hasNext()) {
            Long billId = (Long)billIdIterator.next();
            showParam.addLinkQueryPkId(billId);
        }
        // The page id is recorded before showForm, and the close callback's action id is the same
        // entityid, so closedCallBack can find this entry again.
        this.childPageIds.put(entityid, showParam.getPageId());
        CloseCallBack closeCallBack = new CloseCallBack(this, entityid);
        showParam.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParam);
    }

    /**
     * The action id is the form id passed to CloseCallBack in showBillList; only lists with a
     * cached page id trigger removal.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String entityNumber = closedCallBackEvent.getActionId();
        String pageId = this.getPageId(entityNumber);
        if (pageId != null && pageId.length() > 0) {
            this.closePage(entityNumber);
        }
    }
    /**
     * Collects the ids stored under name, maps name to the form to show, and opens that list if
     * any ids exist.
     */
    private void showDataByName(Map<String, Object> findTargetBills, String name, String entityname) {
        Set<Long> prolinkids = new HashSet<>();
        Object object = findTargetBills.get(name);
        // After travelling through the custom parameters, the id set can arrive as a JSONArray; it
        // is re-serialized and parsed as Long values, and duplicates are dropped by the set.
        if (object instanceof JSONArray) {
            // 将对象转换为 JSON 字符串
            String jsonStr = JSONObject.toJSONString(object);
            List<Long> idlist = JSONObject.parseArray(jsonStr,Long.class);
            for (Long id :idlist) {
                prolinkids.add(id);
            }
        }else {
            // Otherwise the value is cast to a Set as is; a missing key gives null, which the
            // check below skips.
            prolinkids = (Set)findTargetBills.get(name);
        }
        // When entityname is a suffix of "im_mdc_propbackdifshare", for example equal to it, the
        // production key shows "im_mdc_propproorder" and the return key shows
        // "im_mdc_propmftreturnorder"; the remapped name also becomes the page-id key.
        if("im_mdc_propbackdifshare".endsWith(entityname)&&"im_mdc_mftproorder".endsWith(name)) {
            name = "im_mdc_propproorder";
        }else if("im_mdc_propbackdifshare".endsWith(entityname)&&"im_mdc_mftreturnorder".endsWith(name)) {
            name = "im_mdc_propmftreturnorder";
        }
        // Null or empty collections open no tab and add no page-id entry.
        if (prolinkids != null && !prolinkids.isEmpty()) {
            this.showBillList(name, prolinkids);
        }

    }

    private String getPageId(String entityNumber) {
        Map<String, String> pageIds = this.getPageIds();
        return (String)pageIds.get(entityNumber);
    }

    /**
     * Example: with two lists open, closing one leaves one entry, which is written back; closing
     * the second leaves the map empty and closes the host view.
     */
    private void closePage(String entityNumber) {
        Map<String, String> pageIds = this.getPageIds();
        if (pageIds.containsKey(entityNumber)) {
            pageIds.remove(entityNumber);
        }

        if (pageIds.isEmpty()) {
            this.getView().close();
        } else {
            this.putPageIds(pageIds);
        }

    }

    /**
     * Stores the map as a JSON string so it survives between requests in the page cache.
     */
    private void putPageIds(Map<String, String> childPageIds) {
        this.getPageCache().put("pageids", SerializationUtils.toJsonString(childPageIds));
    }

    private Map<String, String> getPageIds() {
        String cacheValue = this.getPageCache().get("pageids");
        // A blank cache value yields a new empty map, so callers can always read and modify the
        // result.
        return StringUtils.isBlank(cacheValue) ? new HashMap() : (Map)SerializationUtils.fromJsonString(cacheValue, Map.class);
    }
}
