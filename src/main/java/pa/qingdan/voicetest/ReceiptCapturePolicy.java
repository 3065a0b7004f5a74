/*
 * Captures in local mode or allowed sender mode; speaks only locally without sender.
 */
package pa.qingdan.voicetest;

final class ReceiptCapturePolicy {
    static boolean capture(boolean local, boolean sender, boolean senderAllowed) {
        return local || sender && senderAllowed;
    }

    static boolean speakLocal(boolean local, boolean sender) {
        return local && !sender;
    }
}
