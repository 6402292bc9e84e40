// Stand-in for the host platform: the rows an entry grid shows. Written from this project's calls.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryData {
    private final DynamicObject[] dataEntitys;

    public EntryData(DynamicObject[] dataEntitys) { this.dataEntitys = dataEntitys; }

    public DynamicObject[] getDataEntitys() { return dataEntitys; }
}
