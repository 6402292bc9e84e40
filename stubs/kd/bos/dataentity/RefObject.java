// Stand-in for the host platform: a mutable holder for one value (an out-parameter). Written from this project's calls.
package kd.bos.dataentity;

public class RefObject<T> {
    public T argvalue;
}
