// Stand-in for the host platform: convert event before source rows are read; plug-ins add filters on the source. Written from this project's calls.
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeBuildRowConditionEventArgs {
    private final List<QFilter> custQFilters = new ArrayList<>();

    public List<QFilter> getCustQFilters() {
        return custQFilters;
    }
}
