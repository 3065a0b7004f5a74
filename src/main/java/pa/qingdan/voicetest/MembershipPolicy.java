/*
 * Pure rules for membership access and for estimating the current time from a stored server
 * timestamp.
 */
package pa.qingdan.voicetest;

final class MembershipPolicy {
    static boolean allows(boolean logged, boolean flagged, String type, long expires, long now) {
        return logged && flagged && ("permanent".equals(type) || expires > now);
    }

    static long now(long current, long elapsed, long server, long serverElapsed, long serverWall) {
        return now(current, elapsed, server, serverElapsed, serverWall, elapsed >= serverElapsed);
    }

    static long now(long current, long elapsed, long server, long serverElapsed, long serverWall,
                    boolean sameBoot) {
        // With no stored server time, the device clock is used as is.
        if (server <= 0) return current;
        // Example: server 1 000 000 recorded at elapsed 200, now elapsed 5 200, gives 1 005 000.
        // Otherwise the wall-clock gap since the recording is added, never a negative one.
        if (sameBoot && elapsed >= serverElapsed) return server + elapsed - serverElapsed;
        return server + Math.max(0, current - serverWall);
    }
}
