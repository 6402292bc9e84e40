// Stand-in for the host platform: id generation by table. Written from this project's calls.
package kd.bos.servicehelper;

import kd.bos.id.ID;

public class DBServiceHelper {
    public static long[] genLongIds(String table, int count) { return ID.genLongIds(count); }
}
