// Stand-in for the host platform: write-back event asking which fields of the tracked bill to load. Written from this project's calls.
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
