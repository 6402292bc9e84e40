// Stand-in for the host platform: the parameters handed to a distributed-transaction branch. Written from this project's calls.
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;
}
