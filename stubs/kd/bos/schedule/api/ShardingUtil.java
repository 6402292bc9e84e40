// Stand-in for the host platform: sharding info for broadcast tasks. Written from this project's calls.
package kd.bos.schedule.api;

public final class ShardingUtil {
    private ShardingUtil() {}

    public static class BroadcastVO {
        private final int index;
        private final int total;

        public BroadcastVO(int index, int total) {
            this.index = index;
            this.total = total;
        }

        public int getIndex() { return index; }
        public int getTotal() { return total; }
    }
}
