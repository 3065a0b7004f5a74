/*
 * For a signed-in member, the history screen totals only today's receipts: 123456 + 500 cents
 * shows as $1,239.56 over two rows. Each row shows the payer or "Sin nombre", then the provider.
 * The back arrow moves to an earlier day, and that day is empty because the third receipt is three
 * days old.
 */
package pa.qingdan.voicetest;

import static pa.qingdan.voicetest.HomeScreenTest.find;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HistoryActivityTest extends AppTest {
    @Test
    public void showsTheDaysTotalRowsAndStepsBetweenDays() throws Exception {
        member("ana");
        long now = System.currentTimeMillis();
        ReceiptBook book = ReceiptBook.get(context);
        String scope = ReceiptBook.scope(context);
        book.record(scope, "a", now, "yappy", "Ana", 123456, "");
        book.record(scope, "b", now, "bac", "", 500, "luis");
        book.record(scope, "c", now - 86_400_000L * 3, "bac", "", 700, "");
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        find(history, "$1,239.56");
        find(history, "Cobros: 2");
        find(history, "Ana · yappy");
        find(history, "Sin nombre · bac");
        find(history, "‹").performClick();
        find(history, "No hay cobros para este día");
    }
}
