/*
 * Pure rules behind the receiver's reset state. Version 3 state keeps explicit binding and
 * recovery flags; older state is read from its values, a floor of 0 or more meaning a binding and
 * a since above 0 a recovery. route builds the poll path of /v1/receipts/next from the scopes
 * that apply.
 */
package pa.qingdan.voicetest;

final class RelayRecoveryPolicy {
    static long nextSerial(long previous) {
        return previous < 0 || previous == Long.MAX_VALUE ? 1 : previous + 1;
    }

    static boolean sameSerial(long expected, long current) {
        return expected == current;
    }

    static boolean bindingPending(boolean pending, int version, boolean binding, long floor) {
        return pending && (version >= 3 ? binding : floor >= 0);
    }

    static boolean recoveryPending(boolean pending, int version, boolean recovery, long floor,
                                   long since) {
        return pending && (version >= 3 ? recovery : since > 0);
    }

    /**
     * The "binding-accepted+" prefix is the form requestBindingReset recognises when it merges a
     * binding into a pending recovery.
     */
    static String combinedReason(boolean binding, String reason) {
        return binding ? "binding-accepted+" + reason : reason;
    }

    static boolean needsRecovery(boolean receiving, boolean recoveryPending) {
        return receiving && !recoveryPending;
    }

    static String route(boolean realtime, boolean binding, boolean recovery, long floor,
                        long since) {
        StringBuilder query = new StringBuilder();
        if (realtime) query.append("&realtime=1");
        if (binding && floor >= 0) query.append("&floor=").append(floor);
        if (recovery && since > 0) query.append("&since=").append(since);
        return "/v1/receipts/next" + (query.length() == 0 ? "" : "?" + query.substring(1));
    }
}
