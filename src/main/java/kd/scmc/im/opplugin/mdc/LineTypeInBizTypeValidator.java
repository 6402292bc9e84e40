/*
 * Checks that the line type on every bill entry belongs to the bill's business type. For each data
 * entity it reports an error when the business type is missing. Otherwise it builds the list of
 * line type ids from the business type's line type entries. It then checks each bill entry row and
 * reports a missing line type, or one outside that list. Messages use 1-based row numbers and the
 * current operation's name.
 */
package kd.scmc.im.opplugin.mdc;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.common.mdc.enums.OperateEnum;

public  class LineTypeInBizTypeValidator extends AbstractValidator {
	private static Log logger = LogFactory.getLog(LineTypeInBizTypeValidator.class);
    @Override
    public void validate() {
        // All checks run inside a trace span named after this validator, which is closed when
        // validation ends.
        try (TraceSpan span = Tracer.create("LineTypeInBizTypeValidator", "validate")) {
        String operate = getOperateKey();
        //循环关联数据包校验
        for (int i = 0; i < this.dataEntities.length; i++) {
            //获取数据包
            DynamicObject obj = this.dataEntities[i].getDataEntity();
            //获取业务类型
            DynamicObject bizType = obj.getDynamicObject("biztype");
            // Without a business type there is no allowed list, so the bill is reported once and
            // its entries are skipped.
            if (bizType==null){
                this.addErrorMessage(dataEntities[i],
                		String.format(ResManager.loadKDString("业务类型为空请检查数据的正确性。", "LineTypeInBizTypeValidator_2", "scmc-mm-mdc", new Object[0])));
                continue;
            }
            OrmLocaleValue bizName = (OrmLocaleValue) bizType.get("name");
            String value = bizName.getLocaleValue();
            //获取业务类型中的行类型并把行类型Id做成集合
            DynamicObjectCollection lineTypeEntry = bizType.getDynamicObjectCollection("linetypeentry");
            // Ids of the line types the business type allows; membership is tested with contains,
            // so a duplicate id does no harm.
            List<Long> collect = (List<Long>) lineTypeEntry.stream().map(entry -> entry.getDynamicObject("linetypeid").getLong("id"))
                    .collect(Collectors.toList());
            //循环分录，行类型判断
            for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                //获取分录行
                DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                //获取行类型
                DynamicObject lineType = entryObj.getDynamicObject("linetype");
                // A row with no line type is reported with its 1-based number (the first entry is
                // row 1) and is not checked further.
                if (lineType==null) {
                    this.addErrorMessage(dataEntities[i],
                    		String.format(ResManager.loadKDString("第%s行分录行类型为空，请检查数据的正确性。", "LineTypeInBizTypeValidator_0", "scmc-mm-mdc", new Object[0]), j + 1));
                    continue;
                }
                OrmLocaleValue lineName = (OrmLocaleValue) lineType.get("name");
                String  localeValue= lineName.getLocaleValue();
                long lineTypeId = lineType.getLong("id");
                // The message is filled with the row number, the line type name, the business type
                // name and the operation name looked up from the operation key.
                if (!collect.contains(lineTypeId)) {
                    this.addErrorMessage(dataEntities[i],
                    		String.format(ResManager.loadKDString("第%1$s行分录行类型“%2$s”不存在于“%3$s”业务类型中，不允许“%4$s”。", "LineTypeInBizTypeValidator_3", "scmc-mm-mdc", new Object[0]), j + 1, localeValue, value, OperateEnum.getValue(operate)));
                }
            }
        }
        }
    }
}
