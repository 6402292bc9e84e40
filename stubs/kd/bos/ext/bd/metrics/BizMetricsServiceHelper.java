// Stand-in for the host platform: business metrics reporting; reports are dropped (their values are timings, which the runner does not print). Written from this project's calls.
package kd.bos.ext.bd.metrics;

import java.util.Date;
import java.util.Map;

public final class BizMetricsServiceHelper {
    private BizMetricsServiceHelper() {}

    public static void bizMetrics(String name, Date time, Map<String, String> labels, Number value) {}
}
