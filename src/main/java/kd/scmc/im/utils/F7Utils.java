/*
 * Narrows an F7 selection list. The event's show parameter must be a ListShowParameter, or the
 * cast throws ClassCastException; the filter is appended to the list's existing QFilters and
 * applies together with them.
 */
package kd.scmc.im.utils;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * F7 选择辅助
 */
public class F7Utils {

	/**
	 * Adds the filter to the list the F7 opens, next to the filters it already has.
	 */
	public static void addF7Filter(BeforeF7SelectEvent e, QFilter filter) {
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		showParameter.getListFilterParameter().getQFilters().add(filter);
	}
}
