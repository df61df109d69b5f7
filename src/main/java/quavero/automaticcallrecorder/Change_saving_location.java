/*
 * Lets the user edit the folder recordings are saved to. The field starts with the saved path, or
 * the default folder under external storage. OK stores the text only if it names an existing,
 * writable directory; otherwise a toast names the first check that failed, and the screen stays
 * open for another try.
 */
package quavero.automaticcallrecorder;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

public class Change_saving_location extends AppCompatActivity {
    SharedPreferences sharedPreferences;
    EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        setContentView(R.layout.activity_change_saving_location);
        editText = findViewById(R.id.editText);

        // Computes the same default as CallRecordingService and CleaningService, so the path shown
        // is where recordings actually go.
        File default_app_directory_file = new File(Environment.getExternalStorageDirectory(), getResources().getString(R.string.recording_directoty_name));
        String app_directory_path_string = sharedPreferences.getString(getResources().getString(R.string.saving_directory_path_pref_key), default_app_directory_file.getAbsolutePath());
        editText.setText(app_directory_path_string);
    }



    public void on_cancel(View view){
        finish();
    }
    public void on_ok(View view){
        File new_entered_location_file=new File(editText.getText().toString());
        // All three checks must pass. The folder is never created here, unlike
        // CallRecordingService, which tries mkdir.
        if(new_entered_location_file.exists() && new_entered_location_file.canWrite() && new_entered_location_file.isDirectory()){
            SharedPreferences.Editor editor=sharedPreferences.edit();
            // The raw text is stored, and CallRecordingService and CleaningService both read it
            // back with new File.
            editor.putString(getResources().getString(R.string.saving_directory_path_pref_key),editText.getText().toString());
            editor.apply();
            finish();
        }else{
            // Messages are checked in order: a missing path first, then a file that is not a
            // directory. Otherwise the failing check was canWrite.
            if(!new_entered_location_file.exists())Toast.makeText(this ,R.string.directory_not_exist,Toast.LENGTH_LONG).show();
            else if (!new_entered_location_file.isDirectory())
                Toast.makeText(this, R.string.this_not_a_directory,Toast.LENGTH_LONG).show();
            else Toast.makeText(this ,R.string.the_app_cannot_write_to_this_folder,Toast.LENGTH_LONG).show();
        }
    }
}
