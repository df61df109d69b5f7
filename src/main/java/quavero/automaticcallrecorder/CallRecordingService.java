/*
 * Records one call during each lifetime of the service. onCreate copies the static number, builds
 * the file name, and applies the which-call filter unless the floating button set record_any_way.
 * It then resolves the saving directory, configures MediaRecorder and starts it; recording_start
 * marks success. onStartCommand puts the service in the foreground with an ongoing notification
 * while recording. onDestroy stops and releases the recorder, may open PostCallDialogActivity,
 * starts CleaningService when cleaning is enabled, and brings back the floating button after a
 * call the filter skipped.
 */
package quavero.automaticcallrecorder;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

public class CallRecordingService extends Service {
    public CallRecordingService() {
    }

    SharedPreferences sharedPreferences;
    //is local copy of the phone_number_String static variable  that has been passed
    // by CallRecever Which Start this recording service
    String local_service_phone_number = "";
    // true once the recorder has actually started
    boolean recording_start = false;
    // set by the floating button to record regardless of the which-call filter
    static volatile boolean record_any_way = false;
    /**
     * Created only after the filter and directory checks pass. After an early stopSelf it stays
     * null, and onDestroy catches the exceptions this causes.
     */
    MediaRecorder mediaRecorder;
    /**
     * The path of this call's recording. onDestroy passes it to the post-call dialog.
     */
    File recorded_call_file;
    /**
     * CallReceiver writes this before starting the service, as "in_" or "out_" followed by the
     * number. onCreate reads it once.
     */
    static volatile String phone_number_string = "";

    NotificationManager notificationManager;

    /**
     * Set when the filter skips a call and "fb" is on, so that onDestroy restarts the button and
     * the user can still record by hand.
     */
    boolean start_floating_button_service=false;

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Taking a local copy keeps this recording's name fixed even if CallReceiver later writes
        // a number for another call.
        local_service_phone_number = phone_number_string;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // This String determine file extension
        String file_extension_string = sharedPreferences.getString(getResources().getString(R.string.recording_extension_pref_key), "amr");
        // Builds a name such as "in_5551234_<current millis>.amr". CleaningService depends on this
        // layout: it reads the time between the last '_' and the last '.'.
        String recorded_call_file_name_string = local_service_phone_number + '_' + Long.toString(Calendar.getInstance(Locale.ROOT).getTimeInMillis()) + '.' + file_extension_string;
        if (!CallRecordingService.record_any_way) {
            //determine witch number to record
            int index_of_which_call_to_record = sharedPreferences.getInt(getResources().getString(R.string.which_call_to_record_pref_key), 0);
            // "out_5551234" becomes "5551234". For an empty string, indexOf returns -1, so
            // substring(0) yields "".
            String numberstring = local_service_phone_number.substring(local_service_phone_number.indexOf('_') + 1);

            boolean is_a_contact_number = number_is_in_contacts(numberstring);

            // 0 records every call, 1 only contacts, 2 only non-contacts, and 3 only numbers found
            // in the r_numbers table. Any other value falls through and records.
            switch (index_of_which_call_to_record) {
                case 0:
                    break;
                case 1:
                    if (!is_a_contact_number) {
                        // stopSelf inside onCreate plus return skips all recorder setup. onDestroy
                        // still runs later, with recording_start false.
                        stopSelf();
                        if(sharedPreferences.getBoolean("fb",false))start_floating_button_service =true;
                        return;
                    }
                    break;
                case 2:
                    if (is_a_contact_number) {

                        stopSelf();
                        if(sharedPreferences.getBoolean("fb",false))start_floating_button_service =true;
                        return;
                    }
                    break;
                case 3:
                    // From Sql database
                    SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openDatabase(new File(getFilesDir(), "mydata").getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
                    Cursor cursor = sqLiteDatabase.query("r_numbers", null, "numbers = ?", new String[]{numberstring}, null, null, null);
                    if (!cursor.moveToFirst()) {
                        cursor.close();
                        sqLiteDatabase.close();
                        stopSelf();
                        if(sharedPreferences.getBoolean("fb",false))start_floating_button_service =true;
                        return;
                    }
                    cursor.close();
                    sqLiteDatabase.close();
            }
        }
        // The flag is cleared so the next automatic call is filtered again. The button service is
        // stopped because a recording is now under way.
        if(CallRecordingService.record_any_way){
            CallRecordingService.record_any_way=false;
            Intent intent=new Intent(this,FloatingButtonService.class);
            try {
                stopService(intent);
            }
            catch (Exception e){
                e.printStackTrace();
            }

        }
        File default_app_directory_file = new File(Environment.getExternalStorageDirectory(), getResources().getString(R.string.recording_directoty_name));
        // Uses the same default folder as Change_saving_location and CleaningService, so all three
        // act on the same directory.
        String app_directory_path_string = sharedPreferences.getString(getResources().getString(R.string.saving_directory_path_pref_key), default_app_directory_file.getAbsolutePath());
        // The directory recordings are saved in
        File app_directory_file = new File(app_directory_path_string);
        if (!app_directory_file.exists()) {
            // mkdir creates only the last path component. If a parent folder is missing it fails,
            // and the service stops without recording.
            if(!app_directory_file.mkdir()){
                stopSelf();
                return;
            }
        }

        // The file the call is recorded to
        recorded_call_file = new File(app_directory_file, recorded_call_file_name_string);
        mediaRecorder = new MediaRecorder();

        int saved_recording_source = sharedPreferences.getInt(getResources().getString(R.string.recording_source_pref_key), 0);
        // The VOICE_COMMUNICATION source needs Honeycomb or later, so on older releases choice 2
        // falls back to 0 (VOICE_CALL).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && saved_recording_source == 2) saved_recording_source = 0;
        switch (saved_recording_source) {
            case 0:
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
                break;// Both sides of the call
            case 1:
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                break;// Microphone record just external voices
            case 2:
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
                break;// Microphone tuned for voice communication
            default:
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
        }

        // MediaRecorder requires the output format to be set before the encoder. Both branches
        // encode AMR-NB; only the 3gp extension gets a 3GPP container, and every other extension
        // gets raw AMR.
        if (file_extension_string.equals(getResources().getString(R.string.gpp))) {
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        } else {
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        }
        mediaRecorder.setOutputFile(recorded_call_file.getAbsolutePath());

        // recording_start becomes true only after start succeeds. A failed start deletes any
        // partial file. A failed prepare leaves recording_start false, which means no notification
        // and no dialog.
        try {
            mediaRecorder.prepare();
            try {
                mediaRecorder.start();
                recording_start = true;
            } catch (Exception e) {
                e.printStackTrace();
                if(recorded_call_file.exists())
                    recorded_call_file.delete();

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification preference defaults to true. The service enters the foreground only
        // when a recording actually started.
        if (sharedPreferences.getBoolean(getResources().getString(R.string.note_on_recording_pref_key), true)) {
            //reminder of recording
            if (recording_start) {
                NotificationCompat.Builder notification_builder = new NotificationCompat.Builder(this);
                notification_builder.setContentTitle(getResources().getString(R.string.app_name));
                notification_builder.setOngoing(true);
                notification_builder.setTicker(getResources().getString(R.string.recording));
                notification_builder.setContentText(getResources().getString(R.string.recording));
                notification_builder.setWhen(System.currentTimeMillis());
                notification_builder.setSmallIcon(R.drawable.ic_recording_24dp);
                // The PendingIntent wraps an empty Intent with request code 101.
                // FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 101, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
                notification_builder.setContentIntent(pendingIntent);
                startForeground(7, notification_builder.build());
            }

        }
        // START_NOT_STICKY: the system does not recreate the service if it is killed.
        return START_NOT_STICKY;
    }


    @Override
    public void onDestroy() {
        local_service_phone_number = "";
        // stop, reset and release each sit in their own try, so if one throws (stop after a failed
        // start, or a null recorder) the rest still run.
        try {
            mediaRecorder.stop();
        } catch (Exception e) {
            e.printStackTrace();

        }
        try {
            mediaRecorder.reset();
        } catch (Exception e) {
            e.printStackTrace();

        }
        try {
            mediaRecorder.release();
        } catch (Exception e) {
            e.printStackTrace();

        }
        mediaRecorder = null;

        // The review dialog opens only for a recording that started and only if its preference is
        // on (default false). FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a
        // service.
        if (recording_start) {

            //show dialog for review
            if (sharedPreferences.getBoolean(getResources().getString(R.string.show_post_call_dialog_pref_key), false)) {
                Intent intent = new Intent(this, PostCallDialogActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("path", recorded_call_file.getAbsolutePath());
                startActivity(intent);
                recording_start=false;

            }
        }
        // start cleaning service
        int cleaning_index = sharedPreferences.getInt("clean",0);
        // A "clean" value of 0 disables cleaning. Any other value starts CleaningService after
        // each call, and that service picks the retention period from the same value.
        if(cleaning_index!=0){
            Intent intent=new Intent(this,CleaningService.class);
            startService(intent);
        }
        // Restores the floating button after the filter rejected a call, so the user can still
        // record it manually.
        if(start_floating_button_service){
            Intent intent=new Intent(this,FloatingButtonService.class);
            startService(intent);
        }
        super.onDestroy();
    }


    // checking number that if it is a number of contacts or not

    public boolean number_is_in_contacts(String phone_number) {

        // Starts false, so a lookup that throws or returns no cursor counts as a non-contact.
        boolean is_a_contact_number = false;
        try {

            ContentResolver contentResolver = getContentResolver();
            // The number is appended to the PhoneLookup filter URI and also given as a selection
            // on the NUMBER column. Any returned row makes it a contact.
            Uri searchUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, phone_number);
            Cursor cursor = contentResolver.query(searchUri, null, ContactsContract.PhoneLookup.NUMBER + " = ?", new String[]{phone_number}, null);
            if (cursor != null && cursor.moveToNext()) is_a_contact_number = true;
            if (cursor != null) cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return is_a_contact_number;
    }


}
