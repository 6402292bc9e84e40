/*
 * Registers one plugin as the before-F7 listener of several fields, so its single handler receives
 * events for all of them. A plugin that does not implement BeforeF7SelectListener fails the cast
 * before any key is looked at, even when the key array is empty.
 */
package kd.scmc.im.utils;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 表单辅助
 */
public class FormUtils {

	/**
	 * Registers the plugin as the before-F7 listener of each basedata field in keys. Keys without
	 * such a control on the form are skipped. The plugin must implement BeforeF7SelectListener.
	 */
	public static void addF7Listener(AbstractFormPlugin plugin, String[] keys) {
		BeforeF7SelectListener listener = (BeforeF7SelectListener) plugin;
		for (String key : keys) {
			// Unknown keys give a null control and controls that are not basedata fields fail
			// instanceof; both are passed over.
			Object control = plugin.getView().getControl(key);
			if (control instanceof BasedataEdit) {
				((BasedataEdit) control).addBeforeF7SelectListener(listener);
			}
		}
	}
}
