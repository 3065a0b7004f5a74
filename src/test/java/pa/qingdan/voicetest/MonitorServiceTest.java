/*
 * A member with alerts on starts MonitorService without notification listener access. The service
 * still posts its foreground notification, then turns the enabled preference off and stops itself.
 */
package pa.qingdan.voicetest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MonitorServiceTest extends AppTest {
    @Test
    public void turnsAlertsOffAndStopsWhenAccessIsMissing() throws Exception {
        member("ana");
        Speech.prefs(context).edit().putBoolean("enabled", true).commit();
        MonitorService service = Robolectric.buildService(MonitorService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);
        assertFalse(Speech.prefs(context).getBoolean("enabled", true));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
