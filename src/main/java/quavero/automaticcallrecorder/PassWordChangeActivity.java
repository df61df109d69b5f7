/*
 * Replaces the stored password after checking the old one, using the same default preferences that
 * MainActivity uses. on_ok reads all three fields, compares the old entry with the stored
 * password, then requires a new password of at least two characters, typed the same way twice. It
 * saves the new password with commit and closes the screen only when that write succeeds. Each
 * failed check shows its own toast and keeps the screen open, and on_cancel just closes.
 */
package quavero.automaticcallrecorder;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class PassWordChangeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass_word_change);
    }

    public void on_cancel(View view) {
        finish();
    }

    public void on_ok(View view) {
        EditText old_pass_edittext = findViewById(R.id.old_passeditText2);
        EditText new_pass_editext = findViewById(R.id.new_passeditText3);
        EditText retyped_pass_edittext = findViewById(R.id.retype_passeditText4);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // When no password has been stored yet, the old field must match a built-in default
        // literal.
        String old_password = sharedPreferences.getString(getResources().getString(R.string.password_pref_key),"1234");

        if (old_pass_edittext.getText().toString().equals(old_password))
        {
            String new_pass = new_pass_editext.getText().toString();
            String retyped_pass = retyped_pass_edittext.getText().toString();
            // length > 1 means at least two characters: "ab" passes, while "a" or an empty field
            // gets the short_pass toast.
            if (new_pass.length()> 1 && new_pass.equals(retyped_pass))
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(getResources().getString(R.string.password_pref_key),new_pass);
                // commit writes synchronously and reports success; if it fails, no toast is shown
                // and the screen stays open.
                if (editor.commit())
                {
                    Toast.makeText(this, R.string.new_pass_saved,Toast.LENGTH_LONG).show();
                    finish();
                }
            }
            else if (new_pass.length()<=1)
            {
                Toast.makeText(this,R.string.short_pass,Toast.LENGTH_LONG).show();
            }
            else
            {
                Toast.makeText(this,R.string.two_pass_not_identical,Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.old_pass_is_not_correct,Toast.LENGTH_LONG).show();
        }
    }
}
