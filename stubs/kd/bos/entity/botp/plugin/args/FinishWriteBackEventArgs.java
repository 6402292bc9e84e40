// Stand-in for the host platform: write-back event at the end of the write-back. Written from this project's calls.
package kd.bos.entity.botp.plugin.args;

public class FinishWriteBackEventArgs {
}
