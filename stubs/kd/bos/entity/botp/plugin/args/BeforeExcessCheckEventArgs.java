// Stand-in for the host platform: write-back event before the over-limit check. Written from this project's calls.
package kd.bos.entity.botp.plugin.args;

public class BeforeExcessCheckEventArgs {
}
