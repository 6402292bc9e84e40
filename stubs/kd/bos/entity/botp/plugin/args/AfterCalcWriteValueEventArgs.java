// Stand-in for the host platform: write-back event after the write-back values are computed. Written from this project's calls.
package kd.bos.entity.botp.plugin.args;

public class AfterCalcWriteValueEventArgs {
}
