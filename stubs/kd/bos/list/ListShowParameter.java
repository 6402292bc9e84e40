// Stand-in for the host platform: what a list form is opened with (bill form id, filters, selection mode, linked pks). Written from this project's calls.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * In this stub the org isolation, filter-panel and quick-filter flags are only stored and nothing
 * reads them, while the platform's list form applies them when it opens; describeMore prints only
 * the bill form, multi-select, filters, linked pks and selected rows.
 */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean multiSelect;
    private boolean isolationOrg = true;
    private boolean showFilter = true;
    private boolean showQuickFilter = true;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
    private ListSelectedRowCollection selectedRows;

    public ListShowParameter() { setFormId("bos_list"); }

    public String getBillFormId() { return billFormId; }
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }
    public void setMultiSelect(boolean multiSelect) { this.multiSelect = multiSelect; }
    public void setIsolationOrg(boolean isolationOrg) { this.isolationOrg = isolationOrg; }
    public void setShowFilter(boolean showFilter) { this.showFilter = showFilter; }
    public void setShowQuickFilter(boolean showQuickFilter) { this.showQuickFilter = showQuickFilter; }
    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }
    public void setListFilterParameter(ListFilterParameter p) { listFilterParameter = p == null ? new ListFilterParameter() : p; }
    public LinkQueryPkIdCollection getLinkQueryPkIdCollection() { return linkQueryPkIdCollection; }
    public void setLinkQueryPkIdCollection(LinkQueryPkIdCollection c) { linkQueryPkIdCollection = c == null ? new LinkQueryPkIdCollection() : c; }
    public void addLinkQueryPkId(Object pk) {
        linkQueryPkIdCollection.addLinkQueryPkId(pk);
    }
    public void setSelectedRows(Object[] pks) {
        selectedRows = new ListSelectedRowCollection();
        for (Object pk : pks) selectedRows.add(new kd.bos.entity.datamodel.ListSelectedRow(pk));
    }

    @Override protected void describeMore(StringBuilder sb) {
        if (billFormId != null) sb.append(" bill=").append(billFormId);
        if (multiSelect) sb.append(" multi");
        if (!listFilterParameter.all().isEmpty()) {
            sb.append(" filters=[");
            int i = 0;
            for (QFilter f : listFilterParameter.all()) sb.append(i++ == 0 ? "" : "; ").append(f);
            sb.append(']');
        }
        if (!linkQueryPkIdCollection.isEmpty()) sb.append(" linkPks=").append(linkQueryPkIdCollection);
        if (selectedRows != null && !selectedRows.isEmpty()) sb.append(" selected=").append(selectedRows);
    }
}
