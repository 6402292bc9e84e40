/*
 * Builds one message from the text, its format arguments and the error code, logs it when asked,
 * then shows it on the plugin's view in the chosen way.
 */
package kd.scmc.im.business.helper;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Shows a business error on the plugin's form in the requested way.
 */
public final class ErrorCodeHelper {

	private static final Log logger = LogFactory.getLog(ErrorCodeHelper.class);

	private ErrorCodeHelper() {
	}

	/**
	 * @param message   text to show; formatted with args when args are given
	 * @param logFlag   "y" also writes the text to the log
	 * @param showType  "tip", "error", "success" or "message"; anything else shows a tip
	 * @param errorCode shown in front of the text when given
	 * @param args      format arguments of the text
	 * @param level     error level, written to the log with the text
	 * @param title     unused when null
	 * @param detail    unused when null
	 * @param callBack  unused when null
	 * @param plugin    the form plugin whose view shows the text
	 */
	public static void showErrorCode(String message, String logFlag, String showType, String errorCode,
			Object[] args, int level, String title, Object detail, Object callBack, AbstractFormPlugin plugin) {
		String text = message == null ? "" : message;
		if (args != null && args.length > 0) {
			// Formatting runs before the code is added, so a % in the error code is never read as
			// a format sign: "Qty %s" with 5 and code E01 gives "[E01]Qty 5".
			text = String.format(text, args);
		}
		if (errorCode != null && !errorCode.isEmpty()) {
			text = "[" + errorCode + "]" + text;
		}
		if ("y".equalsIgnoreCase(logFlag)) {
			// Logging comes before the plugin check, so the text is logged even when there is no
			// view to show it on.
			logger.error(String.format("level=%s;title=%s;%s", level, title, text));
		}
		if (plugin == null) {
			return;
		}
		IFormView view = plugin.getView();
		if ("error".equals(showType)) {
			view.showErrorNotification(text);
		} else if ("success".equals(showType)) {
			view.showSuccessNotification(text);
		} else if ("message".equals(showType)) {
			view.showMessage(text);
		} else {
			view.showTipNotification(text);
		}
	}
}
