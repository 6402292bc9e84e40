// Stand-in for the host platform: a mutable holder for one value (an out-parameter). Written from this project's calls.
package kd.bos.dataentity;

public class RefObject<T> {
    public T argvalue;
    public RefObject() {}
    public RefObject(T value) { argvalue = value; }
    public T getValue() { return argvalue; }
    public void setValue(T value) { argvalue = value; }
}
