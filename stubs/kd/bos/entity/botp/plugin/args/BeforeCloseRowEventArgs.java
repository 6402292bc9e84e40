// Stand-in for the host platform: write-back event before source rows are closed. Written from this project's calls.
package kd.bos.entity.botp.plugin.args;

public class BeforeCloseRowEventArgs {
}
