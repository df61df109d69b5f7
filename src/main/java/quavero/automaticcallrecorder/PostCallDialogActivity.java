/*
 * Lets the user keep or discard a just-recorded file whose path arrives as the "path" intent
 * extra: on_no deletes that file and closes, while on_yes only closes.
 */
package quavero.automaticcallrecorder;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.io.File;

public class PostCallDialogActivity extends AppCompatActivity {
    String recorded_file_path;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_call_dialog);
        // The starting intent must carry "path", because on_no builds a File from this value.
        recorded_file_path = getIntent().getStringExtra("path");
    }

    public void on_no(View view) {
        File file = new File(recorded_file_path);
        file.delete();
         finish();
    }

    public void on_yes(View view) {
        finish();
    }
}
