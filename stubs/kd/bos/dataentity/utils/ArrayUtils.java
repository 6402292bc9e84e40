// Stand-in for the host platform: array helpers. Written from this project's calls.
package kd.bos.dataentity.utils;

import java.util.*;

public class ArrayUtils {
    public static boolean isEmpty(Object[] a) { return a == null || a.length == 0; }
    public static boolean isNotEmpty(Object[] a) { return !isEmpty(a); }
}
