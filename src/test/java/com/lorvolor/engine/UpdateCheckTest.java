/*
 * Runs the launcher's update check against a local GitHub releases server whose address the API
 * system property supplies. Each test publishes releases, launches the launcher, waits for the
 * check to finish, and then inspects the screen and the request log. setUp must set the property
 * before launch, and tearDown clears it and stops the server.
 */
package com.lorvolor.engine;

import android.content.Intent;

import com.sytaza.st.LauncherActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.GitHub;

import static com.lorvolor.engine.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The app update check, against the GitHub stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private GitHub github;
    private String repo;

    @Before
    public void setUp() throws Exception {
        github = new GitHub();
        System.setProperty(UpdateCheck.API_PROPERTY, github.address());
        repo = cfg().updateRepo;
        // Installs a ROM and a game module file before each launch.
        installRom("BKIE", 0);
        write("game/" + cfg().moduleLibName, "module");
    }

    @After
    public void tearDown() {
        github.close();
        System.clearProperty(UpdateCheck.API_PROPERTY);
    }

    private LauncherActivity checked() throws InterruptedException {
        LauncherActivity l = launcher();
        // Waits until the check has recorded itself, then sleeps and idles so the result posted
        // back to the screen is shown.
        until(() -> prefs().contains("update_checked"));
        Thread.sleep(200);
        idle();
        return l;
    }

    @Test
    public void aNewerReleaseShowsUpdateAndOpensItsApk() throws Exception {
        // 0.5.10 must rank above 0.5.9, so versions compare by number, not as text.
        github.release(repo, "st-v0.5.9", "SpiritTracks.apk").release(repo, "st-v0.5.10", "SpiritTracks.apk");
        LauncherActivity l = checked();
        assertEquals("SpiritTracksRecomp-updater", github.userAgents.get(0));
        tap(l, "Update to 0.5.10");
        Intent open = shadowOf(l).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(github.address() + "/" + repo + "/releases/download/st-v0.5.10/SpiritTracks.apk",
                open.getDataString());
    }

    @Test
    public void olderEqualApklessOrOtherGamesReleasesShowNothing() throws Exception {
        // None of these qualifies: two older tags, a release whose only asset is a debug APK, and
        // another game's tag prefix.
        github.release(repo, "st-v0.5.6", "SpiritTracks.apk").release(repo, "st-v0.5.7", "SpiritTracks.apk")
                .release(repo, "st-v0.6.0", "SpiritTracks-debug.apk").release(repo, "ph-v1.0.0", "SpiritTracks.apk");
        LauncherActivity l = checked();
        assertEquals(1, github.userAgents.size());
        assertNull(text(l, "Update to"));
    }

    @Test
    public void theSettingsSwitchStopsTheCheck() throws Exception {
        github.release(repo, "st-v0.6.0", "SpiritTracks.apk");
        LauncherActivity l = checked();
        assertNotNull(text(l, "Update to 0.6.0"));
        tap(l, "Settings");
        assertTrue(shadowOf(dialog()).getItems()[7].toString().startsWith("✓ Check GitHub for app updates"));
        // Item 7 turns the check off, which also removes an Update button already shown.
        shadowOf(dialog()).clickOnItem(7);
        assertNull(text(l, "Update to"));
        // Clearing update_checked would allow a new check. The request count staying at 1 shows
        // that the switch blocks it.
        prefs().edit().remove("update_checked").apply();
        launcher();
        Thread.sleep(300);
        assertEquals(1, github.userAgents.size());
    }

    @Test
    public void aFailedRequestLeavesTheScreenAsItWas() throws Exception {
        // A result stored from an earlier check still shows when the server is down.
        // update_checked stays unset, so the check runs again at the next launch.
        prefs().edit().putString("update_version", "0.6.0").putString("update_url", "http://localhost/a.apk").apply();
        github.close();
        LauncherActivity l = launcher();
        Thread.sleep(500);
        idle();
        assertFalse(prefs().contains("update_checked"));
        assertNotNull(text(l, "Update to 0.6.0"));
    }
}
