/*
 * Reads the device call log on a background thread, newest call first, and shows each entry as an
 * optional cached-name line, a number line and a date line. When the list is filled, the worker
 * posts to the main thread, which builds the adapter and hides the progress bar. Tapping an entry
 * pulls the number back out of its text, returns it under the "number" extra with RESULT_OK, and
 * closes the activity.
 */
package quavero.automaticcallrecorder;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class Show_call_log extends AppCompatActivity {


    /**
     * Created in onCreate on the main thread, so anything posted to it runs where views may be
     * touched.
     */
    Handler handler;
    ListView listView;
    ProgressBar progressBar;
    /**
     * The worker thread fills this before the adapter is built, and nothing adds to it afterwards.
     */
    ArrayList<String> arrayList;
    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording_list);

        handler = new Handler();
        listView = findViewById(R.id.listView1);
        progressBar = findViewById(R.id.progressBar1);
        arrayList = new ArrayList<>();

        //register click listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Items look like "Ann\n555\n<date>" or "555\n<date>"; the first cut leaves
                // "Ann\n555" or "555", and the second cut leaves "555".
                String selected_numberString = (String) parent.getItemAtPosition(position);

                //drop the date line; the number then follows the last remaining enter
                int index_of_last_enter = selected_numberString.lastIndexOf("\n");
                // Every item has a newline after its number, so this index is never -1 here.
                selected_numberString = selected_numberString.substring(0,index_of_last_enter);

                index_of_last_enter = selected_numberString.lastIndexOf("\n");
                if(index_of_last_enter != -1) {//if returned is -1 then no name only number
                    selected_numberString = selected_numberString.substring(index_of_last_enter + 1);
                }


                //return result and finish
                Intent selected_numberIntent = new Intent();
                selected_numberIntent.putExtra("number",selected_numberString);
                setResult(RESULT_OK, selected_numberIntent);
                finish();
            }
        });

        // The content resolver query can block, so it runs off the main thread, and views are only
        // touched through the handler.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String[] columnsStrings = new String[]{
                        CallLog.Calls.CACHED_NAME,
                        CallLog.Calls.NUMBER,
                        CallLog.Calls.CACHED_NUMBER_TYPE,
                        CallLog.Calls.DATE};

                Cursor cursor = getContentResolver().query(
                        CallLog.Calls.CONTENT_URI,
                        columnsStrings, null, null,
                        CallLog.Calls.DATE + " DESC");
                // A null cursor leaves the list empty, but the posted step below still hides the
                // progress bar.
                if (cursor != null) {
                    int name_column_index = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
                    int number_column_index = cursor.getColumnIndex(CallLog.Calls.NUMBER);
                    int date_column_index = cursor.getColumnIndex(CallLog.Calls.DATE);

                    while (cursor.moveToNext()) {

                        StringBuilder stringBuilder = new StringBuilder();

                        String name = cursor.getString(name_column_index);
                        // A missing or empty name adds no line, which gives the two-line form the
                        // click handler expects.
                        if (name != null && !name.isEmpty()) {
                            stringBuilder.append(name).append("\n");
                        }
                        stringBuilder.append(cursor.getString(number_column_index)).append("\n");
                        // Locale.ROOT keeps the digits and the AM/PM marker the same on every
                        // device; hh is a 12-hour clock, so the "a" marker tells morning from
                        // afternoon.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy  hh:mm:ss a", Locale.ROOT);
                        String dateString = simpleDateFormat.format(cursor.getLong(date_column_index));
                        stringBuilder.append(dateString);
                        arrayList.add(stringBuilder.toString());

                    }
                    cursor.close();
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter is built only after the worker has finished adding entries,
                        // so the list is complete when it is shown.
                        adapter = new ArrayAdapter<>(Show_call_log.this, R.layout.list_text_view, arrayList);
                        listView.setAdapter(adapter);
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });
        thread.start();
    }
}
