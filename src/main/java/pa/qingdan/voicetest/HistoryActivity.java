/*
 * Shows the receipts recorded for one day: a total, a count and a page of entries, with buttons to
 * step between days or pick one. render rebuilds the whole screen from ReceiptBook after every
 * change. While the activity is resumed, a timer checks every two seconds whether the day's count
 * or the membership state has changed, and rebuilds the screen if so. The shown day survives
 * recreation through the saved state.
 */
package pa.qingdan.voicetest;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Calendar;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class HistoryActivity extends Activity {

    /**
     * Start of the shown day in milliseconds, as returned by ReceiptBook.day or built by the date
     * picker.
     */
    long date;
    /**
     * Number of rows requested from ReceiptBook; it grows by 100 with each "Ver más" and resets to
     * 100 whenever the day changes.
     */
    int limit = 100;
    String scope;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Count at the last render; it is -1 until the first full render and is not updated while
     * membership blocks the list.
     */
    long count = -1;
    final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            // A new receipt changes totals[0] and triggers a redraw; while membership is not
            // allowed, the screen re-renders on every tick.
            if (ReceiptBook.get(HistoryActivity.this).totals(scope, date)[0] != count || !Membership.allowed(HistoryActivity.this)) {
                render();
            }
            handler.postDelayed(this, 2000);
        }
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Restores the saved day after recreation and otherwise starts on today.
        date = state == null ? ReceiptBook.day(System.currentTimeMillis()) : state.getLong("day");
        scope = ReceiptBook.scope(this);
        render();
    }

    void render() {
        LinearLayout root = Ui.column(this);
        Ui.screen(this, root);
        LinearLayout content = Ui.scroll(this, root);
        Ui.button(this, content, t("Volver", "返回"), false, this::finish);
        Ui.title(this, content, t("Registro de cobros", "收款记录"), 26);
        Ui.text(this, content, t("Hora de Panamá · UTC−5", "巴拿马时间 · UTC−5"), 13, Ui.MUTED);
        // Without membership, only the membership card is shown, and the method returns before
        // count is set.
        if (!Membership.allowed(this)) {
            Membership.card(this, content);
            return;
        }
        LinearLayout row = new LinearLayout(this);
        content.addView(row);
        // Index 0 steps back a day and 1 opens the date picker; 2 steps forward and is disabled
        // once the shown day is today or later.
        for (int i = 0; i < 3; i++) {
            Button b = new Button(this);
            b.setAllCaps(false);
            b.setText(i == 0 ? "‹" : i == 2 ? "›" : ReceiptBook.format(date, "yyyy-MM-dd"));
            row.addView(b, new LinearLayout.LayoutParams(0, WRAP_CONTENT, i == 1 ? 3 : 1));
            b.setEnabled(i != 2 || date < ReceiptBook.day(System.currentTimeMillis()));
            final int step = i;
            b.setOnClickListener(v -> {
                long base = date;
                if (step == 1) {
                    Calendar cal = ReceiptBook.calendar(base);
                    new DatePickerDialog(this, (picker, y, m, d) -> {
                        // Starts from a calendar for now and overwrites its fields, which gives
                        // midnight of the picked date; DatePickerDialog supplies month m
                        // zero-based, which is what Calendar.set expects.
                        Calendar next = ReceiptBook.calendar(System.currentTimeMillis());
                        next.set(y, m, d, 0, 0, 0);
                        next.set(Calendar.MILLISECOND, 0);
                        date = next.getTimeInMillis();
                        limit = 100;
                        render();
                    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
                } else {
                    // Moves by exactly 86400000 ms, that is 24 hours, so day D becomes D -
                    // 86400000 going back.
                    date = base + (step == 0 ? -86400000L : 86400000L);
                    limit = 100;
                    render();
                }
            });
        }
        long[] totals = ReceiptBook.get(this).totals(scope, date);
        count = totals[0];
        LinearLayout summary = Ui.card(this, content);
        Ui.text(this, summary, t("Total recibido", "收款总金额"), 14, Ui.MUTED);
        Ui.title(this, summary, ReceiptBook.money(totals[1]), 32);
        Ui.text(this, summary, t("Cobros: ", "收款笔数：") + totals[0], 16, Ui.INK);
        Ui.text(this, content, t("Se suman las notificaciones recibidas por 波音. No es un estado de cuenta bancario. Las muestras de voz no se cuentan.",
                "统计波音实际收到的收款通知，不等同银行账单；试听不计入。"), 13, Ui.MUTED);
        if (totals[0] == 0) {
            Ui.text(this, content, t("No hay cobros para este día", "这一天暂无收款记录"), 16, Ui.MUTED);
        }
        // Each row is read by position: [0] is epoch milliseconds, [3] the amount, [2] a name or
        // empty, [1] text shown after the name, and [4] an optional suffix after the time.
        for (String[] item : ReceiptBook.get(this).rows(scope, date, limit)) {
            LinearLayout card = Ui.card(this, content);
            Ui.title(this, card, ReceiptBook.money(Long.parseLong(item[3])), 23);
            Ui.text(this, card, (item[2].isEmpty() ? t("Sin nombre", "未提供姓名") : item[2]) + " · " + item[1], 16, Ui.INK);
            Ui.text(this, card, ReceiptBook.format(Long.parseLong(item[0]), "HH:mm:ss") + (item[4].isEmpty() ? "" : " · " + item[4]), 13, Ui.MUTED);
        }
        // Shown only when the day has more receipts than are listed; for example, with 250
        // receipts and limit 100 it appears twice before the list is complete.
        if (totals[0] > limit) {
            Ui.button(this, content, t("Ver más", "查看更多"), false, () -> {
                limit += 100;
                render();
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polling runs only between onResume and onPause, so no refresh runs while the screen is
        // hidden.
        handler.post(refresh);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(refresh);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        state.putLong("day", date);
        super.onSaveInstanceState(state);
    }

    String t(String es, String zh) {
        return Ui.t(this, es, zh);
    }
}
