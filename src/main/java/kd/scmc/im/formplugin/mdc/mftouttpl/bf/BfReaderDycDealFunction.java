package kd.scmc.im.formplugin.mdc.mftouttpl.bf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Collector;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.scmc.im.common.mdc.utils.ManTechRemainQtyHelper;

/**
 * <p>倒冲领料表单数据读取字段值类型模板</p>
 */
public class BfReaderDycDealFunction extends ReduceGroupFunctionWithCollector {

    /** 版本 */
    private static final long serialVersionUID = 1L;
    /** 批量大小 */
    private static final int BATCH_SIZE = 1000;

    /** 行元数据 */
    private final RowMeta rowMeta;
    /** 上下文对象 */
    private final BfReaderContext ctx;

    /**
     * <p>根据数据字段类型模板构造BfReaderDycDealFunction</p>
     * @param ctx 上下文对象
     * @param rowMeta 字段类型模板
     */
    public BfReaderDycDealFunction(final BfReaderContext ctx, final RowMeta rowMeta) {
        this.ctx = ctx;
        this.rowMeta = rowMeta;
    }

    /**
     * 为每一行设置字段数值
     * @param iterator Iterator of {@link Row}
     * @param collector Collector
     */
    @Override
    public void reduce(final Iterator<Row> iterator, final Collector collector) {
        // 创建字段处理类
        BfReaderDycFieldHandle fieldHandle = new BfReaderDycFieldHandle(ctx);
        BfReaderDycFilterHandle filterHandle = new BfReaderDycFilterHandle(ctx);
        // Rows are buffered so the remaining-quantity lookup runs once per 1000 rows instead of
        // once per row. For example, 2,500 rows give batches of 1000, 1000 and 500.
        List<Object[]> batch = new ArrayList<>(BATCH_SIZE);
        while (iterator.hasNext()) {
            // A row is counted when it is buffered, not when it is handled. By the time a batch is
            // processed the count already covers the whole batch, so a first batch over 20 rows
            // writes no handle logs.
            ctx.addDycHandleCount();
            Row row = iterator.next();
            batch.add(createNewRow(row));
            if (batch.size() >= BATCH_SIZE) {
                processBatch(batch, fieldHandle, filterHandle, collector);
                batch.clear();
            }
        }
        if (!batch.isEmpty()) {
            processBatch(batch, fieldHandle, filterHandle, collector);
        }
    }

    /**
     * 处理当前批次
     * @param batch List of Object[]
     * @param fieldHandle BfReaderDycFieldHandle of {@link BfReaderDycFieldHandle}
     * @param filterHandle BfReaderDycFilterHandle of {@link BfReaderDycFilterHandle}
     * @param collector Collector of {@link Collector}
     */
    private void processBatch(List<Object[]> batch, BfReaderDycFieldHandle fieldHandle,
        BfReaderDycFilterHandle filterHandle, Collector collector) {
        // This runs over the whole batch before any row is handled, so field computation and
        // filtering see rows as the helper leaves them.
        dealDbOrCacheBatch(batch);
        for (Object[] newRow : batch) {
            // Fields are computed before the filter runs, so the filter sees the derived
            // quantities and flags.
            RowX rowX = new RowX(newRow);
            // 设置领用数等数值
            fieldHandle.handle(rowX, rowMeta);
            // 通过过滤器
            boolean needCollect = filterHandle.handle(rowX, rowMeta);
            if (needCollect) {
                collector.collect(newRow);
            }
        }
    }

    /**
     * 批量从DB或者缓存中获取相关数值
     * @param batch 当前批次的行数据
     */
    private void dealDbOrCacheBatch(List<Object[]> batch) {
        new ManTechRemainQtyHelper().convertOprQtySrc(batch, rowMeta);
    }

    /**
     * 返回RowMeta
     * @return RowMeta
     */
    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    /**
     * <p>
     * 数据还原将Row转换成Object[]类型，因后续使用OBJECT[]，不再需要Row
     * </p>
     * @param row 需要转换的Row
     * @return 转化后的Object[]
     */
    private Object[] createNewRow(Row row) {
        // Values are copied by name in rowMeta order. getResultRowMeta returns the same meta, so
        // collected rows keep the input layout.
        Object[] newValues = new Object[rowMeta.getFieldCount()];
        Field[] rowFields = rowMeta.getFields();
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            newValues[i] = row.get(rowFields[i].getName());
        }
        return newValues;
    }
}
