package com.lorvolor.engine;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * The app's update check: the update repository's releases on GitHub are
 * asked now and then for a newer build of this game (a tag with the game's
 * prefix carrying its APK); the launcher then offers "Update to X".
 */
public final class UpdateCheck {
    /** The releases API; the system property points it elsewhere (the stand-in in stubs/). */
    static final String API_PROPERTY = "updatecheck.api";
    /** Checked at most this often. */
    private static final long EVERY = 6 * 60 * 60 * 1000L;

    private UpdateCheck() {}

    /** This build can update itself: a shell build with an update repository (not a PC build). */
    public static boolean supported(GameConfig cfg) {
        return cfg.shell && !cfg.updateRepo.isEmpty();
    }

    /** Supported, and the "update_check" setting on. */
    public static boolean enabled(GameConfig cfg, SharedPreferences prefs) {
        return supported(cfg) && prefs.getBoolean("update_check", true);
    }

    /** Asks the releases in the background when enabled and not checked lately; runs changed
     *  on the UI thread when the newest release differs from what was known. */
    static void maybeCheck(Activity activity, GameConfig cfg, SharedPreferences prefs, Runnable changed) {
        long now = System.currentTimeMillis();
        if (!enabled(cfg, prefs) || now - prefs.getLong("update_checked", 0) < EVERY) return;
        new Thread(() -> {
            String[] newest;
            try {
                newest = newest(cfg);
            } catch (IOException | JSONException e) {
                // A failed request changes nothing; the next start asks again.
                return;
            }
            String version = newest != null ? newest[0] : null;
            boolean differs = !Objects.equals(version, prefs.getString("update_version", null));
            SharedPreferences.Editor ed = prefs.edit().putLong("update_checked", now);
            if (version == null) ed.remove("update_version").remove("update_url");
            else ed.putString("update_version", version).putString("update_url", newest[1]);
            ed.apply();
            if (differs) activity.runOnUiThread(changed);
        }).start();
    }

    /** The newest release of this game that carries its APK: {version, download address}. */
    private static String[] newest(GameConfig cfg) throws IOException, JSONException {
        URL url = new URL(System.getProperty(API_PROPERTY, "https://api.github.com")
                + "/repos/" + cfg.updateRepo + "/releases");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(15000);
        c.setRequestProperty("User-Agent", cfg.updaterUserAgent);
        c.setRequestProperty("Accept", "application/vnd.github+json");
        try {
            if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[16384];
                for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            }
            JSONArray releases = new JSONArray(body.toString(StandardCharsets.UTF_8.name()));
            String[] best = null;
            for (int i = 0; i < releases.length(); i++) {
                JSONObject rel = releases.getJSONObject(i);
                String tag = rel.optString("tag_name");
                if (!tag.startsWith(cfg.updaterTagPrefix)) continue;
                String version = tag.substring(cfg.updaterTagPrefix.length());
                JSONArray assets = rel.optJSONArray("assets");
                for (int j = 0; assets != null && j < assets.length(); j++) {
                    JSONObject a = assets.getJSONObject(j);
                    if (a.optString("name").equals(cfg.updaterApkName)
                            && (best == null || compare(version, best[0]) > 0))
                        best = new String[] {version, a.optString("browser_download_url")};
                }
            }
            return best;
        } finally {
            c.disconnect();
        }
    }

    /** The known newer version when enabled and newer than this build, else null. */
    static String available(GameConfig cfg, SharedPreferences prefs) {
        String v = prefs.getString("update_version", null);
        return enabled(cfg, prefs) && v != null && compare(v, cfg.versionName) > 0 ? v : null;
    }

    /** Opens the kept download address: the phone downloads the new APK. */
    static void install(Activity activity, GameConfig cfg, SharedPreferences prefs) {
        String url = prefs.getString("update_url", null);
        if (url != null) activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Versions compared as numbers, part by part: 0.5.10 comes after 0.5.9. */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Long.compare(number(x, i), number(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    /** The leading digits of part i (0 when missing). */
    private static long number(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("^(\\d*).*", "$1") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
