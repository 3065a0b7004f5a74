/*
 * Keeps the relay session token in the relay_token preference, which Relay.logged, expired and
 * logout read and clear directly. A write is committed synchronously, and a failed commit throws
 * Relay.LocalStateError so a login never goes on with a token that was not stored.
 */
package pa.qingdan.voicetest;

import android.content.Context;

final class TokenVault {
    static String read(Context context) {
        return Speech.prefs(context).getString("relay_token", "");
    }

    static void write(Context context, String token) throws Relay.LocalStateError {
        if (!Speech.prefs(context).edit().putString("relay_token", token).commit())
            throw new Relay.LocalStateError("No se guardó la sesión / 无法保存登录会话");
    }
}
