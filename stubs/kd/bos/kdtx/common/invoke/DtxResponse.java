// Stand-in for the host platform: what a distributed-transaction branch may hand back. Written from this project's calls.
package kd.bos.kdtx.common.invoke;

public class DtxResponse {
    private Object data;

    public void setData(Object data) { this.data = data; }

    @Override
    public String toString() { return String.valueOf(data); }
}
