/*
 * Shows the app's main settings screen, where each switch, label and dialog reads and writes keys
 * in the default SharedPreferences through one shared editor field. onCreate loads every stored
 * value into its switch or label, falling back to a per-key default when nothing is stored. The
 * public methods that take a View open dialogs whose tap handlers save the chosen value at once
 * and rewrite the matching label, so screen and stored state stay in step. onResume copies a
 * bundled asset named mydata into internal storage on a background thread whenever that file is
 * missing, and refreshes the saving-location label each time the screen returns. Leaving with Back
 * can start CleaningService, depending on the stored auto-clean choice.
 */
package quavero.automaticcallrecorder;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MainActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate and read by every handler below, so no click handler or dialog may run
     * before onCreate has finished.
     */
    SharedPreferences sharedPreferences;
    /**
     * One editor shared by all listeners; each put is followed right away by apply, so every
     * change is written in the background as soon as it is made and nothing waits for an OK
     * button.
     */
    SharedPreferences.Editor editor;

    /**
     * These labels are kept as fields because dialog handlers rewrite their text long after
     * onCreate first sets it.
     */
    TextView record_calls_from;
    TextView audio_source_textview;
    TextView select_icon_textview;
    TextView saving_location_textView;

    /**
     * Set in onCreateOptionsMenu; null until the options menu has been created.
     */
    ShareActionProvider mShareActionProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // A banner ad is requested on every creation of the screen, before any preference is read.
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // The application context's default preferences are the same store PassWordChangeActivity
        // opens, so keys written there, such as the password, are seen here.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor =sharedPreferences.edit();


        saving_location_textView = findViewById(R.id.saving_location_textView);

        // Master switch stored under "active"; it reads as on when the key has never been written.
        SwitchCompat is_app_active_switchCompat = findViewById(R.id.is_app_enabled_switch1);
        is_app_active_switchCompat.setChecked(sharedPreferences.getBoolean("active",true));
        is_app_active_switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                editor.putBoolean("active",b);
                editor.apply();
            }
        });


        // The key names come from string resources, so renaming a resource value changes which
        // stored entry is read and written.
        SwitchCompat is_password_protected_switchCompat = findViewById(R.id.password_switch1);
        is_password_protected_switchCompat.setChecked(sharedPreferences.getBoolean(getResources().getString(R.string.is_password_protected_pref_key), false));
        is_password_protected_switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                editor.putBoolean(getResources().getString(R.string.is_password_protected_pref_key), b);
                editor.apply();
            }
        });

        // Defaults to on when unset, unlike the password and post-call switches, which default to
        // off.
        SwitchCompat notification_on_record_switchCompat = findViewById(R.id.notificaion_on_recording_switch1);
        notification_on_record_switchCompat.setChecked(sharedPreferences.getBoolean(getResources().getString(R.string.note_on_recording_pref_key),true));
        notification_on_record_switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                editor.putBoolean(getResources().getString(R.string.note_on_recording_pref_key), b);
                editor.apply();
            }
        });

        SwitchCompat post_call_dialog_switchCompat = findViewById(R.id.post_call_message_switch1);
        post_call_dialog_switchCompat.setChecked(sharedPreferences.getBoolean(getResources().getString(R.string.show_post_call_dialog_pref_key),false));
        post_call_dialog_switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                editor.putBoolean(getResources().getString(R.string.show_post_call_dialog_pref_key), b);
                editor.apply();
            }
        });

        // Stored under the literal key "fb", default off; the same literal must be used wherever
        // this setting is read.
        SwitchCompat enable_start_recording_floating_button_switchCompat = findViewById(R.id.enable_floating_start_recording_button_switch1);
        enable_start_recording_floating_button_switchCompat.setChecked(sharedPreferences.getBoolean("fb", false));
        enable_start_recording_floating_button_switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                editor.putBoolean("fb",b);
                editor.apply();
            }
        });


        audio_source_textview = findViewById(R.id.audio_source_textView);
        // Stored index mapping: 0 voice call, 1 mic, 2 voice communication; any other value is
        // shown as voice call. This order must match items_strings in on_select_audio_source,
        // because that dialog stores the tapped position.
        int saved_recording_source = sharedPreferences.getInt(getResources().getString(R.string.recording_source_pref_key),0);
        String text_string = getResources().getString(R.string.audio_source) + ": ";
        switch (saved_recording_source)
        {
            case 0:{
                text_string += getResources().getString(R.string.voice_call);
                audio_source_textview.setText(text_string);
                break;
            }
            case 1:{
                text_string += getResources().getString(R.string.mic);
                audio_source_textview.setText(text_string);
                break;
            }
            case 2:{
                text_string +=getResources().getString(R.string.voice_communication);
                audio_source_textview.setText(text_string);
                break;
            }

            default:{
                text_string += getResources().getString(R.string.voice_call);
                audio_source_textview.setText(text_string);
                break;
            }
        }



        // Stored under "icon": 1 shows the note icon label, while 0 or any other value shows the
        // app icon label, both followed on a new line by the notice about restarting the device.
        // The order matches the items in on_select_icon.
        int icon = sharedPreferences.getInt("icon",0);
        select_icon_textview = findViewById(R.id.select_icon_textView);
        String text =getResources().getString(R.string.select_lancher_icon);
        switch (icon)
        {
            case 1:
            {
                text+=(": " +getResources().getString(R.string.note_icon) + "\n" +getResources().getString(R.string.changing_launcher_icon_may_require_restarting_your_device));
                select_icon_textview.setText(text);
                break;
            }
            default:
            {
                text+=(": " + getResources().getString(R.string.app_icon) + "\n" +getResources().getString(R.string.changing_launcher_icon_may_require_restarting_your_device));
                select_icon_textview.setText(text);

                break;
            }
        }


        record_calls_from = findViewById(R.id.which_call_to_record_textView);
        String orginal_string = (getResources().getString(R.string.call_recording));
        // Index mapping: 0 all, 1 contacts, 2 unknown, 3 from recording list, anything else all.
        // For example, a stored 2 gives call_recording + " " + unknown. The order must match
        // items_strings in on_which_call_to_record.
        int index_for_which_call_to_record = sharedPreferences.getInt(getResources().getString(R.string.which_call_to_record_pref_key), 0);
        switch (index_for_which_call_to_record)
        {
            case 0:{
                orginal_string+=(" " + getResources().getString(R.string.all));
                record_calls_from.setText(orginal_string);
                break;
            }
            case 1:{
                orginal_string+=(" " +getResources().getString(R.string.contacts));
                record_calls_from.setText(orginal_string);
                break;
            }
            case 2:{
                orginal_string+=(" " + getResources().getString(R.string.unknown));
                record_calls_from.setText(orginal_string);
                break;
            }
            case 3:{
                orginal_string+=(" " + getResources().getString(R.string.from_recording_list));
                record_calls_from.setText(orginal_string);
                break;
            }

            default:{
                orginal_string+=(" " + getResources().getString(R.string.all));
                record_calls_from.setText(orginal_string);
                break;

            }


        }



    }

    /**
     * The share intent is handed to the provider while the menu is built, so sharing works as soon
     * as the item appears.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem shareItem = menu.findItem(R.id.action_share);
        // The cast requires the action_share item's action provider to be a support
        // ShareActionProvider; any other provider type fails here.
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
        mShareActionProvider.setShareIntent(getshare_intent());
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * action_settings opens RecordedCallsListActivity and action_recoding_numbers opens
     * RecordingListActivity; any other id is passed to the superclass so built-in items still
     * work.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean result;
        int id = item.getItemId();

        if (id == R.id.action_settings)
        {
            Intent intent = new Intent(MainActivity.this, RecordedCallsListActivity.class);
            startActivity(intent);
            result =  true;
        }
        else if (id==R.id.action_recoding_numbers)
        {
            Intent intent = new Intent(MainActivity.this,RecordingListActivity.class);
            startActivity(intent);
            result = true;
        }
        else
        {
          result =   super.onOptionsItemSelected(item);
        }
       return  result;
    }

    /**
     * Only opens the password screen; checking and saving happen there.
     */
    public void on_change_password(View view) {
        Intent intent = new Intent(MainActivity.this,PassWordChangeActivity.class);
        startActivity(intent);
    }

    /**
     * Stores the tapped index under "clean": 0 never, 1 every day, 2 weekly, 3 monthly, with 0
     * preselected when unset. Each tap saves at once and OK only closes the dialog. onBackPressed
     * reads this index to decide whether to start CleaningService.
     */
    public void on_auto_clean(View view){
        String [] items = {getResources().getString(R.string.never),getResources().getString(R.string.every_day),
                getResources().getString(R.string.weekly),getResources().getString(R.string.monthly)};
        int cleaning_index = sharedPreferences.getInt("clean", 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.auto_cleaning);
        builder.setSingleChoiceItems(items, cleaning_index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                editor.putInt("clean",i);
                editor.apply();
            }
        });

        builder.setPositiveButton(R.string.ok,null);
        builder.show();
    }



    /**
     * Stores "amr" for the first item and the gpp string resource for the second, with "amr" as
     * the default when unset. The dialog preselects index 1 only when the stored value equals that
     * gpp string; any other stored value preselects index 0.
     */
    public void on_recording_format(View view) {
        String[] items = {getResources().getString(R.string.amr),getResources().getString(R.string.gpp)};

        String saved_selected_audio_formate = sharedPreferences.getString(getResources().getString(R.string.recording_extension_pref_key),"amr");

            int selected_item_index ;
            if (saved_selected_audio_formate.equals(getResources().getString(R.string.gpp)))
            {
                selected_item_index = 1;
            }
            else
            {
                selected_item_index = 0;
            }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.recording_formate);
        builder.setTitle(R.string.select_audio_formate);
        builder.setPositiveButton(R.string.ok,null);
        builder.setSingleChoiceItems(items, selected_item_index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Index 0 saves the literal "amr", while index 1 saves the gpp resource text, so
                // the two stored forms come from different sources.
                if (i==0) {
                    editor.putString(getResources().getString(R.string.recording_extension_pref_key), "amr");
                    editor.apply();
                }
                else
                {
                    editor.putString(getResources().getString(R.string.recording_extension_pref_key),getResources().getString(R.string.gpp));
                    editor.apply();
                }

                // Dismissing on the first tap means one choice closes the dialog without pressing
                // OK.
                dialogInterface.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Writes the tapped index and rebuilds the label the same way onCreate does. For example,
     * tapping index 1 stores 1 and shows call_recording + " " + contacts.
     */
    public void on_which_call_to_record(View view){
       final String orginal_string = getResources().getString(R.string.call_recording);
        final String items_strings [] = { getResources().getString(R.string.all),
                getResources().getString(R.string.contacts),
                getResources().getString(R.string.unknown),
                getResources().getString(R.string.from_recording_list)

        };
        int index_of_selected_item = sharedPreferences.getInt(getResources().getString(R.string.which_call_to_record_pref_key), 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.call_recording);
        builder.setSingleChoiceItems(items_strings, index_of_selected_item, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                editor.putInt(getResources().getString(R.string.which_call_to_record_pref_key),i);
                editor.apply();
                // The label is rebuilt from the captured final strings, so it matches what
                // onCreate shows for the same index after a restart.
                String new_text =orginal_string +  " " + items_strings[i] ;
                record_calls_from .setText(new_text);
            }
        });

        builder.setPositiveButton(R.string.ok,null);
        builder.show();
    }


    /**
     * On KitKat and later, it lists the app-specific external directories from
     * getExternalFilesDirs. Entry 0 shows the default directory under the external storage root
     * instead of files[0]. Every other entry shows its absolute path, or an "sd card N is not
     * available" text when that volume is null. Before KitKat, it offers only the default
     * directory or "other", which opens Change_saving_location.
     */
    public void on_change_saving_location(View view) {
        if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.KITKAT)
        {
            File[] files = getExternalFilesDirs(null);
            // With no directories, no dialog is shown and the tap does nothing.
            if (files!= null && files.length>0)
            {
                final String  default_location_path_string = new File(Environment.getExternalStorageDirectory(),getResources().getString(R.string.recording_directoty_name) ).getAbsolutePath();
                String dialog_displayed_default_location_path_string  = getResources().getString(R.string.default_location) + ": " + default_location_path_string;
                // items has exactly one entry per element of files, so dialog position i always
                // refers to files[i] in the tap handler.
                final String[]  items = new String[files.length];
                int i;
                for (i=0; i < files.length ;i++)
                {
                    if (i==0)
                    {
                        items [i] = dialog_displayed_default_location_path_string;
                    }
                    else
                    {
                        if (files[i]!=null) {
                            items[i] = files[i].getAbsolutePath();
                        }
                        else {
                            // For example, a null entry at i = 2 is shown as the sd_card text +
                            // "2" + " " + the is_not_availble text.
                            items[i] = getResources().getString(R.string.sd_card) + Integer.toString(i) + " " + getResources().getString(R.string.is_not_availble);
                        }

                    }
                }

                // The index stays 0 when no entry equals the saved path, and the last equal entry
                // wins. A saved default path also ends at 0, because entry 0 carries a label
                // prefix and never equals a bare path.
                int selected_item_index = 0;

                // When nothing is stored, the default directory under external storage is taken as
                // the saved path.
                String    saved_path = sharedPreferences.getString(getResources().getString(R.string.saving_directory_path_pref_key), default_location_path_string);

                for (i=0; i<items.length; i++)
                {
                    if (items[i].equals(saved_path))
                    {
                        selected_item_index = i;
                    }
                }
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.saving_location);
                builder.setPositiveButton(R.string.ok,null);
                builder.setSingleChoiceItems(items, selected_item_index, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Index 0 stores the bare default path, not the prefixed text shown in the
                        // list.
                        if (i == 0)
                        {
                            editor.putString(getResources().getString(R.string.saving_directory_path_pref_key),default_location_path_string);
                            editor.apply();

                        }
                        else
                        {
                            // A null directory, shown as unavailable, is not stored, but the label
                            // refresh and dismiss below still run.
                            if (files [i] != null) {
                                editor.putString(getResources().getString(R.string.saving_directory_path_pref_key), items[i]);
                                editor.apply();

                                // The warning is shown after the new path has already been saved,
                                // so closing it does not undo the choice.
                                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
                                builder.setTitle(R.string.warning);
                                builder.setNegativeButton(R.string.ok, null);
                                builder.setMessage(R.string.using_this_location_will_cause_delete_of_recording);
                                builder.show();
                            }
                        }

                        // The label is refreshed from preferences rather than from the tapped
                        // text, so it always shows what was actually stored.
                        update_saving_location_textview();
                        dialogInterface.dismiss();
                    }
                });

                builder.show();
            }

        }
        else
        {
            // Pre-KitKat branch: the same default path as above, offered beside a single "other"
            // choice.
            final String default_location_path_string = new File(Environment.getExternalStorageDirectory(),getResources().getString(R.string.recording_directoty_name) ).getAbsolutePath();
            final String dialog_displayed_default_location_path_string  = getResources().getString(R.string.default_location) + ": " + default_location_path_string;
            String [] items = {dialog_displayed_default_location_path_string,getResources().getString(R.string.other)};
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.saving_location);
            builder.setPositiveButton(R.string.ok,null);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (i == 0)
                    {
                        editor.putString(getResources().getString(R.string.saving_directory_path_pref_key),default_location_path_string);
                        editor.apply();
                        update_saving_location_textview();

                    }
                    else
                    {
                        // Choosing "other" opens Change_saving_location; the label is refreshed by
                        // onResume when this screen comes back.
                        Intent intent = new Intent(MainActivity.this,Change_saving_location.class);
                        startActivity(intent);
                    }

                    dialogInterface.dismiss();

                }
            });
            builder.show();
        }


    }

    /**
     * Preselects the stored index, defaulting to 0. Each tap stores the new index and rewrites the
     * label with the same mapping onCreate uses, so this switch and onCreate's must change
     * together.
     */
    public void on_select_audio_source(View view){
        int saved_recording_source = sharedPreferences.getInt(getResources().getString(R.string.recording_source_pref_key),0);

        String items_strings [] = {getResources().getString(R.string.voice_call),
        getResources().getString(R.string.mic),
                getResources().getString(R.string.voice_communication)
        };


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.audio_source);
        builder.setSingleChoiceItems(items_strings,saved_recording_source, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                editor.putInt(getResources().getString(R.string.recording_source_pref_key),i);
                editor.apply();
                String text_string = getResources().getString(R.string.audio_source) + ": ";
                switch (i)
                {
                    case 0:{
                        text_string += getResources().getString(R.string.voice_call);
                        audio_source_textview.setText(text_string);
                        break;
                    }

                    case 1:{
                        text_string += getResources().getString(R.string.mic);
                        audio_source_textview.setText(text_string);
                        break;
                    }
                    case 2:{
                        text_string +=getResources().getString(R.string.voice_communication);
                        audio_source_textview.setText(text_string);
                        break;
                    }

                    default:{
                        text_string += getResources().getString(R.string.voice_call);
                        audio_source_textview.setText(text_string);
                        break;
                    }
                }
            }
        });

        builder.setPositiveButton(R.string.ok,null);
        builder.show();

    }

    /**
     * Enables one of two launcher components and disables the other, both named in this package,
     * using DONT_KILL_APP so the running app is not stopped. Index 0 enables Main and disables
     * Secret, and index 1 does the reverse. The index is then saved under "icon" for onCreate's
     * label. Cancel leaves both components as they were.
     */
    public void on_select_icon(View view){
        String items []= {getResources().getString(R.string.app_icon),getResources().getString(R.string.note_icon)};
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                PackageManager packageManager = getPackageManager();
                String text =getResources().getString(R.string.select_lancher_icon);
                if (i==0)
                {
                    // Main is enabled before Secret is disabled, so at least one of the two stays
                    // enabled between the calls.
                    packageManager.setComponentEnabledSetting(new ComponentName(MainActivity.this,"quavero.automaticcallrecorder.Main"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    packageManager.setComponentEnabledSetting(new ComponentName(MainActivity.this,"quavero.automaticcallrecorder.Secret"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    text+=(": " + getResources().getString(R.string.app_icon) + "\n" + getResources().getString(R.string.changing_launcher_icon_may_require_restarting_your_device) );
                    select_icon_textview.setText(text);
                }
                else
                {
                    // Here Main is disabled before Secret is enabled.
                    packageManager.setComponentEnabledSetting(new ComponentName(MainActivity.this,"quavero.automaticcallrecorder.Main"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    packageManager.setComponentEnabledSetting(new ComponentName(MainActivity.this,"quavero.automaticcallrecorder.Secret"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    text+=(": " + getResources().getString(R.string.note_icon) + "\n" +getResources().getString(R.string.changing_launcher_icon_may_require_restarting_your_device));
                    select_icon_textview.setText(text);
                }

                // Saved after both component changes, so the stored index matches the launcher
                // state set above.
                editor.putInt("icon",i);
                editor.apply();
            }
        });

        builder.setTitle(R.string.select_lancher_icon);
        builder.setNegativeButton(R.string.cancel,null);
        builder.show();

    }

    /**
     * Shows the stored saving directory, or the default directory under the external storage root
     * when none is stored. It is called from onResume and after each choice in the saving-location
     * dialogs.
     */
    private void update_saving_location_textview()
    {
        File default_app_directory_file = new File(Environment.getExternalStorageDirectory(),  getResources().getString(R.string.recording_directoty_name));
        String app_directory_path_string = sharedPreferences.getString(getResources().getString(R.string.saving_directory_path_pref_key), default_app_directory_file.getAbsolutePath());
        String text_string = getResources().getString(R.string.saving_location) + ": " + app_directory_path_string;
         saving_location_textView.setText(text_string);
    }

    /**
     * Runs each time the screen returns, so the asset check and the label refresh also happen
     * after coming back from Change_saving_location.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The absence of this file in internal storage is the only trigger for copying the asset.
        File databaseFile = new File(getFilesDir(),"mydata");
        if (!databaseFile.exists())
        {
            create_database_file();
        }
        update_saving_location_textview();
    }
    /**
     * Copies the asset mydata to a file of the same name in internal storage on a new thread,
     * while a non-cancelable progress dialog covers the screen until the copy ends.
     */
    private void create_database_file() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.wait));
        // The dialog cannot be cancelled, so the user cannot act on the screen until the
        // background copy posts its dismiss.
        progressDialog.setCancelable(false);
       Thread thread = new Thread(new Runnable() {
           @Override
           public void run() {
               File databaseFile = new File(getFilesDir(),"mydata");
               // The streams close however the copy ends.
               try (InputStream inputStream = getAssets().open("mydata");
                    FileOutputStream fileOutputStream = new FileOutputStream(databaseFile)) {
                   // The bytes are copied one at a time; the buffers keep each single-byte read
                   // and write from reaching the underlying streams directly.
                   BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                   BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                   int read_byte;
                   while ((read_byte=bufferedInputStream.read())!=-1)
                   {
                       bufferedOutputStream.write(read_byte);
                   }
                   // Flushing pushes the last buffered bytes into the file before the streams are
                   // closed.
                   bufferedOutputStream.flush();
                   bufferedInputStream.close();
                   bufferedOutputStream.close();
               }
               catch (Exception e)
               {
                   e.printStackTrace();
                   // A partial copy is removed, so the next onResume copies the asset again.
                   databaseFile.delete();
               }

               // Dismissed whether or not the copy succeeded.
               runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
                       // Any exception from dismiss is printed and swallowed, so the posted
                       // runnable never throws on the UI thread.
                       try {
                           progressDialog.dismiss();
                       }
                       catch (Exception e)
                       {
                           e.printStackTrace();
                       }
                   }
               });
           }
       });


        // show runs on the UI thread before the thread starts, and the dismiss is posted back to
        // that same thread, so the dialog is always shown before it can be dismissed.
        progressDialog.show();
        thread.start();

    }

    /**
     * Starts CleaningService when the stored auto-clean index is anything other than 0 (never),
     * for example 2 for weekly. Only the Back key path does this.
     */
    @Override
    public void onBackPressed() {
        int cleaning_index = sharedPreferences.getInt("clean", 0);
        if (cleaning_index !=0)
        {
            Intent intent = new Intent(this,CleaningService.class);
            startService(intent);
        }
        super.onBackPressed();
    }
    /**
     * Builds a plain-text ACTION_SEND intent whose text is the app name followed by a store page
     * address made from this package name.
     */
    private Intent getshare_intent(){
        Intent intent = new Intent(Intent.ACTION_SEND);
        String shareString = getResources().getString(R.string.app_name) + " " +"https://play.google.com/store/apps/details?id="+getPackageName();
        intent.putExtra(Intent.EXTRA_TEXT, shareString);
        intent.setType("text/plain");
        return intent;
    }

}
