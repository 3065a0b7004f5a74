/*
 * Builds the app's screens in code and picks each text for the interface language. t chooses
 * between a Spanish and a Chinese text by the ui_language preference (es by default, zh, or en
 * through English.text), and clean does the same for a bilingual "es / zh" message, line by line.
 * The view helpers add one styled widget to a parent column and return it. A fold is a header that
 * opens and closes the body below it; its state is kept in the preference ui_fold_<key>.
 */
package pa.qingdan.voicetest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

final class Ui {
    static final int INK = 0xFF1F2933;
    static final int MUTED = 0xFF616E7C;
    private static final int ACCENT = 0xFF0B6E4F;
    private static final int SURFACE = 0xFFF2F4F6;

    static String t(Context context, String es, String zh) {
        String language = Speech.prefs(context).getString("ui_language", "es");
        if ("zh".equals(language)) return zh;
        return "en".equals(language) ? English.text(es) : es;
    }

    /**
     * Each line is split at its first " / " into the Spanish and the Chinese part; a line without
     * one is shown as it is, or translated from Spanish in English.
     */
    static String clean(Context context, String value) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder();
        for (String line : value.split("\n", -1)) {
            if (out.length() > 0) out.append('\n');
            int split = line.indexOf(" / ");
            out.append(split < 0 ? t(context, line, line)
                    : t(context, line.substring(0, split), line.substring(split + 3)));
        }
        return out.toString();
    }

    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static LinearLayout column(Context context) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    /**
     * Shows root as the activity's content, padded by the system bars like FaqActivity's page.
     */
    static void screen(Activity activity, LinearLayout root) {
        root.setBackgroundColor(0xFFFFFFFF);
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        activity.setContentView(root);
        root.requestApplyInsets();
    }

    /**
     * A scrolling column that fills the space root leaves, so a navigation bar added after it
     * stays at the bottom.
     */
    static LinearLayout scroll(Context context, LinearLayout root) {
        ScrollView scroll = new ScrollView(context);
        LinearLayout content = column(context);
        int pad = dp(context, 16);
        content.setPadding(pad, pad, pad, pad);
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        return content;
    }

    static LinearLayout card(Context context, LinearLayout parent) {
        LinearLayout card = column(context);
        GradientDrawable background = new GradientDrawable();
        background.setColor(SURFACE);
        background.setCornerRadius(dp(context, 12));
        card.setBackground(background);
        int pad = dp(context, 14);
        card.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.setMargins(0, dp(context, 6), 0, dp(context, 6));
        parent.addView(card, params);
        return card;
    }

    static TextView title(Context context, LinearLayout parent, String value, int size) {
        TextView title = text(context, parent, value, size, INK);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        return title;
    }

    static TextView text(Context context, LinearLayout parent, String value, int size, int color) {
        TextView text = new TextView(context);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(color);
        text.setPadding(0, dp(context, 3), 0, dp(context, 3));
        parent.addView(text, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return text;
    }

    /**
     * A primary button is filled with the accent colour, grey while disabled, with white text.
     */
    static Button button(Context context, LinearLayout parent, String label, boolean primary,
                         Runnable action) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        if (primary) {
            button.setBackgroundTintList(new ColorStateList(
                    new int[][]{{-android.R.attr.state_enabled}, {}},
                    new int[]{0xFF9AA5B1, ACCENT}));
            button.setTextColor(0xFFFFFFFF);
        }
        button.setOnClickListener(v -> action.run());
        parent.addView(button, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return button;
    }

    static EditText field(Context context, LinearLayout parent, String hint, String value) {
        EditText field = new EditText(context);
        field.setSingleLine(true);
        field.setHint(hint);
        field.setText(value);
        parent.addView(field, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return field;
    }

    /**
     * A password field with a button below it that shows or hides the text.
     */
    static EditText password(Context context, LinearLayout parent) {
        EditText field = field(context, parent, t(context, "Contraseña", "密码"), "");
        int hidden = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        int shown = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        field.setInputType(hidden);
        Button toggle = new Button(context);
        toggle.setAllCaps(false);
        toggle.setText(t(context, "Mostrar contraseña", "显示密码"));
        toggle.setOnClickListener(v -> {
            boolean show = field.getInputType() == hidden;
            field.setInputType(show ? shown : hidden);
            field.setSelection(field.length());
            toggle.setText(show ? t(context, "Ocultar contraseña", "隐藏密码")
                    : t(context, "Mostrar contraseña", "显示密码"));
        });
        parent.addView(toggle, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        return field;
    }

    /**
     * Adds a header with the title and subtitle over a body that a tap on the header opens and
     * closes; returns the body. The header's title view travels as the body's tag, so
     * setFoldExpanded can turn its arrow.
     */
    static LinearLayout fold(Context context, LinearLayout parent, String title, String subtitle,
                             String key, boolean expanded) {
        LinearLayout box = card(context, parent);
        LinearLayout header = column(context);
        box.addView(header);
        TextView heading = title(context, header, title, 18);
        text(context, header, subtitle, 13, MUTED);
        LinearLayout body = column(context);
        box.addView(body);
        body.setTag(heading);
        heading.setContentDescription(title);
        show(body, Speech.prefs(context).getBoolean("ui_fold_" + key, expanded));
        header.setOnClickListener(v -> setFoldExpanded(context, body, key,
                body.getVisibility() != View.VISIBLE, true));
        return body;
    }

    static void setFoldExpanded(Context context, LinearLayout body, String key, boolean expanded,
                                boolean animate) {
        Speech.prefs(context).edit().putBoolean("ui_fold_" + key, expanded).apply();
        show(body, expanded);
        if (animate && expanded) body.requestFocus();
    }

    private static void show(LinearLayout body, boolean expanded) {
        body.setVisibility(expanded ? View.VISIBLE : View.GONE);
        TextView heading = (TextView) body.getTag();
        heading.setText((expanded ? "▾ " : "▸ ") + heading.getContentDescription());
    }

    static void message(Context context, String es, String zh) {
        Toast.makeText(context, t(context, es, zh), Toast.LENGTH_LONG).show();
    }

    /**
     * The bottom bar: 0 home, 1 phones (RelayActivity), 2 voice (MainActivity's tab 2). The
     * selected item is bold in the ink colour and does nothing when pressed again.
     */
    static void navigation(Activity activity, LinearLayout root, int selected) {
        LinearLayout bar = new LinearLayout(activity);
        bar.setBackgroundColor(SURFACE);
        root.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        String[][] labels = {{"Inicio", "首页"}, {"Teléfonos", "手机"}, {"Voz", "语音"}};
        for (int i = 0; i < labels.length; i++) {
            Button item = new Button(activity);
            item.setAllCaps(false);
            item.setText(t(activity, labels[i][0], labels[i][1]));
            item.setSelected(i == selected);
            item.setTextColor(i == selected ? INK : MUTED);
            item.setTypeface(i == selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            bar.addView(item, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            final int tab = i;
            item.setOnClickListener(v -> {
                if (tab == selected) return;
                Intent intent = tab == 1 ? new Intent(activity, RelayActivity.class)
                        : new Intent(activity, MainActivity.class).putExtra("tab", tab)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
            });
        }
    }

    static void chooseLanguage(Activity activity, Runnable done) {
        String[] codes = {"es", "zh", "en"};
        new AlertDialog.Builder(activity)
                .setTitle(t(activity, "Idioma", "界面语言"))
                .setItems(new String[]{"Español", "中文", "English"}, (dialog, which) -> {
                    Speech.prefs(activity).edit().putString("ui_language", codes[which]).commit();
                    done.run();
                })
                .setNegativeButton(t(activity, "Cancelar", "取消"), null)
                .show();
    }
}
