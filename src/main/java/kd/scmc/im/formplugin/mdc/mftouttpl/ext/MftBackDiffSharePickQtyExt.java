/*
 * Supplies the standard picked base quantity for back-flush difference sharing: it logs the
 * incoming value and returns it as is, so the row passed in does not affect the result.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl.ext;

import java.math.BigDecimal;

import kd.bos.algo.Row;
import kd.sdk.scmc.im.mdc.extpoint.IMftBackDiffSharePickQtyExt;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MftBackDiffSharePickQtyExt implements IMftBackDiffSharePickQtyExt {
    
    private static final Log logger = LogFactory.getLog(MftBackDiffSharePickQtyExt.class);

    /**
     * 倒冲差异分摊 已领基本数量标准计算
     * 
     * @param standardPickBaseNum 标准已领数量
     */
    @Override
    public BigDecimal calculatePickBaseNum(Row row, BigDecimal standardPickBaseNum) {
        logger.info("倒冲差异分摊-已领基本数量标准计算，standardPickBaseNum="+standardPickBaseNum);
        return standardPickBaseNum;
    }

}
