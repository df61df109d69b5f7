/*
 * Robolectric tests cover the launcher gate, MainActivity's settings screen and the screens it
 * opens: password entry, saving folder, password change, launcher-icon aliases and menu items.
 * Most tests build a MainActivity through main(), act on a view or menu item, pick a dialog item
 * with TestHost.choose or press a labelled button with TestHost.tap. They then check both the
 * stored preference and the label the screen shows. Several tests build the screen a second time
 * after a change, to show that switches and labels are read from the stored preferences and are
 * not only updated by the click.
 */
package quavero.automaticcallrecorder;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quavero.automaticcallrecorder.TestHost.choose;
import static quavero.automaticcallrecorder.TestHost.prefs;
import static quavero.automaticcallrecorder.TestHost.string;
import static quavero.automaticcallrecorder.TestHost.tap;

/** The password gate, the settings screen and the screens that it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Reads a TextView's current text, used to check the labels built from the preferences.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherEntryPassesToTheSettingsWhileProtectionIsOff() throws Exception {
        // launch returns the activity the launcher entry ends on; with protection off this is
        // MainActivity itself.
        Activity screen = StartApp.launch();
        assertTrue(screen instanceof MainActivity);
        assertTrue(((SwitchCompat) screen.findViewById(R.id.is_app_enabled_switch1)).isChecked());
        // The defaults are recording on and the label for all calls.
        assertEquals("Record calls: All", text(screen, R.id.which_call_to_record_textView));
    }

    @Test
    public void passwordGateOpensTheSettingsOnlyForThePassword() throws Exception {
        prefs().edit().putBoolean(string(R.string.is_password_protected_pref_key), true).commit();
        Activity gate = StartApp.launch();
        assertTrue(gate instanceof EnterPassworActivity);
        EditText field = (EditText) gate.findViewById(R.id.enter_passeditText2);

        // A wrong entry shows the wrong-password toast, clears the field and opens nothing.
        field.setText("12345");
        tap(gate, R.string.ok);
        assertEquals(string(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        assertEquals("", field.getText().toString());
        assertNull(shadowOf(gate).getNextStartedActivity());

        // With none stored, 1234 opens; once one is stored, only that one does.
        field.setText("1234");
        tap(gate, R.string.ok);
        // The accepted entry opens the settings and finishes the gate.
        assertEquals(MainActivity.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
        assertTrue(gate.isFinishing());

        // Once a password is stored, the earlier accepted entry no longer opens the settings.
        prefs().edit().putString(string(R.string.password_pref_key), "secret").commit();
        gate = Robolectric.buildActivity(EnterPassworActivity.class).setup().get();
        field = (EditText) gate.findViewById(R.id.enter_passeditText2);
        field.setText("1234");
        tap(gate, R.string.ok);
        assertNull(shadowOf(gate).getNextStartedActivity());
        field.setText("secret");
        tap(gate, R.string.ok);
        assertEquals(MainActivity.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());

        gate = Robolectric.buildActivity(EnterPassworActivity.class).setup().get();
        // Cancel finishes the gate without opening anything.
        tap(gate, R.string.cancel);
        assertTrue(gate.isFinishing());
        assertNull(shadowOf(gate).getNextStartedActivity());
    }

    @Test
    public void switchesShowTheStoredValueAndSaveAChange() {
        // The keys, ids and defaults line up by index; two of the keys are literal strings, not
        // resources.
        String[] keys = {"active", string(R.string.is_password_protected_pref_key), string(R.string.note_on_recording_pref_key),
                string(R.string.show_post_call_dialog_pref_key), "fb"};
        int[] ids = {R.id.is_app_enabled_switch1, R.id.password_switch1, R.id.notificaion_on_recording_switch1,
                R.id.post_call_message_switch1, R.id.enable_floating_start_recording_button_switch1};
        boolean[] defaults = {true, false, true, false, false};
        MainActivity activity = main();
        for (int i = 0; i < ids.length; i++) {
            SwitchCompat switchCompat = (SwitchCompat) activity.findViewById(ids[i]);
            assertEquals(keys[i], defaults[i], switchCompat.isChecked());
            // Each click flips the switch and saves it; the read uses the default as its fallback,
            // so a missing save would fail the check.
            switchCompat.performClick();
            assertEquals(keys[i], !defaults[i], prefs().getBoolean(keys[i], defaults[i]));
        }
        // A new screen must show the flipped values read back from the preferences.
        activity = main();
        for (int i = 0; i < ids.length; i++) {
            assertEquals(keys[i], !defaults[i], ((SwitchCompat) activity.findViewById(ids[i])).isChecked());
        }
    }

    @Test
    public void choiceDialogsSaveTheChosenItemAndUpdateTheLabel() {
        MainActivity activity = main();
        activity.findViewById(R.id.which_call_to_record_textView).performClick();
        // Item 3 is stored as index 3 and the label shows its text for the recording list.
        choose(3);
        assertEquals(3, prefs().getInt(string(R.string.which_call_to_record_pref_key), 0));
        assertEquals("Record calls: Numbers in the recording list", text(activity, R.id.which_call_to_record_textView));

        activity.findViewById(R.id.audio_source_textView).performClick();
        choose(2);
        assertEquals(2, prefs().getInt(string(R.string.recording_source_pref_key), 0));
        assertEquals("Audio source: Voice communication", text(activity, R.id.audio_source_textView));

        // The format dialog opens from a view carrying this text; the format is stored as its
        // extension string, item 1 giving 3gp and item 0 amr.
        tap(activity, R.string.recording_formate);
        choose(1);
        assertEquals("3gp", prefs().getString(string(R.string.recording_extension_pref_key), null));
        tap(activity, R.string.recording_formate);
        choose(0);
        assertEquals("amr", prefs().getString(string(R.string.recording_extension_pref_key), null));

        tap(activity, R.string.auto_cleaning);
        choose(2);
        // The cleaning choice is stored as its index under the literal key "clean", which
        // CleaningService and MainActivity's back button read.
        assertEquals(2, prefs().getInt("clean", 0));

        // The labels are built the same way when the screen opens again.
        activity = main();
        assertEquals("Record calls: Numbers in the recording list", text(activity, R.id.which_call_to_record_textView));
        assertEquals("Audio source: Voice communication", text(activity, R.id.audio_source_textView));
    }

    @Test
    public void launcherIconChoiceSwitchesTheAliases() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager packageManager = context.getPackageManager();
        // The two launcher aliases are named by class name; choosing an icon switches which one is
        // enabled.
        ComponentName main = new ComponentName(context, "quavero.automaticcallrecorder.Main");
        ComponentName secret = new ComponentName(context, "quavero.automaticcallrecorder.Secret");
        MainActivity activity = main();

        activity.findViewById(R.id.select_icon_textView).performClick();
        // Item 1 disables the main alias and enables the other one, so the launcher query finds
        // that one alone.
        choose(1);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packageManager.getComponentEnabledSetting(main));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packageManager.getComponentEnabledSetting(secret));
        assertTrue(text(activity, R.id.select_icon_textView).startsWith("Launcher icon: Note icon"));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        assertEquals(secret.getClassName(), packageManager.queryIntentActivities(launcher, 0).get(0).activityInfo.name);
        assertEquals(1, packageManager.queryIntentActivities(launcher, 0).size());

        activity.findViewById(R.id.select_icon_textView).performClick();
        // Item 0 switches back.
        choose(0);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packageManager.getComponentEnabledSetting(main));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packageManager.getComponentEnabledSetting(secret));
        assertTrue(text(activity, R.id.select_icon_textView).startsWith("Launcher icon: App icon"));
    }

    @Test
    public void savingLocationDialogSavesTheDefaultFolder() {
        // A stored path is replaced by the default folder, CallRecordings under external storage,
        // when item 0 is chosen.
        prefs().edit().putString(string(R.string.saving_directory_path_pref_key), "/elsewhere").commit();
        MainActivity activity = main();
        activity.findViewById(R.id.saving_location_textView).performClick();
        choose(0);
        String folder = new File(android.os.Environment.getExternalStorageDirectory(), "CallRecordings").getAbsolutePath();
        assertEquals(folder, prefs().getString(string(R.string.saving_directory_path_pref_key), null));
        assertEquals("Saving location: " + folder, text(activity, R.id.saving_location_textView));
    }

    @Test
    public void changeSavingLocationSavesOnlyAnExistingFolder() throws Exception {
        String key = string(R.string.saving_directory_path_pref_key);
        Activity screen = Robolectric.buildActivity(Change_saving_location.class).setup().get();
        EditText field = (EditText) screen.findViewById(R.id.editText);

        // A missing path and a plain file each get their own toast; neither saves a preference nor
        // finishes the screen.
        field.setText(new File(folder.getRoot(), "missing").getPath());
        tap(screen, R.string.ok);
        assertEquals(string(R.string.directory_not_exist), ShadowToast.getTextOfLatestToast());
        field.setText(folder.newFile("a.amr").getPath());
        tap(screen, R.string.ok);
        assertEquals(string(R.string.this_not_a_directory), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains(key));
        assertFalse(screen.isFinishing());

        // An existing folder is saved and the screen finishes.
        field.setText(folder.getRoot().getPath());
        tap(screen, R.string.ok);
        assertEquals(folder.getRoot().getPath(), prefs().getString(key, null));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void passwordChangeGivesEachFailureItsMessage() {
        Activity screen = Robolectric.buildActivity(PassWordChangeActivity.class).setup().get();
        String[][] cases = {
                {"0000", "abc", "abc", string(R.string.old_pass_is_not_correct)},
                {"1234", "a", "a", string(R.string.short_pass)},
                {"1234", "abc", "abd", string(R.string.two_pass_not_identical)},
        };
        // Each case fails one check: a wrong old password, a one-character new one, and a retyped
        // one that differs; each shows its toast and stores nothing.
        for (String[] entry : cases) {
            ((EditText) screen.findViewById(R.id.old_passeditText2)).setText(entry[0]);
            ((EditText) screen.findViewById(R.id.new_passeditText3)).setText(entry[1]);
            ((EditText) screen.findViewById(R.id.retype_passeditText4)).setText(entry[2]);
            tap(screen, R.string.ok);
            assertEquals(entry[3], ShadowToast.getTextOfLatestToast());
            assertFalse(prefs().contains(string(R.string.password_pref_key)));
        }
        ((EditText) screen.findViewById(R.id.retype_passeditText4)).setText("abc");
        tap(screen, R.string.ok);
        assertEquals(string(R.string.new_pass_saved), ShadowToast.getTextOfLatestToast());
        assertEquals("abc", prefs().getString(string(R.string.password_pref_key), null));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void menuOpensTheListsAndSharesTheApp() throws Exception {
        MainActivity activity = main();
        // The action_settings item opens the recordings list and the numbers item opens the
        // numbers list.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(RecordedCallsListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_recoding_numbers);
        assertEquals(RecordingListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The provider hands its intent to the support library's chooser model of its history file.
        Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
        // The model class and its methods are reached by reflection; setAccessible lets the calls
        // through even where a member is not public.
        Method get = model.getMethod("get", Context.class, String.class);
        get.setAccessible(true);
        Method getIntent = model.getMethod("getIntent");
        getIntent.setAccessible(true);
        // The history file name must match the share provider's so that get returns the model
        // holding its intent.
        Intent share = (Intent) getIntent.invoke(get.invoke(null, activity, "share_history.xml"));
        // The share intent is a plain send carrying a text extra with the app's name and its store
        // page.
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Call Recorder https://play.google.com/store/apps/details?id=quavero.automaticcallrecorder",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
