/*
 * Checks selected backflush rows against serial-numbered components so that such rows cannot
 * over-issue. It first collects each selected row's stock entry id and queries the serial-number
 * relation records for all of them in one batch, grouped by entry id. It then flags each selected
 * row whose current backflush quantity exceeds its unbackflushed quantity while its stock entry
 * has serial records. Flagged rows are joined into one localized message, and an empty string
 * means no row was flagged.
 */
package kd.scmc.im.business.mdc.backflush;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class StockSnCheckHelper {
    /**
     * selectRows are 0-based indexes into the bill's billentry collection; the result stays the
     * empty string whenever no selected row is flagged.
     */
    public static String overIssueContrl(DynamicObject bill, int[] selectRows) {
        String errorMsg = "";
        List<Long> stockEntryIds = new ArrayList(selectRows.length);
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
        int[] rows = selectRows;
        int rowCount = selectRows.length;

        for(int i = 0; i < rowCount; ++i) {
            int selectRow = rows[i];
            DynamicObject entry = entrys.get(selectRow);
            Long stockEntryId = entry.getLong("stockentryid");
            stockEntryIds.add(stockEntryId);
        }

        // component entries that already carry serial numbers
        QFilter snFilter = new QFilter("entryid", "in", stockEntryIds);
        DynamicObjectCollection existingSns = QueryServiceHelper.query("sbs_billsnrelation", "billid,entryid,entryentity.snnumber as snnumber", new QFilter[]{snFilter});
        Map<Long, List<DynamicObject>> snObjs = (Map)existingSns.stream().collect(Collectors.groupingBy((k) -> {
            return k.getLong("entryid");
        }));
        StringJoiner joiner = new StringJoiner(",");
        int[] checkRows = selectRows;
        int checkRowCount = selectRows.length;

        for(int i = 0; i < checkRowCount; ++i) {
            int selectRow = checkRows[i];
            DynamicObject entry = entrys.get(selectRow);
            Long stockEntryId = entry.getLong("stockentryid");
            BigDecimal unbfqty = entry.getBigDecimal("unbfqty");
            BigDecimal nowbfqty = entry.getBigDecimal("nowbfqty");
            // The comparison is strict, so backflushing exactly the unbackflushed quantity passes;
            // e.g. unbfqty 5 and nowbfqty 6 on an entry with serial records is flagged, while 5
            // and 5 is not.
            if (snObjs.containsKey(stockEntryId) && nowbfqty.compareTo(unbfqty) > 0) {
                // Rows are reported 1-based, so indexes 0 and 2 appear as 1,3 in the message.
                joiner.add(String.valueOf(selectRow + 1));
            }
        }

        if (joiner.length() > 0) {
            errorMsg = String.format(ResManager.loadKDString("倒冲明细第“%1$s”行，组件清单存在序列号，不允许超额倒冲领料。", "StockSnCheckHelper_0", "scmc-mm-mdc", new Object[0]), joiner);
        }

        return errorMsg;
    }
}
