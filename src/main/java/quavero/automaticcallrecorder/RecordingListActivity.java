/*
 * Manages the set of phone numbers kept in table r_numbers of the database file "mydata" in the
 * app's files directory. onCreate starts a worker thread that reads every number, looks up a
 * contact name for each, sorts the labels, and posts an ArrayAdapter to the list on the UI thread.
 * Tapping a row asks for confirmation and deletes that number. The menu adds numbers from the
 * contact picker, from the Show_call_log activity, or by typing. onActivityResult receives the
 * picks. Every insert goes through add_number_to_database, which refuses duplicates. A new row is
 * appended to the adapter only after a successful insert and only once the adapter exists.
 */
package quavero.automaticcallrecorder;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class RecordingListActivity extends AppCompatActivity {
    /**
     * Created on the UI thread in onCreate, so runnables posted from the loader thread run on the
     * UI thread.
     */
    Handler handler;
    ListView listView;
    /**
     * Stays null until the loader thread has read the database, and stays null for good if the
     * file does not exist. Every later use checks for that or happens only after the list has an
     * adapter.
     */
    volatile ArrayAdapter<String> adapter;
    /**
     * The same path is rebuilt inside add_number_to_database. Both point at the same file.
     */
    File databaseFile;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording_list);

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        handler = new Handler();
        listView = findViewById(R.id.listView1);
        progressBar = findViewById(R.id.progressBar1);

        File appFile = getFilesDir();
        databaseFile = new File(appFile, "mydata");

        // Row labels are either the bare number or the contact name, a newline, and the number, as
        // built by the loader below.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                final String text_selected = (String) adapterView.getItemAtPosition(i);
                AlertDialog.Builder builder = new AlertDialog.Builder(RecordingListActivity.this);
                builder.setTitle(R.string.delete);
                builder.setIcon(android.R.drawable.ic_delete);
                builder.setMessage(getResources().getString(R.string.do_you_want_to_delete) + " " + text_selected);

                builder.setNegativeButton(R.string.cancel, null);

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // The number is always the last line of the label. "Sam\n555" gives "555",
                        // and a label without a newline is used whole.
                        int index_of_last_enter = text_selected.lastIndexOf("\n");
                        final String numberString;
                        if (index_of_last_enter != -1)
                            numberString = text_selected.substring(index_of_last_enter + 1);
                        else
                            numberString = text_selected;

                        // The database is opened read-write just for this delete and closed at
                        // once. The delete binds the number as an argument instead of splicing it
                        // into the SQL.
                        SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
                        sqLiteDatabase.delete("r_numbers", "numbers = ?", new String[]{numberString});
                        sqLiteDatabase.close();
                        // The exact label string shown in the list is removed, so the name part
                        // does not need to match anything in the database.
                        adapter.remove(text_selected);
                    }
                });
                builder.show();
            }
        });

        // Contact lookups for every number run off the UI thread. Only the final setAdapter is
        // posted back through the handler.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Without the database file nothing is posted, so the progress bar keeps spinning
                // and adapter stays null.
                if (databaseFile.exists()) {
                    SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);

                    Cursor cursor = sqLiteDatabase.rawQuery("select * from r_numbers", null);
                    int number_column_index = cursor.getColumnIndex("numbers");
                    ArrayList<String> recording_numbersArrayList = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        String numberString = cursor.getString(number_column_index);
                        // An empty result means no contact matched, and the row then shows the
                        // number alone.
                        String name_of_the_numberString = get_name_of_the_number(numberString);

                        final String final_string_name_and_numberString;
                        if (name_of_the_numberString.isEmpty())
                            final_string_name_and_numberString = numberString;
                        else
                            final_string_name_and_numberString = name_of_the_numberString + "\n" + numberString;
                        recording_numbersArrayList.add(final_string_name_and_numberString);
                    }
                    cursor.close();
                    sqLiteDatabase.close();
                    // The labels are sorted case-insensitively, so named rows sort by name and
                    // unnamed rows by number.
                    Collections.sort(recording_numbersArrayList, String.CASE_INSENSITIVE_ORDER);
                    // The adapter is built on this worker thread but attached to the list only
                    // inside the posted runnable.
                    adapter = new ArrayAdapter<String>(RecordingListActivity.this
                            , R.layout.list_text_view, recording_numbersArrayList);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(ProgressBar.INVISIBLE);
                            listView.setAdapter(adapter);
                        }
                    });
                }
            }
        });
        thread.start();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.recording_numbers_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Only add_item1 opens a dialog. Every item still falls through to the superclass result.
        switch (item.getItemId()) {
            case R.id.add_item1:
                AlertDialog.Builder builder = new AlertDialog.Builder(RecordingListActivity.this);
                builder.setTitle(R.string.add_number);
                builder.setIcon(android.R.drawable.ic_input_add);
                builder.setItems(R.array.add_a_recording_number_dialog, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //which is a position in adapter
                        if (which == 0) {/*pick from contact*/
                            Intent contactIntent = new Intent(Intent.ACTION_PICK);
                            contactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                            // Request code 1 is matched in onActivityResult as a contact pick, and
                            // code 2 below as a call-log pick.
                            startActivityForResult(contactIntent, 1);
                        }
                        if (which == 1) {/*pick from call log*/
                            Intent call_logIntent = new Intent(RecordingListActivity.this, Show_call_log.class);
                            startActivityForResult(call_logIntent, 2);
                        }
                        if (which == 2) {/*enter manually*/
                            AlertDialog.Builder enter_numberBuilder = new AlertDialog.Builder(RecordingListActivity.this);
                            enter_numberBuilder.setTitle(R.string.add_number);
                            final AppCompatEditText editText = new AppCompatEditText(RecordingListActivity.this);
                            // The phone input type brings up a dial-pad style keyboard. The typed
                            // text is stored exactly as entered.
                            editText.setInputType(InputType.TYPE_CLASS_PHONE);
                            enter_numberBuilder.setView(editText);
                            enter_numberBuilder.setNegativeButton(R.string.cancel, null);
                            enter_numberBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Empty input is ignored. The row is appended, unsorted and
                                    // without a name, only when the insert really happened and the
                                    // loader has made the adapter.
                                    if (editText.getText().toString().length() > 0 && add_number_to_database(editText.getText().toString()) && adapter != null)
                                        adapter.add(editText.getText().toString());
                                }
                            });
                            enter_numberBuilder.show();
                        }
                    }
                });

                builder.show();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * A lookup on the same number decides between the "already found" toast and an insert.
     * number_added becomes true once the insert is issued, and callers use it to decide whether to
     * append to the list. If the database file is missing, nothing is shown and the method returns
     * false.
     */
    private boolean add_number_to_database(String phone_numberString) {
        boolean number_added = false;
        File appFile = getFilesDir();
        File databaseFile = new File(appFile, "mydata");

        if (databaseFile.exists()) {
            SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);

            String cloumnsStrings[] = {"numbers"};
            // The comparison is exact string equality, so "555" and "5 55" count as different
            // numbers.
            Cursor cursor = sqLiteDatabase.query("r_numbers", cloumnsStrings, "numbers = ?", new String[]{phone_numberString}, null, null, null);
            if (cursor.moveToFirst()) {
                Toast.makeText(RecordingListActivity.this, getResources().getString(R.string.this_number_is_already_found_in_recording_list_addition_failed), Toast.LENGTH_LONG).show();
            } else {
                ContentValues values = new ContentValues();
                values.put("numbers", phone_numberString);
                sqLiteDatabase.insert("r_numbers", null, values);
                Toast.makeText(RecordingListActivity.this, getResources().getString(R.string.saved), Toast.LENGTH_LONG).show();
                number_added = true;
            }
            cursor.close();
            sqLiteDatabase.close();
        }
        return number_added;
    }

    /**
     * Both the filter URI and the selection compare with the raw number. The first matching
     * contact's display name is returned, or an empty string when there is no match. It is called
     * from the loader thread once per stored number.
     */
    private String get_name_of_the_number(String phone_number_String) {
        ContentResolver contentResolver = getContentResolver();
        Uri searchUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, phone_number_String);
        Cursor cursor = contentResolver.query(searchUri, null, ContactsContract.PhoneLookup.NUMBER + " = ?", new String[]{phone_number_String}, null);
        if (cursor != null && cursor.moveToNext()) {
            String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            cursor.close();
            return contactName;
        } else {
            if (cursor != null)
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            return "";
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or any result other than RESULT_OK, is ignored for both request codes.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {//from get contacts
                String selected_number = "";
                // The loop keeps the number from the last row of the returned cursor. If there are
                // no rows, selected_number stays empty.
                Cursor cursor = getContentResolver().query(data.getData(), null, null, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        selected_number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    }
                    cursor.close();
                }

                // Spaces, dashes and parentheses are stripped before saving, so "(12) 345-6" is
                // stored as "123456".
                if (selected_number.contains(" "))
                    selected_number = selected_number.replace(" ", "");
                if (selected_number.contains("-"))
                    selected_number = selected_number.replace("-", "");
                if (selected_number.contains("("))
                    selected_number = selected_number.replace("(", "");
                if (selected_number.contains(")"))
                    selected_number = selected_number.replace(")", "");

                if (add_number_to_database(selected_number) && adapter != null)
                    adapter.add(selected_number);
            }

            if (requestCode == 2) {//from call log
                // Show_call_log is expected to return the chosen number in the "number" extra.
                String selected_number = data.getStringExtra("number");

                if (add_number_to_database(selected_number) && adapter != null)
                    adapter.add(selected_number);
            }
        }
    }
}
