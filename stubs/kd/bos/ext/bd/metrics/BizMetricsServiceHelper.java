// Stand-in for the host platform: business metrics reporting; kept in memory, not printed (values are timings). Written from this project's calls.
package kd.bos.ext.bd.metrics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public final class BizMetricsServiceHelper {
    private static final List<Object[]> REPORTED = new ArrayList<>();

    private BizMetricsServiceHelper() {}

    public static synchronized void bizMetrics(String name, Date time, Map<String, String> labels, Number value) {
        REPORTED.add(new Object[] { name, time, labels, value });
    }
}
