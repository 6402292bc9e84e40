/*
 * For audit and submit operations, checks every entry row of each bill and adds an error for any
 * row whose material does not have status "C" or is not enabled. Rows with no material are
 * skipped, and every other operation passes unchecked. The work runs inside a trace span that the
 * finally block closes.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * @Description 工单入库物料校验器
 */
public class ManuFactureorderInwarehsMaterialValidator extends AbstractValidator {
	@Override
	public void validate() {
		TraceSpan tracespan = Tracer.create(ManuFactureorderInwarehsMaterialValidator.class.getSimpleName(),
				"validate");
		try {
			// 获取操作编码
			String operate = this.getOperateKey();
			switch (operate) {
			case "audit":
			case "submit":
				for (ExtendedDataEntity dataEntity : this.dataEntities) {
					DynamicObject obj = dataEntity.getDataEntity();

					for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {

						DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);

						DynamicObject material = entryObj.getDynamicObject("material");

						if (material == null) {
							continue;
						}

						// Either condition alone fails the row, so an approved but disabled
						// material is rejected too.
						if (!"C".equals(material.getString("status")) || !material.getBoolean("enable")) {
							// The row number is j + 1, so the first entry is reported as row 1.
							String format = String.format(
									ResManager.loadKDString("第%1$s行分录的物料库存信息必须审核可用。",
											"ManuFactureorderInwarehsMaterialValidator_1", "scmc-mm-mdc", new Object[0]),
									j + 1);

							this.addErrorMessage(dataEntity, format);

						}

					}

				}
				break;
			default:
				break;
			}
		} finally {
			// The finally block closes the span even when the entry loop throws.
			if (tracespan != null) {
				tracespan.close();
			}
		}
	}

}
