// Stand-in for the host platform: write-back event when a write-back is rolled back. Written from this project's calls.
package kd.bos.entity.botp.plugin.args;

public class RollbackSaveEventArgs {
}
