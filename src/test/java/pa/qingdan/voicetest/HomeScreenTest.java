/*
 * Robolectric tests of MainActivity that find views by their exact text. texts walks the window's
 * view tree depth first, collecting every TextView, including buttons and switches as subclasses.
 * find returns the first whose text matches, or fails. The tests cover starting alerts once
 * notification access is granted, refusing a bad preview amount, and the diagnostics report with
 * the access flow. They also cover redrawing the screen after a language change.
 */
package pa.qingdan.voicetest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HomeScreenTest extends AppTest {
    static List<TextView> texts(View view) {
        List<TextView> found = new ArrayList<>();
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return found;
    }

    /**
     * When several views show the same text, the first in tree order wins.
     */
    static TextView find(android.app.Activity activity, String text) {
        for (TextView view : texts(activity.getWindow().getDecorView()))
            if (view.getText().toString().equals(text)) return view;
        throw new AssertionError("no view " + text);
    }

    @Test
    public void alertsSwitchStartsTheMonitorOnceAccessIsGranted() throws Exception {
        // The daily summary appears only with a signed-in member: the diagnostics test, which
        // signs no one in, asserts it is absent.
        member("ana");
        // Access is granted before the screen is built, so the switch starts the service instead
        // of opening the system settings.
        shadowOf((NotificationManager) context.getSystemService(NotificationManager.class))
                .setNotificationListenerAccessGranted(PermissionHelp.component(context), true);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(home, "Cobros de hoy");
        Switch alerts = (Switch) find(home, "Escuchar mis cobros");
        alerts.performClick();
        assertTrue(Speech.prefs(context).getBoolean("enabled", false));
        Intent started = shadowOf(home).getNextStartedService();
        assertEquals(MonitorService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void voiceTabRefusesAnInvalidPreviewAmount() {
        // The tab extra 2 opens the voice tab directly.
        MainActivity voice = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("tab", 2)).setup().get();
        find(voice, "▸ Voz");
        EditText amount = null;
        // The amount field is found by its hint because its text is what the test types.
        for (TextView view : texts(voice.getWindow().getDecorView()))
            if ("Monto en dólares".contentEquals(view.getHint() == null ? "" : view.getHint())) amount = (EditText) view;
        // Uneven grouping makes the amount unparseable, so the preview shows a toast and writes no
        // voice status.
        amount.setText("12,5,0");
        find(voice, "Escuchar una muestra").performClick();
        assertEquals("Monto inválido", ShadowToast.getTextOfLatestToast());
        assertFalse(Speech.prefs(context).contains("voice_status"));
        // A new voice status shows within two seconds and keeps what was typed.
        Speech.prefs(context).edit().putString("voice_status", "Reproducido / 已播报").commit();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        find(voice, "Reproducido");
        assertEquals("12,5,0", RelayTest.field(voice, "Monto en dólares").getText().toString());
    }

    @Test
    public void diagnosticsShowTheReportAndAccessLeadsToTheListenerSettings() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        assertFalse(RelayTest.shows(home, "Cobros de hoy"));
        find(home, "Ver diagnóstico").performClick();
        String report = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(report.startsWith("Receipt compatibility"));
        assertTrue(report.contains("Notification access: false"));
        ((Switch) find(home, "Escuchar mis cobros")).performClick();
        assertEquals("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS",
                shadowOf(home).getNextStartedActivity().getAction());
        assertFalse(Speech.prefs(context).getBoolean("enabled", false));
        // Access granted in the system page shows once home is back in front.
        shadowOf((NotificationManager) context.getSystemService(NotificationManager.class))
                .setNotificationListenerAccessGranted(PermissionHelp.component(context), true);
        // Pausing and resuming makes the screen read access again. The listener still counts as
        // disconnected because the base setup reset ReceiptListener.connected.
        controller.pause().resume();
        find(home, "Acceso a notificaciones: Lector desconectado · Reconectando");
    }

    @Test
    public void languageChoiceRedrawsTheScreenInEnglish() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(home, "Idioma").performClick();
        // Dialog item 2 is the one that stores "en".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("en", Speech.prefs(context).getString("ui_language", ""));
        find(home, "Receipt announcements");
        find(home, "View daily receipts");
    }
}
