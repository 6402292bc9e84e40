// Stand-in for the host platform: the fields an operation plug-in asks to have loaded (the stand-in always holds whole bills). Written from this project's calls.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() { return fieldKeys; }
}
