/*
 * Reacts to outgoing-call and phone-state broadcasts by driving CallRecordingService and
 * FloatingButtonService. When the "active" preference is on, the default, it stores the dialed or
 * ringing number with an "out_" or "in_" prefix in CallRecordingService's static
 * phone_number_string, starts recording when a call is dialed or goes off-hook, and stops both
 * services when the phone returns to idle. When "active" is off but "fb" is on, it starts
 * FloatingButtonService instead, so the user can begin a recording by hand. The number must be
 * stored before the service starts, because CallRecordingService.onCreate copies it only once.
 */
package quavero.automaticcallrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

public class CallReceiver extends BroadcastReceiver {
    public CallReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        //shared Preferencess
        SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(context);
        // "active" defaults to true, so automatic recording runs until the user turns it off; the
        // floating-button branch runs only when it is off.
        if(sharedPreferences.getBoolean("active",true)) {
            String action_string = intent.getAction();
            // Outgoing call
            if (action_string != null && action_string.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {

                // A missing number becomes "", so the stored value is just "out_".
                // CallRecordingService later strips everything up to the first underscore to get
                // the bare number.
                String phone_numbreString = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                if (phone_numbreString == null) phone_numbreString = "";
                // Dialing 5551234 stores "out_5551234". This must happen before startService,
                // because the service reads the field only in onCreate.
                CallRecordingService.phone_number_string = "out_" + phone_numbreString;
                Intent start_recording_intent = new Intent(context, CallRecordingService.class);
                context.startService(start_recording_intent);

                // Incoming call
            } else {

                // Any broadcast that is not an outgoing call is handled as a phone-state change.
                String phone_state_String = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                // Tow types of incoming call
                if (phone_state_String.equals(TelephonyManager.EXTRA_STATE_RINGING)) {

                    String incoming_phone_numbreString = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    if (incoming_phone_numbreString == null)
                        incoming_phone_numbreString = "";

                    // Ringing only records the number. Recording starts later, when the state
                    // moves to off-hook and reaches the final else branch.
                    CallRecordingService.phone_number_string = "in_" + incoming_phone_numbreString;

                } else if (phone_state_String.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    // Stopping the service runs its onDestroy, which stops the recorder and
                    // finishes the file. The floating button is removed as well.
                    Intent stop_recording_intent = new Intent(context, CallRecordingService.class);
                    context.stopService(stop_recording_intent);

                    Intent floating_button_intent= new Intent(context,FloatingButtonService.class);
                    try {
                        context.stopService(floating_button_intent);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                } else {
                    // for 2 type of incoming or 3rd type that action is still off hock
                    Intent start_recording_intent = new Intent(context, CallRecordingService.class);
                    context.startService(start_recording_intent);
                }
            }
        }else if(sharedPreferences.getBoolean("fb",false)){
            // Floating-button mode: the number is still stored, so a recording started from the
            // button gets a prefixed file name.
            String action_string = intent.getAction();
            // Outgoing call
            if (action_string != null && action_string.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {

                String phone_numbreString = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                if(phone_numbreString == null )phone_numbreString = "";
                CallRecordingService.phone_number_string= "out_"+phone_numbreString ;
                // start floating button service
                Intent start_floating_service=new Intent(context,FloatingButtonService.class);
                context.startService(start_floating_service);

                // Incoming call
            }
            else {
                String phone_state_String = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

                // Tow types of incoming call
                if (phone_state_String.equals(TelephonyManager.EXTRA_STATE_RINGING)) {

                    String incoming_phone_numbreString=intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    if(incoming_phone_numbreString == null )incoming_phone_numbreString = "";

                    CallRecordingService.phone_number_string= "in_"+incoming_phone_numbreString ;
                    // start floating button service
                    Intent start_float_service= new Intent(context,FloatingButtonService.class);
                    // In this mode the button appears while the phone is still ringing.
                    context.startService(start_float_service);


                }
                else if(phone_state_String.equals(TelephonyManager.EXTRA_STATE_IDLE)){

                    // The recording service is stopped here too, in case the user started one from
                    // the button during the call.
                    Intent stop_recording_intent=new Intent(context,CallRecordingService.class);
                    try {
                        context.stopService(stop_recording_intent);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    Intent floating_button_intent=new Intent(context,FloatingButtonService.class);
                    try {
                        context.stopService(floating_button_intent);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }else {
                    // for 2 type of incoming or 3rd type that action is still off hock
                    Intent start_float_service= new Intent(context,FloatingButtonService.class);
                    // Off-hook also shows the button. If the button service is already running,
                    // its onCreate is not run again, so no second button is added.
                    context.startService(start_float_service);
                }
            }
        }
    }
}
