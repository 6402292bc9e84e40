// Stand-in for the host platform: write-back event before one tracked bill's links are followed. Written from this project's calls.
package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeforeTrackEventArgs {
    private final DynamicObject dataEntity;

    public BeforeTrackEventArgs(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
