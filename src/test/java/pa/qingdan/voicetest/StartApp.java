/*
 * The start: launches the app's MainActivity under Robolectric as Android would, after pointing
 * the relay_url setting at the relay stand-in, and prints the screen, each visible text, field and
 * button of the view tree in order. It is run by its own command (README, "Start"), not by the
 * test command, and sets nothing else of the app's state.
 */
package pa.qingdan.voicetest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("receipts", Context.MODE_PRIVATE)
                .edit().putString("relay_url", System.getProperty("relay_url", "https://localhost:8443"))
                .commit();
        Activity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (long until = System.currentTimeMillis() + 3000; System.currentTimeMillis() < until; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        StringBuilder screen = new StringBuilder("\n==== " + app.getClass().getSimpleName() + " ====\n");
        print(app.getWindow().getDecorView(), screen);
        System.out.println(screen);
    }

    static void print(View view, StringBuilder screen) {
        if (!view.isShown()) return;
        if (view instanceof EditText) {
            screen.append("[field: ").append(((EditText) view).getHint()).append("] ")
                    .append(((EditText) view).getText()).append('\n');
        } else if (view instanceof CompoundButton) {
            screen.append(((CompoundButton) view).isChecked() ? "[on] " : "[off] ")
                    .append(((CompoundButton) view).getText()).append('\n');
        } else if (view instanceof Button) {
            screen.append("[").append(((Button) view).getText()).append("]\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            screen.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), screen);
    }
}
