// Stand-in for the host platform: write-back event after the over-limit check. Written from this project's calls.
package kd.bos.entity.botp.plugin.args;

public class AfterExcessCheckEventArgs {
}
