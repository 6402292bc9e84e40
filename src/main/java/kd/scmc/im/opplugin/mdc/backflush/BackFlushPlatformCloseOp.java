/*
 * Closes or reopens selected rows of the first data entity inside the operation's transaction,
 * delegating the work to BackFlushCloseHelper. The row indexes come from the "selectedRow" option
 * variable as a comma-separated string. Operation key "bfclose" closes the rows and "bfunclose"
 * reopens them; any other key does nothing. A non-empty message from the helper marks the
 * operation as failed and shows the message.
 */
package kd.scmc.im.opplugin.mdc.backflush;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.util.StringUtils;
import kd.scmc.im.common.mdc.helper.BackFlushCloseHelper;

/**
 * 倒冲平台操作（关闭/反关闭）
 */
public class BackFlushPlatformCloseOp extends AbstractOperationServicePlugIn {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {

		super.beginOperationTransaction(e);

		String opKey = e.getOperationKey();
		// The value is read before checking that the variable exists, but the method returns
		// anyway when it is absent, so the "" default is never used.
		String selectedRowStr = this.getOption().getVariableValue("selectedRow", "");
		if (!this.getOption().containsVariable("selectedRow")) {
			return;
		}

		DynamicObject[] dataEntities = e.getDataEntities();
		switch (opKey) {
			case "bfclose":
				close(dataEntities, selectedRowStr, this.getOperationResult());
				break;
			case "bfunclose":
				open(dataEntities, selectedRowStr, this.getOperationResult());
				break;
		}
	}

	private void close(DynamicObject[] dataEntities, String selectedRowStr, OperationResult operationResult) {

		// Empty pieces are dropped, so "2,,5," becomes [2, 5]; a piece that is not a number throws
		// NumberFormatException. An empty array skips the helper.
		int[] selectedRowArray = Arrays.stream(selectedRowStr.split(",")).filter(s -> !StringUtils.isEmpty(s))
				.mapToInt(Integer::parseInt).toArray();

		if (selectedRowArray.length > 0) {
			// Only the first data entity is passed, so at least one entity must be present.
			String msg = BackFlushCloseHelper.close(selectedRowArray, dataEntities[0]);
			if (StringUtils.isNotEmpty(msg)) {
				operationResult.setSuccess(false);
				operationResult.setMessage(msg);
				operationResult.setShowMessage(true);
			}
		}
	}

	private void open(DynamicObject[] dataEntities, String selectedRowStr, OperationResult operationResult) {

		int[] selectedRowArray = Arrays.stream(selectedRowStr.split(",")).filter(s -> !StringUtils.isEmpty(s))
				.mapToInt(Integer::parseInt).toArray();

		if (selectedRowArray.length > 0) {
			String msg = BackFlushCloseHelper.open(selectedRowArray, dataEntities[0]);
			if (StringUtils.isNotEmpty(msg)) {
				operationResult.setSuccess(false);
				operationResult.setMessage(msg);
				operationResult.setShowMessage(true);
			}
		}
	}

}
