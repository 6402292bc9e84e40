// Stand-in for the host platform: extension point IM_BACKDIFFSHARE_PICKQTY_EXT for the picked base quantity. Written from this project's calls.
package kd.sdk.scmc.im.mdc.extpoint;

import java.math.BigDecimal;

import kd.bos.algo.Row;

public interface IMftBackDiffSharePickQtyExt {
    BigDecimal calculatePickBaseNum(Row row, BigDecimal standardPickBaseNum);
}
