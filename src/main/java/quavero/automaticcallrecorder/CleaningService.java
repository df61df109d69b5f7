/*
 * Deletes recordings older than a period chosen by the "clean" preference: 1 is one day, 2 one
 * week, 3 thirty days; 0 and other values delete nothing. It runs on the IntentService worker
 * thread and is started by CallRecordingService.onDestroy after each call. A file's age comes from
 * the timestamp in its name, not from file metadata.
 */
package quavero.automaticcallrecorder;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import java.io.File;
import java.util.Calendar;

public class CleaningService extends IntentService {
    SharedPreferences sharedPreferences;


    public CleaningService() {
        super("CleaningService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        sharedPreferences= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Read again on each run, so a change to the setting applies to the next cleaning.
        int cleaning_index=sharedPreferences.getInt("clean",0);
        switch (cleaning_index){
            case 1:
                long cleaning_period_in_milliseconds=DateUtils.DAY_IN_MILLIS;
                start_cleaning(cleaning_period_in_milliseconds);
                break;
            case 2:
                cleaning_period_in_milliseconds=DateUtils.WEEK_IN_MILLIS;
                start_cleaning(cleaning_period_in_milliseconds);
                break;
            case 3:
                cleaning_period_in_milliseconds=DateUtils.DAY_IN_MILLIS*30;
                start_cleaning(cleaning_period_in_milliseconds);
                break;
         }
    }
    /**
     * cleaning_period_interval_in_milliseconds is how far back from now recordings are kept.
     */
    private void start_cleaning(long cleaning_period_interval_in_milliseconds){

        long now_time_in_millisecond=Calendar.getInstance().getTimeInMillis();
        // The cutoff is the current time minus the period; with the daily setting, anything
        // stamped more than 24 hours ago is removed.
        long time_before_it_recording_should_delete=now_time_in_millisecond-cleaning_period_interval_in_milliseconds;
        // Saving dierectory file

        File default_app_directory_file = new File(Environment.getExternalStorageDirectory(), getResources().getString(R.string.recording_directoty_name));
        String app_directory_path_string = sharedPreferences.getString(getResources().getString(R.string.saving_directory_path_pref_key), default_app_directory_file.getAbsolutePath());
        File app_directory_file=new File(app_directory_path_string);


        if(app_directory_file.exists()){
            File [] recorded_files=app_directory_file.listFiles();
            if(recorded_files!=null && recorded_files.length>0){
                for(File recorded_file : recorded_files){
                    try {
                        // file names end with _<recording time in ms>.<extension>
                        String file_name_string=recorded_file.getName();
                        // "in_5551234_1000.amr" becomes "in_5551234_1000", and then the text after
                        // the last '_' gives 1000. A name without '.' or without a number throws;
                        // the catch skips that file, so it is kept.
                        file_name_string = file_name_string.substring(0,file_name_string.lastIndexOf('.'));
                        long recording_time =Long.parseLong(file_name_string.substring(file_name_string.lastIndexOf('_')+1));
                        recording_time=recording_time-time_before_it_recording_should_delete;

                        // A negative difference means the file's time is before the cutoff. For
                        // example, with the daily period a file stamped two days ago gives -1 day
                        // and is deleted.
                        if(recording_time<0){
                            recorded_file.delete();}

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
