/*
 * Lists saved call recordings from the saving directory and lets the user play, share or delete a
 * selection of them. onCreate reads the directory path from preferences, keeps only files whose
 * names fit the recording pattern, sorts them by the part after the number, and hands them to
 * RecycleViewAdapter. The activity and the adapter share the file list, the selection list and the
 * bottom action layout. The adapter fills the selection and shows or hides that layout. on_delete
 * and on_share act on the selection, empty it, and ask the adapter to redraw. Pressing back shows
 * an interstitial ad if one has finished loading.
 */
package quavero.automaticcallrecorder;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RecordedCallsListActivity extends AppCompatActivity {
    /**
     * The same two list objects are handed to the adapter, so removals made here show up in it.
     * The adapter adds and removes entries in selected_files as checkboxes change.
     */
    volatile ArrayList<File> recorded_calls_files_array_list, selected_files;
    RecycleViewAdapter recycleViewAdapter;
    /**
     * This is the bottom bar holding the delete and share controls. The adapter makes it visible
     * when something is checked, and on_delete hides it again.
     */
    volatile LinearLayout linearLayout;
    /**
     * Loaded in onCreate and shown only from onBackPressed, and only if loading has finished by
     * then.
     */
    InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorded_calls_list);

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest2 = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest2);
        linearLayout = findViewById(R.id.layout);

        recorded_calls_files_array_list = new ArrayList<>();
        selected_files = new ArrayList<>();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        File default_app_directory_file = new File(Environment.getExternalStorageDirectory()
                , getResources().getString(R.string.recording_directoty_name));

        // A saved path from the settings takes priority. If no path is saved, the recording folder
        // under external storage is used.
        String app_directory_path_string = sharedPreferences.getString(getResources().getString(R.string.saving_directory_path_pref_key), default_app_directory_file.getAbsolutePath());
        File app_directoryFile = new File(app_directory_path_string);

        // If the folder is missing or empty, no adapter is created and the list stays blank.
        // recycleViewAdapter then stays null, which on_delete allows for.
        if (app_directoryFile.exists() && app_directoryFile.isDirectory()) {
            File[] recorded_files = app_directoryFile.listFiles();//listfiles may return null
            if (recorded_files != null && recorded_files.length > 0) {
                for (File recorded_file : recorded_files) {
                    String file_name_string = recorded_file.getName();
                    // A name such as "in_555_300" plus a recording extension passes both
                    // underscore checks. A name such as "in_555" plus an extension fails the
                    // second check because nothing follows the number.
                    if (file_name_string.endsWith(getResources().getString(R.string.amr)) || file_name_string.endsWith(getResources().getString(R.string.gpp))) {//the recorded file must have one of the recording extensions
                        if (file_name_string.contains("_"))//the recorded file name must contain an underscore
                            try {
                                file_name_string = file_name_string.substring(file_name_string.indexOf("_") + 1);//remove out_ or in_
                                if (file_name_string.contains("_"))//the recorded file must has a phone number after out_
                                    recorded_calls_files_array_list.add(recorded_file);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                    }
                }
                // Each name is cut to the text from its second underscore on, so "out_555_300.amr"
                // becomes "_300.amr". The cut names are compared as text with the arguments
                // swapped, which gives descending order. Between "_300.amr" and "_200.amr", the
                // first is listed first. Files that passed the filter above always contain a
                // second underscore, so indexOf never returns -1 here.
                Collections.sort(recorded_calls_files_array_list, new Comparator<File>() {
                    @Override
                    public int compare(File first_file, File second_file) {
                        String first_file_name = first_file.getName();
                        String second_file_name = second_file.getName();

                        first_file_name = first_file_name.substring(first_file_name.indexOf("_") + 1);
                        second_file_name = second_file_name.substring(second_file_name.indexOf("_") + 1);

                        first_file_name = first_file_name.substring(first_file_name.indexOf("_"));
                        second_file_name = second_file_name.substring(second_file_name.indexOf("_"));
                        return second_file_name.compareToIgnoreCase(first_file_name);
                    }
                });

                // The adapter receives the activity as its Context, which it uses to start the
                // player and to look up contacts.
                recycleViewAdapter = new RecycleViewAdapter(recorded_calls_files_array_list, this, selected_files, linearLayout);
                RecyclerView recyclerView = findViewById(R.id.recycle_view);
                recyclerView.setAdapter(recycleViewAdapter);

                // screenWidthDp exists only from this API level on. Older devices always get a
                // single-column list.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    int screen_width = getResources().getConfiguration().screenWidthDp;
                    // A width of 800dp or more gets two columns. A narrower screen, for example
                    // 400dp, gets a one-column linear list.
                    if (screen_width >= 800) {/*it is a tablet*/
                        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
                        recyclerView.setLayoutManager(gridLayoutManager);
                    } else {
                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
                        recyclerView.setLayoutManager(linearLayoutManager);
                    }
                } else {
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
                    recyclerView.setLayoutManager(linearLayoutManager);
                }

            }
        }

    }

    /**
     * The dialog message shows how many files are selected at the time the dialog is built.
     */
    public void on_delete(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(RecordedCallsListActivity.this);
        builder.setTitle(R.string.delete);
        String msg_string = getResources().getString(R.string.do_you_want_to_delete) + " " + Integer.toString(selected_files.size()) + " " + getResources().getString(R.string.items);
        builder.setMessage(msg_string);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // A file is dropped from the shown list only if its deletion on disk succeeded.
                // The selection is then cleared either way, so a file that failed to delete stays
                // listed but unchecked.
                for (File file : selected_files) {
                    if (file.delete())
                        recorded_calls_files_array_list.remove(file);
                }
                selected_files.clear();
                if (recycleViewAdapter != null)
                    recycleViewAdapter.notifyDataSetChanged();
                linearLayout.setVisibility(View.GONE);//hide the bottom linear layout
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    public void on_share(View view) {

        // An empty selection does nothing, so no chooser opens with nothing to send.
        if (!selected_files.isEmpty()) {
            ArrayList<Uri> selected_files_uriArrayList = new ArrayList<Uri>();

            for (File file : selected_files) {
                // These are file URIs built straight from the recording paths.
                selected_files_uriArrayList.add(Uri.fromFile(file));
            }

            /*share intent*/
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                    selected_files_uriArrayList);
            shareIntent.setType("*/*");
            // startActivity returns without waiting for the share to finish, so the selection is
            // cleared right away. The intent already holds its own URI list.
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_with)));
            //after sharing clear the selected items
            selected_files.clear();
            recycleViewAdapter.notifyDataSetChanged();
        }
    }


    private void displayInterstitial() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    /**
     * The ad is shown, if ready, before the default back handling closes the activity.
     */
    @Override
    public void onBackPressed() {
        displayInterstitial();
        super.onBackPressed();
    }
}
