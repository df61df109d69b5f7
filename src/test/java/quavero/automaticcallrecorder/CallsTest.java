/*
 * Robolectric tests drive the call-recording path: broadcasts sent through the application reach
 * the call receiver, CallRecordingService is built directly with a controller, and the floating
 * button, the post-call dialog and CleaningService are checked. CallRecordingService keeps the
 * call's number and the record-anyway flag in static fields that outlive a single test, so each
 * test first points the saving folder at a fresh temporary folder and clears that flag. The
 * helpers send a broadcast and then drain the main looper so the receiver has run before anything
 * is asserted. They then take the next started or stopped service from the shadow application's
 * queues, so each assertion uses up one entry, in order.
 */
package quavero.automaticcallrecorder;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaRecorder;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quavero.automaticcallrecorder.TestHost.prefs;
import static quavero.automaticcallrecorder.TestHost.string;
import static quavero.automaticcallrecorder.TestHost.tap;

/** Call broadcasts, recording, the floating button, the post-call dialog and cleaning. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    /**
     * Each test gets an empty folder that is deleted afterwards; it serves both as the saving
     * directory and as the place where test recordings are created.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void savingFolder() {
        // commit returns only once the value is stored, so a service or receiver created right
        // after reads the temporary folder.
        prefs().edit().putString(string(R.string.saving_directory_path_pref_key), folder.getRoot().getPath()).commit();
        // The floating button path sets this static flag; resetting it stops a test that leaves it
        // true from making the next test record a call its filter would skip.
        CallRecordingService.record_any_way = false;
    }

    private void broadcast(String action, String state, String number) {
        // Both number extras carry the same value, so one helper serves the outgoing-call
        // broadcast and the phone-state broadcast; the state is null for the outgoing call.
        Intent intent = new Intent(action).putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(Intent.EXTRA_PHONE_NUMBER, number).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(intent);
        // The broadcast is queued on the main looper, so idling the looper delivers it to the
        // receiver before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private void phoneState(String state, String number) {
        broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED, state, number);
    }

    private String started() {
        // getNextStartedService removes the entry it returns and gives null when the queue is
        // empty, which the tests use to show that nothing was started.
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private String stopped() {
        Intent intent = shadowOf(app).getNextStoppedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * The static number is set before create so the service sees it when naming the file;
     * startCommand passes flags 0 and start id 1.
     */
    private static ServiceController<CallRecordingService> record(String number) {
        CallRecordingService.phone_number_string = number;
        return Robolectric.buildService(CallRecordingService.class).create().startCommand(0, 1);
    }

    @Test
    public void receiverRecordsTheCallWhileRecordingIsActive() {
        // For an outgoing call the receiver stores the number with an out_ prefix and starts
        // recording at once.
        broadcast(Intent.ACTION_NEW_OUTGOING_CALL, null, "555");
        assertEquals(CallRecordingService.class.getName(), started());
        assertEquals("out_555", CallRecordingService.phone_number_string);

        // Ringing only stores the in_-prefixed number; the service starts later, on off-hook,
        // which is why nothing has been started yet.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "777");
        assertEquals("in_777", CallRecordingService.phone_number_string);
        assertNull(started());
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertEquals(CallRecordingService.class.getName(), started());

        // Going idle stops the recording service and then the floating button service; the two
        // assertions depend on that order in the queue.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(CallRecordingService.class.getName(), stopped());
        assertEquals(FloatingButtonService.class.getName(), stopped());
    }

    @Test
    public void receiverShowsTheFloatingButtonWhileRecordingIsOff() {
        // With recording off and the floating button off by default, a call starts nothing.
        prefs().edit().putBoolean("active", false).commit();
        broadcast(Intent.ACTION_NEW_OUTGOING_CALL, null, "555");
        assertNull(started());

        // Once fb is true, every call state starts the floating button instead of recording, and
        // the prefixed number is still stored so a tap on the button can record that call.
        prefs().edit().putBoolean("fb", true).commit();
        broadcast(Intent.ACTION_NEW_OUTGOING_CALL, null, "555");
        assertEquals(FloatingButtonService.class.getName(), started());
        assertEquals("out_555", CallRecordingService.phone_number_string);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "777");
        assertEquals(FloatingButtonService.class.getName(), started());
        assertEquals("in_777", CallRecordingService.phone_number_string);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertEquals(FloatingButtonService.class.getName(), started());

        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(CallRecordingService.class.getName(), stopped());
        assertEquals(FloatingButtonService.class.getName(), stopped());
    }

    @Test
    public void recordingNamesTheFileSetsTheRecorderAndFollowsUpOnStop() {
        // Format 3gp, source index 1, the post-call dialog and cleaning index 1 are expected to
        // give MIC, THREE_GPP, a dialog and a cleaning run after the stop.
        prefs().edit().putString(string(R.string.recording_extension_pref_key), "3gp").putInt(string(R.string.recording_source_pref_key), 1)
                .putBoolean(string(R.string.show_post_call_dialog_pref_key), true).putInt("clean", 1).commit();
        ServiceController<CallRecordingService> controller = record("out_555");
        CallRecordingService service = controller.get();
        assertEquals(folder.getRoot(), service.recorded_call_file.getParentFile());
        // The name is the prefixed number, an underscore, a 13-digit time stamp and the chosen
        // extension.
        assertTrue(service.recorded_call_file.getName(), service.recorded_call_file.getName().matches("out_555_\\d{13}\\.3gp"));
        MediaRecorder recorder = service.mediaRecorder;
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(recorder).getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, shadowOf(recorder).getOutputFormat());
        assertEquals(service.recorded_call_file.getPath(), shadowOf(recorder).getOutputPath());
        // The recording state shows that the recorder was both prepared and started.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        // The recording notification is on by default, so the service runs in the foreground with
        // the recording text.
        assertEquals(string(R.string.recording), shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());

        // Destroying the service releases the recorder, opens the dialog with the file path as its
        // extra, and starts cleaning because the clean index is not zero.
        controller.destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(PostCallDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(service.recorded_call_file.getPath(), dialog.getStringExtra("path"));
        assertEquals(CleaningService.class.getName(), started());
    }

    @Test
    public void recordingByDefaultUsesAmrAndTheVoiceCallWithoutFollowUps() {
        // With the other preferences left at their defaults, the expected format is amr from the
        // voice-call source; with the notification off there is no foreground notification, and
        // nothing is started after the stop.
        prefs().edit().putBoolean(string(R.string.note_on_recording_pref_key), false).commit();
        ServiceController<CallRecordingService> controller = record("in_777");
        CallRecordingService service = controller.get();
        assertTrue(service.recorded_call_file.getName().matches("in_777_\\d{13}\\.amr"));
        assertEquals(MediaRecorder.AudioSource.VOICE_CALL, shadowOf(service.mediaRecorder).getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.RAW_AMR, shadowOf(service.mediaRecorder).getOutputFormat());
        assertNull(shadowOf(service).getLastForegroundNotification());
        controller.destroy();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(started());
    }

    @Test
    public void whichCallsFilterDecidesAndASkippedCallGetsTheFloatingButton() throws Exception {
        // Ann with 555 goes into the fake contacts table and 888 into the app's recording-list
        // table, so each filter has a number it matches and one it does not.
        SQLiteDatabase contacts = TestHost.providers();
        TestHost.insert(contacts, "phone_lookup", "display_name", "Ann", "number", "555");
        SQLiteDatabase numbers = SQLiteDatabase.openDatabase(TestHost.database().getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        TestHost.insert(numbers, "r_numbers", "numbers", "888");
        numbers.close();
        prefs().edit().putBoolean("fb", true).commit();
        // which-calls index, number, recorded
        Object[][] cases = {{1, "in_555", true}, {1, "in_777", false}, {2, "in_555", false}, {2, "out_777", true},
                {3, "out_888", true}, {3, "out_555", false}};
        // Traced from the cases: index 1 records only contacts (555 yes, 777 no), index 2 records
        // only numbers that are not contacts (777 yes, 555 no), and index 3 records only listed
        // numbers (888 yes, 555 no).
        for (Object[] entry : cases) {
            prefs().edit().putInt(string(R.string.which_call_to_record_pref_key), (Integer) entry[0]).commit();
            ServiceController<CallRecordingService> controller = record((String) entry[1]);
            String what = Arrays.toString(entry);
            // A skipped call leaves recording_start false and makes the service stop itself.
            assertEquals(what, entry[2], controller.get().recording_start);
            assertEquals(what, !(Boolean) entry[2], shadowOf(controller.get()).isStoppedBySelf());
            controller.destroy();
            // When the call was skipped and fb is on, destroying the service starts the floating
            // button; a recorded call starts nothing, since no dialog or cleaning is set.
            assertEquals(what, (Boolean) entry[2] ? null : FloatingButtonService.class.getName(), started());
        }
    }

    @Test
    public void floatingButtonRecordsTheSkippedCallAnyway() {
        // Index 1 records contacts only and 777 is not a contact, so the normal filter would skip
        // this call.
        prefs().edit().putInt(string(R.string.which_call_to_record_pref_key), 1).commit();
        CallRecordingService.phone_number_string = "in_777";
        ServiceController<FloatingButtonService> button = Robolectric.buildService(FloatingButtonService.class).create();
        WindowManager windowManager = button.get().windowManager;
        // On create the service adds exactly one view, its image button, to the window manager.
        assertEquals(Arrays.asList(button.get().imageButton), ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews());

        // The click starts the recording service with record_any_way set; the service built next
        // records despite the filter and clears the flag, and the button service stops itself.
        button.get().imageButton.performClick();
        assertEquals(CallRecordingService.class.getName(), started());
        CallRecordingService service = Robolectric.buildService(CallRecordingService.class).create().get();
        assertTrue(service.recording_start);
        assertFalse(CallRecordingService.record_any_way);
        assertEquals(FloatingButtonService.class.getName(), stopped());

        // Destroying the button service removes its view from the window.
        button.destroy();
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().isEmpty());
    }

    @Test
    public void postCallDialogDeletesTheRecordingOnlyOnNo() throws Exception {
        // The dialog acts only on the path extra, so any file in the folder will do.
        File recording = folder.newFile("in_777_1000.amr");
        Intent intent = new Intent(app, PostCallDialogActivity.class).putExtra("path", recording.getPath());
        PostCallDialogActivity dialog = Robolectric.buildActivity(PostCallDialogActivity.class, intent).setup().get();
        // Yes keeps the file and No deletes it; both finish the dialog.
        tap(dialog, R.string.yes);
        assertTrue(recording.exists());
        assertTrue(dialog.isFinishing());

        dialog = Robolectric.buildActivity(PostCallDialogActivity.class, intent).setup().get();
        tap(dialog, R.string.no);
        assertFalse(recording.exists());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void cleaningDeletesRecordingsOlderThanThePeriod() throws Exception {
        // The ages are one hour, 2 days, 10 days and 40 days; each file name embeds now minus its
        // age as the time stamp, and the extensions alternate so that both formats are covered.
        long now = System.currentTimeMillis(), day = 24 * 3600 * 1000L;
        long[] ages = {day / 24, 2 * day, 10 * day, 40 * day};
        // For each cleaning index, which of the ages above are kept
        boolean[][] kept = {{true, true, true, true}, {true, false, false, false}, {true, true, false, false}, {true, true, true, false}};
        // Traced from the table: index 0 deletes nothing, index 1 keeps only the hour-old file,
        // index 2 also keeps the 2-day file, and index 3 deletes only the 40-day file.
        for (int index = 0; index < kept.length; index++) {
            File[] files = new File[ages.length];
            for (int i = 0; i < ages.length; i++) files[i] = folder.newFile("out_555_" + (now - ages[i]) + (i % 2 == 0 ? ".amr" : ".3gp"));
            // A name that is not a recording and a recording name with no numeric time must both
            // survive every period; the index in the names avoids a clash, because newFile fails
            // on an existing file.
            File other = folder.newFile("notes" + index + ".txt"), untimed = folder.newFile("in_555_x" + index + ".amr");
            prefs().edit().putInt("clean", index).commit();
            CleaningService service = Robolectric.buildService(CleaningService.class).create().get();
            // Calling onHandleIntent directly runs the cleaning on the test thread, so the
            // deletions are done before the checks.
            service.onHandleIntent(new Intent(app, CleaningService.class));
            for (int i = 0; i < ages.length; i++) {
                assertEquals("index " + index + ", age " + ages[i], kept[index][i], files[i].exists());
                // Survivors are removed so that each index starts with a fresh set of files.
                files[i].delete();
            }
            assertTrue(other.exists() && untimed.exists());
        }
    }

    @Test
    public void backFromTheSettingsStartsCleaningWhenSet() {
        // With the default clean index, going back from the settings starts nothing; with index 3
        // it starts cleaning.
        Robolectric.buildActivity(MainActivity.class).setup().get().onBackPressed();
        assertNull(started());
        prefs().edit().putInt("clean", 3).commit();
        Robolectric.buildActivity(MainActivity.class).setup().get().onBackPressed();
        assertEquals(CleaningService.class.getName(), started());
    }
}
