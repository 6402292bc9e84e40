/*
 * Has no state or behaviour; the private constructor prevents instances, so only the class name is
 * used.
 */
package kd.scmc.im.opplugin.mdc.backflush;

/**
 * Export of difference-share details from the backflush log list. Its class name is the algo key
 * under which MftShareBackDiffDetail queries the log entries before the detail list is opened.
 */
public final class ExportBackDiffDetail {

	private ExportBackDiffDetail() {
	}
}
