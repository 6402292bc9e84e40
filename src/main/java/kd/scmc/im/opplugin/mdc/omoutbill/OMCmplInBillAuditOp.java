/*
 * Adds the audit validator to the completion-in bill's operations and, after the audit transaction
 * ends, passes the audited bills to CkSnHelper.writeBackSnMainCkSta4OmCmp. onPreparePropertys
 * loads the entry fields and modeltype that OMCmplInBillAuditValidator reads, so they are present
 * when it runs.
 */
package kd.scmc.im.opplugin.mdc.omoutbill;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scmc.im.opplugin.mdc.CkSnHelper;

public class OMCmplInBillAuditOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("billentry");
		e.getFieldKeys().add("billentry.manuentryid");
		e.getFieldKeys().add("billentry.manubillid");
		e.getFieldKeys().add("billentry.qty");
		e.getFieldKeys().add("billentry.producttype");
        e.getFieldKeys().add("modeltype");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new OMCmplInBillAuditValidator());
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		String operationKey = e.getOperationKey();
		// Only the audit key triggers the write-back; other operations routed through this plug-in
		// skip it.
		if ("audit".equals(operationKey)) {
			CkSnHelper.writeBackSnMainCkSta4OmCmp(e.getDataEntities());
		}
	}

}
