/*
 * Turns an error code into display text, filling its placeholders.
 */
package kd.scmc.im.utils;

import kd.bos.exception.ErrorCode;

/**
 * 通用工具
 */
public class CommonUtils {

	/**
	 * The error code's message with the arguments filled into its placeholders.
	 */
	public static String getCodeErrorMessage(ErrorCode errorCode, Object... args) {
		String message = errorCode.getMessage();
		// A code with no message yields the code itself; with no arguments the message is returned
		// untouched, so a literal % in it is never treated as a format.
		if (message == null) {
			return errorCode.getCode();
		}
		return args == null || args.length == 0 ? message : String.format(message, args);
	}
}
