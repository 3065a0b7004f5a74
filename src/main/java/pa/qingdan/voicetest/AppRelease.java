/*
 * One published release as the relay's /v1/app-update describes it. server checks and normalises
 * the update server's address with the same rule as Relay.address. The download address is the
 * server that answered plus the release's path, which must begin with a single "/" so that it can
 * never name another host.
 */
package pa.qingdan.voicetest;

final class AppRelease {
    final String version;
    final long versionCode;
    final String downloadPath;

    AppRelease(String version, long versionCode, String downloadPath) {
        this.version = version;
        this.versionCode = versionCode;
        this.downloadPath = downloadPath;
    }

    static String server(String value) {
        try {
            return Relay.address(value);
        } catch (Exception refused) {
            throw new IllegalArgumentException(refused.getMessage(), refused);
        }
    }

    boolean newerThan(long installed) {
        return versionCode > installed;
    }

    String downloadUrl(String server) {
        if (downloadPath == null || !downloadPath.startsWith("/") || downloadPath.startsWith("//"))
            throw new IllegalArgumentException("Invalid download path");
        return server + downloadPath;
    }
}
