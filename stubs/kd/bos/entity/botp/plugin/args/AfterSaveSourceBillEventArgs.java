// Stand-in for the host platform: write-back event after the source bills are saved. Written from this project's calls.
package kd.bos.entity.botp.plugin.args;

public class AfterSaveSourceBillEventArgs {
}
