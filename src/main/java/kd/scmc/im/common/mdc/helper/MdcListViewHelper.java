/*
 * Gives the entity behind a form or list view, so code that receives either kind of view can tell
 * which bill it deals with.
 */
package kd.scmc.im.common.mdc.helper;

import kd.bos.form.IFormView;
import kd.bos.list.IListView;

/**
 * 列表视图辅助
 */
public class MdcListViewHelper {

	/**
	 * The bill form id behind a list view; for any other view, the entity of its model.
	 */
	public static String getEntityTypeId(IFormView view) {
		if (view instanceof IListView) {
			return ((IListView) view).getBillFormId();
		}
		return view.getModel().getDataEntityType().getName();
	}
}
