/*
 * Robolectric tests of the per-track context actions of Audio270714: the track info dialog,
 * setting a ringtone, and sharing, plus keeping the dialog across a rotation. An action is chosen
 * as a menu item whose group is the action and whose id is the playlist row. Row 0 is a bundled
 * asset, row 1 is song.wav on the local server, and row 2 is the live stream at /stream. Dialogs
 * are read through ShadowDialog's latest dialog, and the tests wait on its content because tags
 * and station status arrive asynchronously.
 */
package com.valrotra.ahmednufays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Group ids of the three context actions.
     */
    private static final int TRACK_INFO = 6, RINGTONE = 1, SHARE = 4;

    private static void choose(Audio270714 activity, int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        // Audio270714 reads the action from the group id and the playlist row from the item id.
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private static String field(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A field that is absent or not visible gives null, so tests can assert that a field is
        // hidden.
        return view != null && view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static Dialog infoDialog(Host host) {
        // Waits until the dialog is showing and has its content, since a dialog can be showing
        // before its views exist.
        host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetAndOfARemoteFile() throws Exception {
        Host host = new Host();
        Audio270714 activity = host.openAudio().get();
        choose(activity, TRACK_INFO, 0);
        Dialog dialog = infoDialog(host);
        assertEquals("Welcome", field(dialog, R.id.title_text));
        assertEquals("Ahmed Nufays", field(dialog, R.id.artist_text));
        assertEquals("Introductions", field(dialog, R.id.album_text));
        assertEquals("2019", field(dialog, R.id.year_text));
        assertEquals("A short welcome.", field(dialog, R.id.description_text));
        // The station status field stays hidden for anything that is not a live stream.
        assertNull(field(dialog, R.id.shoutcast_text));
        dialog.dismiss();

        // Robolectric prepares a managed dialog only when it creates it, so a new screen asks.
        choose(host.openAudio().get(), TRACK_INFO, 1);
        // The remote file's tags arrive later, so the wait is on the title text.
        host.until(() -> "Song".equals(field(ShadowDialog.getLatestDialog(), R.id.title_text)));
        Dialog remote = ShadowDialog.getLatestDialog();
        assertEquals("Song", field(remote, R.id.title_text));
        assertEquals("The Stubs", field(remote, R.id.artist_text));
        assertEquals("2020", field(remote, R.id.year_text));
    }

    @Test
    public void trackInfoOnALiveStreamShowsTheStationStatus() throws Exception {
        Host host = new Host();
        Audio270714 activity = host.openAudio().get();
        choose(activity, TRACK_INFO, 2);
        Dialog dialog = infoDialog(host);
        String separator = System.getProperty("line.separator");
        // The title joins the row's title and, after a blank line, the current song from the
        // status page.
        assertEquals("Radio" + separator + separator + "Stub Radio - Morning Song", field(dialog, R.id.title_text));
        String status = field(dialog, R.id.shoutcast_text);
        // The status reports 0 listeners because no connection to /stream is open at that moment.
        assertTrue(status, status.startsWith("Online" + separator + "Listeners: 0 (0 unique)"));
        assertTrue(status, status.endsWith("Max listeners: 100" + separator + "Bitrate: 128 kbps"));
    }

    @Test
    public void aBadStatusPageIsRememberedAndAnUnreachableServerFails() throws Exception {
        Host host = new Host();
        // A 7.html file in the served folder replaces the generated status page. This page has
        // none of the comma-separated fields, so it cannot be read.
        File page = new File(Host.WWW, "7.html");
        Files.write(page.toPath(), "<html><body>Welcome to the station</body></html>".getBytes("UTF-8"));
        try {
            Audio270714 activity = host.openAudio().get();
            choose(activity, TRACK_INFO, 2);
            host.until(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
            // The failing stream's address is remembered. A second request then shows the dialog
            // without a status instead of failing again.
            assertEquals("http://localhost:8765/stream", activity.lastBadHtml);
            choose(activity, TRACK_INFO, 2);
            Dialog dialog = infoDialog(host);
            assertEquals("Radio", field(dialog, R.id.title_text));
            assertNull(field(dialog, R.id.shoutcast_text));
        } finally {
            // Deleted in finally so that later tests get the generated status page.
            page.delete();
        }

        // A saved playlist whose only stream points to port 1, where nothing is expected to
        // listen, so the info request cannot connect.
        try (FileOutputStream out = host.app.openFileOutput("Audio270714_playlist.json", Context.MODE_PRIVATE)) {
            out.write(("{\"savedTime\":" + System.currentTimeMillis() + ",\"id\":\"Audio270714/playlist_0\","
                    + "\"items\":[{\"uri\":\"http://localhost:1/stream\",\"title\":\"Gone\",\"type\":\"STREAM\"}]}")
                    .getBytes("UTF-8"));
        }
        // Cleared so the earlier toast cannot satisfy the wait below.
        ShadowToast.reset();
        Audio270714 other = host.openAudio().get();
        choose(other, TRACK_INFO, 0);
        host.until(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
        // Nothing is remembered here, because no page was received.
        assertNull(other.lastBadHtml);
    }

    @Test
    public void aTrackIsSetAsRingtoneAfterThePermissionAndLiveStreamsAndMissingStorageAreRefused() throws Exception {
        Host host = new Host();
        Audio270714 activity = host.openAudio().get();
        // WRITE_SETTINGS is granted in advance, so storage is the only permission requested.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        choose(activity, RINGTONE, 0);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 1 and result 0 (PERMISSION_GRANTED) resume the pending ringtone request.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) != null);
        android.net.Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        // The ringtone uri must read back the whole track.
        assertEquals(24172, Playlist.PlaylistExpander.readAll(host.app.getContentResolver().openInputStream(uri)).length);

        // A stream is refused straight away, without any wait.
        choose(activity, RINGTONE, 2);
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
        // With external storage removed, even row 0 is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(activity, RINGTONE, 0);
        assertEquals("No external storage to set the ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsWhatIsListenedTo() throws Exception {
        Host host = new Host();
        Audio270714 activity = host.openAudio().get();
        choose(activity, SHARE, 1);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // Sharing a row sends its title followed by its uri.
        assertEquals("Listening to Song http://localhost:8765/audio/song.wav", sent.getStringExtra(Intent.EXTRA_TEXT));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // The options-menu share sends a different text, with no uri.
        assertEquals("Listening to Ahmed Nufays", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theInfoDialogAndTheTitleComeBackAfterARotation() throws Exception {
        Host host = new Host();
        ActivityController<Audio270714> controller = host.openAudio();
        choose(controller.get(), TRACK_INFO, 0);
        infoDialog(host);
        // recreate() stands for a rotation. The dialog must come back showing with its fields, and
        // the title must be reset to "No track".
        controller.recreate();
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Ahmed Nufays", field(dialog, R.id.artist_text));
        assertEquals("No track", ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString());
        assertFalse(controller.get().lastBadHtml != null);
    }
}
