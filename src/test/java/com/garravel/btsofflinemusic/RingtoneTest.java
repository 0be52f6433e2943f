/*
 * Checks the context menu entries that make a track the default ringtone, notification sound or
 * alarm sound, stepping through the permission dialogs and refusal toasts a user would meet. Each
 * test launches with external storage mounted, long-presses a row and clicks an entry in the
 * latest alert dialog. Success is read back from RingtoneManager: the default URI for the type
 * must become a media store row holding the track's bytes. Idling only the main looper leaves
 * started services queued, so the permission tests can assert that nothing started before consent.
 */
package com.garravel.btsofflinemusic;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Set a track as ringtone, notification sound or alarm from the row's context menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class RingtoneTest {
    /**
     * Labels compared with the text of the context menu entries.
     */
    private static final String RINGTONE = "Set as ringtone", NOTIFICATION = "Set as notification sound", ALARM = "Set as alarm sound";
    /**
     * Granted or left ungranted per test, to reach each path of the storage request.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final Device device = new Device();
    private Audio572677 activity;
    private HttpServer server;

    @Before
    public void launch() {
        // Mounted is the starting state. The refusal test later removes storage to reach the
        // no-storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = device.launch().get();
    }

    @After
    public void stopServer() {
        // Only the first test creates the server.
        if (server != null)
            server.stop(0);
    }

    @Test
    public void eachEntrySetsThatDefaultSoundToTheTrack() throws Exception {
        byte[] episode = bytes(activity.getAssets().open("morning_walk.ogg"));
        // The alarm is expected to fetch row 2 from this server. The handler serves morning_walk's
        // bytes as episode_one.ogg with the length sent up front, then closes the exchange.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/podcast/episode_one.ogg", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, episode.length);
            exchange.getResponseBody().write(episode);
            exchange.close();
        });
        server.start();
        // With storage granted and no settings mode set, no confirmation dialog appears, which the
        // last assert checks.
        shadowOf(device.app).grantPermissions(STORAGE);

        pick(0, RINGTONE);
        pick(1, NOTIFICATION);
        pick(2, ALARM);

        assertSoundIs(RingtoneManager.TYPE_RINGTONE, bytes(activity.getAssets().open("morning_walk.ogg")));
        assertSoundIs(RingtoneManager.TYPE_NOTIFICATION, bytes(activity.getAssets().open("evening_rain.ogg")));
        assertSoundIs(RingtoneManager.TYPE_ALARM, episode);
        assertNoConfirmDialog();
    }

    @Test
    public void withoutTheSettingsPermissionTheSettingsScreenComesFirst() throws Exception {
        shadowOf(device.app).grantPermissions(STORAGE);
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // MODE_ERRORED for WRITE_SETTINGS makes the notification entry ask first and then open the
        // system settings screen for this package.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);

        Intent settings = confirmAndOpenSettings();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.garravel.btsofflinemusic", settings.getDataString());
        // Coming back canceled while the mode is still errored starts nothing.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        idle();
        assertNothingStarted();

        settings = confirmAndOpenSettings();
        // The permission is granted while the user is on the settings screen. The same canceled
        // result now goes on to set the sound, so the outcome follows the permission, not the
        // result code.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertSoundIs(RingtoneManager.TYPE_NOTIFICATION, bytes(activity.getAssets().open("evening_rain.ogg")));
    }

    @Test
    public void theStoragePermissionIsAskedBeforeTheServiceStarts() throws Exception {
        // With the rationale flag set, the explanation dialog comes first, and no request is made
        // until its positive button is pressed.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        pick(0, ALARM);
        assertEquals(activity.getString(R.string.file_save_permission_request), message());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        button(DialogInterface.BUTTON_POSITIVE);
        assertNothingStarted();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(request.requestedPermissions));
        answer(request, PackageManager.PERMISSION_DENIED);
        assertNothingStarted();

        // Without a rationale, the system request is made at once with no dialog. assertNotSame
        // confirms it is a new request, and granting both the shadow permission and the answer
        // lets the alarm be set.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        pick(0, ALARM);
        assertNoConfirmDialog();
        assertNotSame(request, request = shadowOf(activity).getLastRequestedPermission());
        shadowOf(device.app).grantPermissions(STORAGE);
        answer(request, PackageManager.PERMISSION_GRANTED);
        assertSoundIs(RingtoneManager.TYPE_ALARM, bytes(activity.getAssets().open("morning_walk.ogg")));
    }

    @Test
    public void refusalsShowTheirToastsAndStartNothing() {
        shadowOf(device.app).grantPermissions(STORAGE);
        pick(3, NOTIFICATION);
        assertEquals("A live stream can't be set as notification sound.", ShadowToast.getTextOfLatestToast());

        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
        // The menu is opened before the phone type changes, so it still lists the ringtone entry.
        // Clicking that entry then gives the no-phone toast, and a menu opened afterwards leaves
        // it out.
        openMenu(0);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        click(RINGTONE);
        assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());
        openMenu(0);
        assertEquals(-1, indexOf(RINGTONE));
        assertNotEquals(-1, indexOf(NOTIFICATION));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(0, ALARM);
        assertEquals("No external storage to save the alarm sound on.", ShadowToast.getTextOfLatestToast());
        assertNothingStarted();
    }

    private Intent confirmAndOpenSettings() {
        pick(1, NOTIFICATION);
        assertEquals(activity.getString(R.string.write_settings_permission_request), message());
        button(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // 50 is the request code the activity uses for the settings screen. The intent is returned
        // so the test can answer it through receiveResult.
        assertEquals(50, started.requestCode);
        return started.intent;
    }

    /** Long-presses the row and picks the entry from its context menu, as a person does. */
    private void pick(int row, String entry) {
        openMenu(row);
        click(entry);
    }

    private void openMenu(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A true return means the long press was handled and opened the row's menu.
        assertTrue(list.getChildAt(row).performLongClick());
    }

    private void click(String entry) {
        // -1 means the entry is not listed; the assert message names it.
        int index = indexOf(entry);
        assertNotEquals(entry, -1, index);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    private int indexOf(String entry) {
        // Reads the latest alert dialog, so the context menu must be the most recent one.
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        for (int i = 0; i < items.getCount(); ++i)
            if (entry.equals(items.getItem(i).toString()))
                return i;
        return -1;
    }

    private String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void button(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** The system's answer to a permission request, delivered as the system delivers it. */
    private void answer(ShadowActivity.PermissionsRequest request, int result) {
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result });
        // The "@android:requestPermissions:" who routes this result to the activity's permission
        // callback rather than onActivityResult. Names and results are paired by position, with
        // one of each.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        idle();
    }

    /** The last dialog shown is the context menu. */
    private static void assertNoConfirmDialog() {
        assertSame(ShadowAlertDialog.getLatestAlertDialog(), ShadowDialog.getLatestDialog());
    }

    /** Runs the main looper only: a started service stays queued, for assertNothingStarted(). */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertNothingStarted() {
        // peekNextStartedService leaves the queue unchanged.
        assertNull(shadowOf(device.app).peekNextStartedService());
    }

    private Uri sound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(activity, type);
    }

    /** The default sound of the type is a media store row that holds the track's bytes. */
    private void assertSoundIs(int type, byte[] track) throws Exception {
        // The sound is set later than the click, so the check waits until a default URI exists
        // before comparing.
        assertTrue(device.until(() -> sound(type) != null));
        // The URI must be a child of the external audio media content URI.
        assertTrue(sound(type).toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        assertArrayEquals(track, bytes(activity.getContentResolver().openInputStream(sound(type))));
    }

    private static byte[] bytes(InputStream in) throws Exception {
        // The stream is closed after all its bytes are read, including when reading throws.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
