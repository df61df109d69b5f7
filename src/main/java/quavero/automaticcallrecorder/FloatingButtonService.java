/*
 * Shows an image button at the top-left corner, drawn over other apps, for as long as the service
 * runs. Tapping it sets CallRecordingService.record_any_way and starts CallRecordingService; that
 * service skips its which-call filter and then stops this one. CallReceiver and
 * CallRecordingService start and stop this service around calls, and onDestroy removes the overlay
 * view.
 */
package quavero.automaticcallrecorder;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

public class FloatingButtonService extends Service {
    public FloatingButtonService() {
    }
    WindowManager windowManager;
    ImageButton imageButton;


    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            if (windowManager != null) {
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

                imageButton = (ImageButton) layoutInflater.inflate(R.layout.start_recording_image_button, null);
                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The flag must be set before startService so that
                        // CallRecordingService.onCreate sees it. If the recording service is
                        // already running, onCreate does not run again.
                        CallRecordingService.record_any_way=true;
                        Intent intent=new Intent(FloatingButtonService.this,CallRecordingService.class);
                        startService(intent);
                    }
                });
                // A TYPE_PHONE window that wraps its content and is drawn over other apps.
                // FLAG_NOT_FOCUSABLE keeps key input with the app underneath, and TRANSLUCENT
                // allows a transparent background.
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_FULLSCREEN, PixelFormat.TRANSLUCENT);
                layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                windowManager.addView(imageButton, layoutParams);


            } else {
                stopSelf();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    @Override
    public void onDestroy() {
        try {
            // Wrapped in try because windowManager or imageButton may be null, or the view may
            // never have been added, if onCreate stopped early or failed.
            windowManager.removeView(imageButton);
        } catch (Exception e) {
            e.printStackTrace();
        }
        windowManager = null;
        imageButton = null;
        super.onDestroy();
    }
}
