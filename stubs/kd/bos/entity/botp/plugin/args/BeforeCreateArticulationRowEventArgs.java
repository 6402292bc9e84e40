// Stand-in for the host platform: write-back event before link rows are built. Written from this project's calls.
package kd.bos.entity.botp.plugin.args;

public class BeforeCreateArticulationRowEventArgs {
}
