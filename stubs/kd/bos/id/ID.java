// Stand-in for the host platform: id generator (a counter shared with the store). Written from this project's calls.
package kd.bos.id;

public class ID {
    public static long genLongId() { return kd.bos.host.Store.nextId(); }
    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) ids[i] = genLongId();
        return ids;
    }
}
