/*
 * Reacts when either shelf-life date changes on one or more rows. For each row with shelf-life
 * management it derives the other date, fills it in when empty, and collects the rows whose
 * existing other date disagrees. All disagreements then go to the user in one yes/no confirm,
 * whose callback reaches the owning plugin under MaterialLifeDate. Subclasses override
 * propertyChanged and pass the keys they don't handle to this class.
 */
package kd.scmc.im.formplugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Standard reaction of an inventory bill row to field changes. Handles the shelf-life dates: a
 * change of producedate (expirydate) on a row whose material (inventory info) has shelf-life
 * management fills the other date by the shelf life (shelflife, shelflifeunit day/month/year).
 * When the other date is already set and differs, the plugin is asked by the confirm
 * "MaterialLifeDate"; its custom value is a JSON list of {newProduceDate, newExpiryDate
 * (yyyy-MM-dd), index (row)}.
 */
public class ImBillPropChanged {

	protected static final String PRODUCEDATE = "producedate";

	protected static final String EXPIRYDATE = "expirydate";

	protected final IFormView view;

	/**
	 * This is the form plugin that receives the MaterialLifeDate confirm callback.
	 */
	protected final AbstractFormPlugin plugin;

	public ImBillPropChanged(IFormView view, AbstractFormPlugin plugin) {
		this.view = view;
		this.plugin = plugin;
	}

	protected IDataModel getModel() {
		return view.getModel();
	}

	/**
	 * Only producedate and expirydate are handled; every other key is ignored here.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		if (PRODUCEDATE.equals(key) || EXPIRYDATE.equals(key)) {
			changeLifeDate(key, e.getChangeSet());
		}
	}

	private void changeLifeDate(String key, ChangeData[] changeSet) {
		IDataModel model = getModel();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		List<Map<String, Object>> alerts = new ArrayList<>(changeSet.length);
		for (ChangeData cd : changeSet) {
			int row = cd.getRowIndex();
			Date newDate = (Date) cd.getNewValue();
			DynamicObject materialInv = (DynamicObject) model.getValue("material", row);
			// A row is skipped when the date was cleared, the row has no material, shelf-life
			// management is off, or the shelf life is zero or negative.
			if (newDate == null || materialInv == null || !materialInv.getBoolean("enableshelflifemgr")
					|| materialInv.getInt("shelflife") <= 0) {
				continue;
			}
			int shelfLife = materialInv.getInt("shelflife");
			String unit = materialInv.getString("shelflifeunit");
			boolean isProduce = PRODUCEDATE.equals(key);
			// Going back from an expiry date adds the negative shelf life; shelflife 6 in months
			// gives a produce date six months earlier.
			Date produce = isProduce ? newDate : addShelfLife(newDate, unit, -shelfLife);
			Date expiry = isProduce ? addShelfLife(newDate, unit, shelfLife) : newDate;
			String other = isProduce ? EXPIRYDATE : PRODUCEDATE;
			Date otherNew = isProduce ? expiry : produce;
			Date otherOld = (Date) model.getValue(other, row);
			if (otherOld == null) {
				// An empty other date is simply filled. The write is made inside
				// beginInit/endInit, so the field is refreshed explicitly with updateView.
				model.beginInit();
				model.setValue(other, otherNew, row);
				model.endInit();
				view.updateView(other, row);
			} else if (!sdf.format(otherOld).equals(sdf.format(otherNew))) {
				Map<String, Object> alert = new HashMap<>(4);
				alert.put("newProduceDate", sdf.format(produce));
				// Both dates are stored, recomputed from the new date, so the callback gets the
				// full pair for the row.
				alert.put("newExpiryDate", sdf.format(expiry));
				alert.put("index", row);
				alerts.add(alert);
			}
		}
		if (!alerts.isEmpty()) {
			StringBuilder rows = new StringBuilder();
			for (Map<String, Object> alert : alerts) {
				// Row indexes are zero-based but shown one-based: alerts for rows 0 and 2 read as
				// 1,3.
				rows.append(rows.length() == 0 ? "" : ",").append((Integer) alert.get("index") + 1);
			}
			String msg = String.format(ResManager.loadKDString("第%s行分录的生产日期与到期日不符合物料保质期，是否按保质期重新计算？选“否”将清空生产日期和到期日。",
					"ImBillPropChanged_0", "scmc-im-formplugin"), rows);
			// One confirm covers every mismatched row, and the alerts list travels with it as the
			// custom value in JSON.
			view.showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default,
					new ConfirmCallBackListener("MaterialLifeDate", plugin), null, SerializationUtils.toJsonString(alerts));
		}
	}

	/**
	 * Any unit other than year or month is taken as days. Calendar clamps month and year steps, so
	 * one month after the 31st lands on the last day of a shorter month.
	 */
	private static Date addShelfLife(Date date, String unit, int amount) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		if ("year".equals(unit)) {
			cal.add(Calendar.YEAR, amount);
		} else if ("month".equals(unit)) {
			cal.add(Calendar.MONTH, amount);
		} else {
			cal.add(Calendar.DAY_OF_MONTH, amount);
		}
		return cal.getTime();
	}
}
