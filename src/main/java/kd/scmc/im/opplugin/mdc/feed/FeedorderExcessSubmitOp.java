/*
 * Asks the platform to load extra header and entry fields before the submit operation runs:
 * requirement type, virtual-bill flag, split/restructure flag, production domain, bill number, and
 * each entry's source and main-entry ids.
 */
package kd.scmc.im.opplugin.mdc.feed;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class FeedorderExcessSubmitOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
	}
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// These keys match the fields the excess-issue validator reads, so that they are present
		// on the loaded feed orders.
		e.getFieldKeys().add("reqtype");
		e.getFieldKeys().add("isvirtualbill");
		e.getFieldKeys().add("splitorrestruct");
		e.getFieldKeys().add("billentry.srcbillentity");
		e.getFieldKeys().add("billentry.srcbillentryid");
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("productiondomain");
		e.getFieldKeys().add("billentry.mainbillentryid");
	}

}
