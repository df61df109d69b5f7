/*
 * Acts as a password gate in front of MainActivity. If protection is off (the default), it
 * forwards immediately. Otherwise OK compares the typed text with the stored password and opens
 * MainActivity on a match, or shows a toast and clears the field. Cancel closes the gate without
 * opening anything.
 */
package quavero.automaticcallrecorder;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class EnterPassworActivity extends AppCompatActivity {
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enter_passwordlayout);
        sharedPreferences= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if(!sharedPreferences.getBoolean(getResources().getString(R.string.is_password_protected_pref_key),false)){
            Intent intent=new Intent(this,MainActivity.class);
            startActivity(intent);
            // finish removes the gate from the back stack, so Back from MainActivity does not
            // return here.
            finish();
        }
    }
    public void on_ok(View view){

        EditText editText= findViewById(R.id.enter_passeditText2);
        String pass_string=editText.getText().toString();
        // If no password has been saved, the comparison uses the default given here. The
        // comparison is exact and case-sensitive.
        if(pass_string.equals(sharedPreferences.getString(getResources().getString(R.string.password_pref_key),"1234"))){
            Intent intent=new Intent(this,MainActivity.class);
            startActivity(intent);
            finish();

        }else{

            Toast.makeText(this, R.string.wrong_password, Toast.LENGTH_LONG).show();
            editText.setText("");
        }


    }
    public void on_cancel(View view){
        finish();
    }
}
