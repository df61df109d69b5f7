package quavero.automaticcallrecorder;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

/** What the tests need of the host: settings, taps, dialogs, and the contacts and call log providers. */
final class TestHost {

    private TestHost() {
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Taps the view of the activity that shows the given text, as a person would. */
    static void tap(Activity activity, int text_id) {
        String text = string(text_id);
        View view = find(activity.getWindow().getDecorView(), v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
        if (view == null) throw new AssertionError("no view shows " + text);
        view.performClick();
    }

    static View find(View view, Predicate<View> wanted) {
        if (wanted.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps item i of the list in the dialog on top. */
    static void choose(int i) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getListView()
                : ((android.support.v7.app.AlertDialog) dialog).getListView();
        list.performItemClick(null, i, i);
    }

    /** Presses the positive button of the support dialog on top. */
    static void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until work handed to it from other threads has made the condition true. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        if (!condition.call()) throw new AssertionError("timed out");
    }

    /** Opens the settings screen, which copies the mydata asset when it is missing, and waits for the copy. */
    static File database() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "mydata");
    }

    /** Registers the contacts and call log providers, as Android provides them, over one database. */
    static SQLiteDatabase providers() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE phone_lookup (display_name TEXT, number TEXT, photo_uri TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, data1 TEXT)");
        db.execSQL("CREATE TABLE calls (name TEXT, number TEXT, numbertype INTEGER, date INTEGER)");
        Provider.db = db;
        Robolectric.setupContentProvider(Provider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(Provider.class, CallLog.AUTHORITY);
        return db;
    }

    static void insert(SQLiteDatabase db, String table, Object... columns_and_values) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columns_and_values.length; i += 2) {
            values.put((String) columns_and_values[i], String.valueOf(columns_and_values[i + 1]));
        }
        db.insert(table, null, values);
    }

    /**
     * content://com.android.contacts/phone_lookup/NUMBER matches that number, .../data/ID one row of
     * data, content://call_log/calls the call log; selection and order go to the database as given.
     */
    public static class Provider extends ContentProvider {
        static SQLiteDatabase db;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            List<String> path = uri.getPathSegments();
            String table = path.get(0);
            if (path.size() > 1) {
                String key = table.equals("data") ? "_id" : "number";
                selection = key + " = ?" + (selection == null ? "" : " AND (" + selection + ")");
                List<String> all_args = new ArrayList<>(Collections.singletonList(path.get(1)));
                if (args != null) all_args.addAll(Arrays.asList(args));
                args = all_args.toArray(new String[0]);
            }
            return db.query(table, projection, selection, args, null, null, order);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
