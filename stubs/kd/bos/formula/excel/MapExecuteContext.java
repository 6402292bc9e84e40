// Stand-in for the host platform: the variables a formula may use, held in a map. Written from this project's calls.
package kd.bos.formula.excel;

import java.util.HashMap;
import java.util.Map;

public class MapExecuteContext {
    private final Map<String, Object> vars = new HashMap<>();

    public boolean contains(String name) {
        return vars.containsKey(name);
    }
}
