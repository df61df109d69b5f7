/*
 * Robolectric tests cover the app's list screens and its numbers database: copying the bundled
 * database into place, RecordingListActivity's list of numbers with contact names, the call-log
 * picker and the card list of recordings. The tables behind the fake contacts and call-log
 * providers come from TestHost.providers, and TestHost.database gives the app's copy of its
 * database. The tests write rows directly with SQLiteDatabase and read them back through a list
 * adapter or a raw query. Lists that load in the background are awaited with TestHost.waitFor
 * before their rows are read, and a provider that blocks on a latch shows that a number added
 * during that load is still stored.
 */
package quavero.automaticcallrecorder;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quavero.automaticcallrecorder.TestHost.choose;
import static quavero.automaticcallrecorder.TestHost.insert;
import static quavero.automaticcallrecorder.TestHost.prefs;
import static quavero.automaticcallrecorder.TestHost.string;
import static quavero.automaticcallrecorder.TestHost.tap;

/** The recording-list database, the numbers list, the call log picker and the recordings list. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * One string per adapter item, in adapter order, so the assertions check the order shown as
     * well as the content.
     */
    private static List<String> rows(ListView listView) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) rows.add((String) listView.getAdapter().getItem(i));
        return rows;
    }

    /**
     * The adapter is set only after the background load ends, so the helper waits until it is not
     * null.
     */
    private static ListView loaded(Activity activity) throws Exception {
        ListView listView = (ListView) activity.findViewById(R.id.listView1);
        TestHost.waitFor(() -> listView.getAdapter() != null);
        return listView;
    }

    /**
     * The numbers are read from the file itself, not the screen, and sorted so the comparison does
     * not depend on insert order; plus signs sort before digits, so "+100" comes first.
     */
    private static List<String> stored(File database) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("select numbers from r_numbers", null);
        List<String> numbers = new ArrayList<>();
        while (cursor.moveToNext()) numbers.add(cursor.getString(0));
        cursor.close();
        db.close();
        Collections.sort(numbers);
        return numbers;
    }

    /**
     * Opens the add menu, picks the third item (typing a number), fills the dialog's only EditText
     * and confirms.
     */
    private static void typeNumber(RecordingListActivity activity, String number) {
        shadowOf(activity).clickMenuItem(R.id.add_item1);
        choose(2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) TestHost.find(dialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText(number);
        TestHost.confirm();
    }

    @Test
    public void databaseIsCopiedFromTheAssetOnlyWhenMissing() throws Exception {
        // A copy that fails (the link leads to no folder) closes the wait and leaves no file, so the next start copies again.
        Path link = new File(app.getFilesDir(), "mydata").toPath();
        // The link points into a folder that does not exist, so writing the copy through it fails.
        Files.createSymbolicLink(link, folder.getRoot().toPath().resolve("gone/mydata"));
        TestHost.database();
        // The failed start has removed the link.
        assertFalse(Files.isSymbolicLink(link));
        // This start finds no file and copies again, giving an empty table.
        File database = TestHost.database();
        assertTrue(stored(database).isEmpty());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        insert(db, "r_numbers", "numbers", "555");
        db.close();
        // The file now exists, so no copy is made and the inserted 555 survives.
        TestHost.database();
        assertEquals(Collections.singletonList("555"), stored(database));
    }

    @Test
    public void numbersListShowsNamesSortedAndAddsAndDeletesNumbers() throws Exception {
        SQLiteDatabase contacts = TestHost.providers();
        insert(contacts, "phone_lookup", "display_name", "Zed", "number", "222");
        insert(contacts, "phone_lookup", "display_name", "ann", "number", "333");
        insert(contacts, "phone_lookup", "display_name", "Bea", "number", "+100");
        insert(contacts, "data", "_id", 1, "data1", "(555) 123-4567");
        File database = TestHost.database();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        for (String number : new String[]{"999", "222", "333", "111", "+100"}) insert(db, "r_numbers", "numbers", number);
        db.close();

        RecordingListActivity activity = Robolectric.buildActivity(RecordingListActivity.class).setup().get();
        ListView listView = loaded(activity);
        // Numbers with no contact name come first in number order; named rows follow as name,
        // newline, number, sorted by name without regard to case, so ann comes before Bea.
        assertEquals(Arrays.asList("111", "999", "ann\n333", "Bea\n+100", "Zed\n222"), rows(listView));

        // An empty entry saves nothing and shows no toast, which is why exactly two toasts are
        // counted.
        typeNumber(activity, "");
        typeNumber(activity, "444");
        assertEquals(string(R.string.saved), ShadowToast.getTextOfLatestToast());
        typeNumber(activity, "444");
        assertEquals(string(R.string.this_number_is_already_found_in_recording_list_addition_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());

        shadowOf(activity).clickMenuItem(R.id.add_item1);
        choose(0);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.getType());
        // The picked contact row holds "(555) 123-4567", which is stored as 5551234567, only its
        // digits.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));

        shadowOf(activity).clickMenuItem(R.id.add_item1);
        choose(1);
        Intent callLog = shadowOf(activity).getNextStartedActivity();
        assertEquals(Show_call_log.class.getName(), callLog.getComponent().getClassName());
        // The call-log result keeps its plus sign.
        shadowOf(activity).receiveResult(callLog, Activity.RESULT_OK, new Intent().putExtra("number", "+4930"));

        // New entries are appended in the order they were added rather than re-sorted into the
        // list.
        assertEquals(Arrays.asList("111", "999", "ann\n333", "Bea\n+100", "Zed\n222", "444", "5551234567", "+4930"), rows(listView));
        assertEquals(Arrays.asList("+100", "+4930", "111", "222", "333", "444", "5551234567", "999"), stored(database));

        // Position 2 is the ann row; the click asks for confirmation, then removes the row from
        // both the list and the table.
        listView.performItemClick(null, 2, 2);
        TestHost.confirm();
        assertFalse(rows(listView).contains("ann\n333"));
        assertFalse(stored(database).contains("333"));
    }

    /** Holds the numbers list's loader in its first contacts lookup until the test lets it go. */
    public static class SlowContacts extends TestHost.Provider {
        /**
         * The latch is static because Robolectric creates the provider instance, so the test
         * cannot reach it otherwise.
         */
        static CountDownLatch go;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            try {
                // The wait times out after 10 seconds so a missing countDown cannot hang the test;
                // the query then goes ahead anyway.
                go.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return super.query(uri, projection, selection, args, order);
        }
    }

    @Test
    public void numberTypedWhileTheListLoadsIsStored() throws Exception {
        // providers sets up the backing tables before SlowContacts takes over the contacts
        // authority.
        TestHost.providers();
        SlowContacts.go = new CountDownLatch(1);
        Robolectric.setupContentProvider(SlowContacts.class, ContactsContract.AUTHORITY);
        File database = TestHost.database();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        insert(db, "r_numbers", "numbers", "111");
        db.close();

        RecordingListActivity activity = Robolectric.buildActivity(RecordingListActivity.class).setup().get();
        // The number is typed while the loader is still blocked in its first lookup.
        typeNumber(activity, "222");
        SlowContacts.go.countDown();
        assertEquals(string(R.string.saved), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("111", "222"), stored(database));
        // Waiting for the list lets the loader finish before the test ends.
        loaded(activity);
    }

    @Test
    public void callLogListsNewestFirstAndReturnsTheTappedNumber() throws Exception {
        SQLiteDatabase calls = TestHost.providers();
        // Newest first means 888, then 999, then 777; a missing or empty name shows only the
        // number.
        insert(calls, "calls", "number", "777", "date", 1000000L);
        insert(calls, "calls", "name", "Bob", "number", "888", "date", 3000000L);
        insert(calls, "calls", "name", "", "number", "999", "date", 2000000L);

        // The loop runs twice, tapping first the named row and then the unnamed one, and checks
        // that the result extra holds the number of the row tapped.
        for (String number : new String[]{"888", "999"}) {
            Show_call_log activity = Robolectric.buildActivity(Show_call_log.class).setup().get();
            ListView listView = loaded(activity);
            List<String> rows = rows(listView);
            assertEquals(3, rows.size());
            assertTrue(rows.get(0).startsWith("Bob\n888\n"));
            assertTrue(rows.get(1).startsWith("999\n"));
            assertTrue(rows.get(2).startsWith("777\n"));
            listView.performItemClick(null, rows.get(0).contains(number) ? 0 : 1, 0);
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertEquals(number, shadowOf(activity).getResultIntent().getStringExtra("number"));
        }
    }

    @Test
    public void recordingsListShowsCardsNewestFirstAndActsOnCheckedRows() throws Exception {
        TestHost.insert(TestHost.providers(), "phone_lookup", "display_name", "Ann", "number", "555");
        prefs().edit().putString(string(R.string.saving_directory_path_pref_key), folder.getRoot().getPath()).commit();
        // The older file gets 2048 bytes, shown as 2.0Kb (2048 / 1024); the out_ and in_ prefixes
        // choose the icons, and the newer time stamp puts that file's card first.
        File older = folder.newFile("out_555_1500000000000.amr"), newer = folder.newFile("in_777_1600000000000.3gp");
        try (FileOutputStream out = new FileOutputStream(older)) {
            out.write(new byte[2048]);
        }
        // These names do not fit the prefix, number and time pattern, so they are left out and
        // only two cards remain.
        for (String other : new String[]{"notes.txt", "x.amr", "in_123.amr"}) folder.newFile(other);

        // Making the activity visible lets the RecyclerView lay out its child views.
        RecordedCallsListActivity activity = Robolectric.buildActivity(RecordedCallsListActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper();
        RecyclerView recyclerView = (RecyclerView) activity.findViewById(R.id.recycle_view);
        assertEquals(2, recyclerView.getAdapter().getItemCount());
        View first = recyclerView.getChildAt(0), second = recyclerView.getChildAt(1);
        String details = ((TextView) second.findViewById(R.id.details_textview)).getText().toString();
        assertTrue(details, details.matches("Ann\n555\nDate: \\d\\d-Jul\\w*-2017 .*\nSize: 2.0Kb"));
        // 777 is not a contact, so its name shows as Unknown.
        assertTrue(((TextView) first.findViewById(R.id.details_textview)).getText().toString().startsWith("Unknown\n777\n"));
        assertEquals(R.mipmap.in_call, icon(first));
        assertEquals(R.mipmap.out_call, icon(second));

        first.findViewById(R.id.card_layout).performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(newer), view.getData());
        // When checkActivities is on, starting an activity that nothing resolves fails, so the
        // second click shows the toast instead.
        shadowOf(app).checkActivities(true);
        first.findViewById(R.id.card_layout).performClick();
        assertEquals(string(R.string.no_app_can_open_this_file), ShadowToast.getTextOfLatestToast());
        shadowOf(app).checkActivities(false);

        View bar = activity.findViewById(R.id.layout);
        assertEquals(View.GONE, bar.getVisibility());
        // Checking a row shows the action bar.
        first.findViewById(R.id.checkBox).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        tap(activity, R.string.share);
        // Sharing goes through a chooser, so the send intent is read from its EXTRA_INTENT.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(Collections.singletonList(Uri.fromFile(newer)), share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // Pending updates are applied before the first row is looked up again.
        ShadowLooper.idleMainLooper();
        recyclerView.getChildAt(0).findViewById(R.id.checkBox).performClick();
        tap(activity, R.string.delete);
        TestHost.confirm();
        assertFalse(newer.exists());
        assertTrue(older.exists());
        assertEquals(1, recyclerView.getAdapter().getItemCount());
        // Deleting the only checked file leaves the older one, shrinks the list to one card and
        // hides the bar again.
        assertEquals(View.GONE, bar.getVisibility());
    }

    /**
     * Gives the resource id the card's icon was loaded from, to be compared with the mipmap ids.
     */
    private static int icon(View card) {
        Drawable drawable = ((ImageView) card.findViewById(R.id.imageView2)).getDrawable();
        return shadowOf(drawable).getCreatedFromResId();
    }
}
