/*
 * Opens the difference share detail list for the current row of a list. It reacts to the
 * "exportsharedetail" operation by reading the entry key of the current selected row. It then
 * collects the diffsharef7 ids that im_mdc_backdiffshare_log entries with that key point to. The
 * im_mdc_diffsharedetail list is opened in a new main tab, filtered to the first id found. A tip
 * is shown when no row is selected or no share id exists.
 */
package kd.scmc.im.opplugin.mdc.backflush;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MftShareBackDiffDetail extends AbstractListPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// Listens for item clicks on the "tbmain" toolbar.
		this.addItemClickListeners("tbmain");
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate source = (FormOperate) args.getSource();
		String operationKey = source.getOperateKey();
		if ("exportsharedetail".equals(operationKey)) {
			// The detail list is opened here, before the operation runs, and the operation is not
			// cancelled.
			doExportData();
		}
	}

	private void doExportData() {

		BillList billList = (BillList) this.getView().getControl("billlistap");

		ListSelectedRowCollection selects = billList.getSelectedRows();
		if (null == selects || selects.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("未选中行.", "MftShareBackDiffDetail_0", "scmc-mm-mdc", new Object[0]));
			return;
		}

		// Only the current row is used even if several are selected; a null row or null entry key
		// ends the method without any message.
		ListSelectedRow lsr = billList.getCurrentSelectedRowInfo();
		if (lsr != null && lsr.getEntryPrimaryKeyValue() != null) {
			// The cast requires the entry key to be a Long; any other type throws
			// ClassCastException.
			Long primaryKeyValue = (Long) lsr.getEntryPrimaryKeyValue();

			QFilter idFilter = new QFilter("entryentity.id", "=", primaryKeyValue);

			// 差异分摊单ID
			List<Long> diffsharef7ID = new ArrayList<>(8);
			// Results are ordered by "id", which decides which share id ends up first in the list.
			try (DataSet ds = QueryServiceHelper.queryDataSet(ExportBackDiffDetail.class.getName(),
					"im_mdc_backdiffshare_log", "entryentity.diffsharef7", idFilter.toArray(), "id");) {
				while (ds.hasNext()) {
					Row row = ds.next();
					diffsharef7ID.add(row.getLong("entryentity.diffsharef7"));
				}
			}

			if (diffsharef7ID.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("不存在差异分摊数据。", "MftShareBackDiffDetail_1",
						"scmc-mm-mdc", new Object[0]));
				return;
			}

			// Only the first id is used: if the log yields [101, 205], the detail list shows only
			// rows whose shdiffshareid is 101.
			QFilter idFilterDetail = new QFilter("billentry2.shdiffshareid", "=", diffsharef7ID.get(0));
			ArrayList<QFilter> qfilterList = new ArrayList<>();
			qfilterList.add(idFilterDetail);
			ListShowParameter showParam = new ListShowParameter();
			showParam.setHasRight(true);
			// Permission checks stay on, while org isolation is turned off for the opened list.
			showParam.setIsolationOrg(false);
			// 差异分摊明细
			showParam.setBillFormId("im_mdc_diffsharedetail");
			showParam.getListFilterParameter().setQFilters(qfilterList);

			showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);

			showParam.setShowFilter(false);
			showParam.setShowQuickFilter(false);

			// These custom params go to the opened form, which reads them there.
			showParam.setCustomParam("isshowtoolbarap", "yes");
			showParam.setCustomParam("showdata", "1");
			this.getView().showForm(showParam);
		}
	}

}
