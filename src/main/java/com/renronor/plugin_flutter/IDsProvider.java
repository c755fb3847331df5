/*
 * Keeps the ids in a content provider backed by SharedPreferences, so every caller of the provider
 * sees one stored set. onCreate loads the saved ids and queues refreshIds on a single-thread
 * executor. refreshIds fetches the advertising id unless manifest metadata disables it, picks or
 * creates the customer id and install id, and persists them. Callers reach it through call: m_get
 * returns the current ids and can overwrite the customer id, and m_enable_gaid clears the disable
 * flag and refreshes. The static helpers fetchIds and enableGaid run in the caller and wrap those
 * calls; instance state is guarded by lock.
 */
package com.renronor.plugin_flutter;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import adid.AdIdClient;
import common.IdCallback;
import common.IdType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class IDsProvider extends ContentProvider {

    /**
     * Compared case-insensitively in isValidId, so "NULL" or "Unknown" are rejected too.
     */
    private static final List<String> placeholderValues = Collections.unmodifiableList(Arrays.asList("", "null", "others", "unknown", "none"));
    /**
     * Used to build "0+", "0+-0+", "0+-0+-0+" and so on, up to six dash-separated groups.
     */
    private static final Pair<String, String> zeroPattern = new Pair<>("0+", "-0+");
    @NonNull
    static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Guards the instance fields between call, which runs on the calling or a binder thread, and
     * refreshIds on the executor.
     */
    @NonNull private final Object lock = new Object();
    private SharedPreferences prefs;
    @NonNull private String cuid = "";
    @NonNull private IdType cuidType = IdType.NULL;
    @NonNull private String gaid = "";
    @NonNull private String appInstallId = "";
    /**
     * Null until first read from manifest metadata; m_enable_gaid forces it to false for this
     * process.
     */
    private static Boolean gaidDisabled;
    /**
     * Built from the first context's package name and reused after.
     */
    private static Uri cachedUri;

    @NonNull
    private static Bundle callProvider(@NonNull Context context, @NonNull String method, Bundle extras) {
        Bundle res = null;
        Uri uri = getUri(context);
        try {
            // Retry a few times while the provider returns nothing, then make one last attempt.
            for (int i = 0; i < 3; ++i) {
                res = context.getContentResolver().call(uri, method, null, extras);
                if (res != null) {
                    return res;
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the retry loop goes on.
                    e.printStackTrace();
                }
            }
            res = context.getContentResolver().call(uri, method, null, extras);
        } catch (SecurityException | IllegalStateException | IllegalArgumentException ignore) {
        }
        if(res == null) {
            res = new Bundle();
        }
        return res;
    }

    @NonNull
    public static Uri getUri(@NonNull Context context) {
        if(cachedUri != null){
            return cachedUri;
        }
        return cachedUri = Uri.parse("content://" + context.getPackageName() + ".IDsProvider");
    }

    public static boolean isGaidDisabled(@NonNull Context context) {
        // Cached after the first lookup. A missing key reads as false, and missing metadata throws
        // a NullPointerException that the RuntimeException branch catches, leaving the flag to be
        // set to false below.
        if (gaidDisabled != null)
            return gaidDisabled;
        try {
            gaidDisabled = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData
                    .getBoolean(context.getPackageName() + ".disableGaid");
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            e.printStackTrace();
        }
        if (gaidDisabled == null)
            gaidDisabled = false;
        return gaidDisabled;
    }

    @NonNull
    private static String fetchGaid(@NonNull Context context) {
        if (isGaidDisabled(context))
            return "";
        String gaid;
        try {
            gaid = AdIdClient.getInfo(context).getId();
            if (gaid == null)
                gaid = "";
        } catch (Throwable t) {
            gaid = "";
        }
        return gaid;
    }

    public static void enableGaid(@NonNull Context context) {
        callProvider(context, "m_enable_gaid", null);
    }

    @NonNull
    private SharedPreferences getPrefs(@NonNull Context context) {
        if (prefs != null)
            return prefs;
        return prefs = context.getSharedPreferences(context.getPackageName() + ".IDs", Context.MODE_PRIVATE);
    }

    // Rejects null, placeholder values and all-zero ids such as "0000" or "000-000".
    private static boolean isValidId(String id) {
        if (id == null)
            return false;
        for (String value : placeholderValues)
            if (value.equalsIgnoreCase(id))
                return false;
        // Checks one to six groups of zeros: c=0 gives "0+", c=2 gives "0+-0+-0+". The all-zero
        // UUID "00000000-0000-0000-0000-000000000000" has five groups and matches at c=4, while a
        // seven-group string of zeros passes.
        for (int c = 0; c <= 5; ++c) {
            StringBuilder pattern = new StringBuilder(zeroPattern.first);
            for (int c2 = 0; c2 < c; ++c2)
                pattern.append(zeroPattern.second);
            if (id.matches(pattern.toString()))
                return false;
        }
        return true;
    }

    private void refreshIds(Context context, SharedPreferences prefs) {
        // Runs on the executor under lock, so an m_get arriving meanwhile waits and then sees its
        // results.
        synchronized (lock) {
            gaid = fetchGaid(context);
            SharedPreferences.Editor editor = prefs.edit();
            boolean isGaidValid = isValidId(gaid);
            // An invalid advertising id is blanked only in memory; the preference written by an
            // earlier valid fetch is kept and reloaded by onCreate.
            if (isGaidValid)
                editor.putString("gaid", gaid);
            else
                gaid = "";
            // A stored or forwarded valid customer id is kept. Otherwise a valid advertising id
            // becomes the customer id, else a random UUID, and the choice is persisted with its
            // type name.
            if (!isValidId(cuid)) {
                if (isGaidValid) {
                    cuid = gaid;
                    cuidType = IdType.GAID;
                } else {
                    cuid = UUID.randomUUID().toString();
                    cuidType = IdType.UUID;
                }
                editor
                        .putString("cuid", cuid)
                        .putString("cuid_t", cuidType.name());
            }
            // The install id is generated once and afterwards only reloaded from preferences.
            if (TextUtils.isEmpty(appInstallId)) {
                appInstallId = UUID.randomUUID().toString();
                editor.putString("app_install_id", appInstallId);
            }
            // apply writes asynchronously; the fields already hold the new values.
            editor.apply();
        }
    }

    /**
     * Runs on the executor in the caller's process. A failed provider call yields an empty Bundle,
     * so the defaults give empty ids and type NULL. Each callback is then invoked once, gaid
     * first.
     */
    private static void queryIds(String cuid, Context context, IdCallback<String> gaidCallback, IdCallback<Pair<String, IdType>> cuidCallback, IdCallback<String> aiidCallback) {
        Bundle extras = new Bundle();
        // Only a valid id is forwarded, so e.g. "0000" or "none" never overwrite the provider's
        // customer id.
        if (isValidId(cuid))
            extras.putString("cuid", cuid);
        Bundle bundle = callProvider(context, "m_get", extras);
        String p_cuid = bundle.getString("cuid", "");
        IdType p_cuid_type = IdType.valueOf(bundle.getString("cuid_t", IdType.NULL.name()));
        String p_gaid = bundle.getString("gaid", "");
        String p_app_install_id = bundle.getString("app_install_id", "");
        gaidCallback.onResult(p_gaid);
        cuidCallback.onResult(new Pair<>(p_cuid, p_cuid_type));
        aiidCallback.onResult(p_app_install_id);
    }

    /**
     * Runs the refresh off the calling thread so onCreate and call return without waiting for the
     * advertising-id lookup.
     */
    private void scheduleRefresh(@NonNull Context context, @NonNull SharedPreferences prefs){
        executor.schedule(
                () -> refreshIds(context, prefs),
                0, TimeUnit.MILLISECONDS);
    }

    /**
     * Queues the provider query on the executor, so the caller never blocks on callProvider's
     * retries.
     */
    public static void fetchIds(@NonNull Context context, String cuid, @NonNull IdCallback<String> gaidCallback, @NonNull IdCallback<Pair<String, IdType>> cuidCallback, @NonNull IdCallback<String> aiidCallback) {
        executor.schedule(
                () -> queryIds(cuid, context, gaidCallback, cuidCallback, aiidCallback),
                0, TimeUnit.MILLISECONDS);
    }

    @Override
    public Bundle call(@NonNull String method, String arg, Bundle extras) {
        // m_get answers with a snapshot of the four ids, after optionally overwriting the customer
        // id. Before the first refresh finishes, the snapshot holds the values loaded in onCreate,
        // which can be empty on a first run.
        if (method.equals("m_get")) {
            synchronized (lock) {
                Context context = getContext();
                if (extras != null && context != null) {
                    String extraCuid = extras.getString("cuid", null);
                    if (extraCuid != null) {
                        SharedPreferences prefs = getPrefs(context);

                        cuid = extraCuid;
                        // A forwarded id is always typed UUID, whatever its origin, and is
                        // persisted so refreshIds keeps it.
                        cuidType = IdType.UUID;
                        prefs.edit()
                                .putString("cuid", cuid)
                                .putString("cuid_t", cuidType.name())
                                .apply();
                    }
                }
                Bundle bundle = new Bundle();
                bundle.putString("cuid", cuid);
                bundle.putString("cuid_t", cuidType.name());
                bundle.putString("gaid", gaid);
                bundle.putString("app_install_id", appInstallId);
                return bundle;
            }
        } else if (method.equals("m_enable_gaid")) {
            synchronized (lock) {
                // Changes the flag only in the process hosting the provider, where refreshIds
                // reads it.
                gaidDisabled = false;
                Context context = getContext();
                if (context != null) {
                    SharedPreferences prefs = getPrefs(context);
                    scheduleRefresh(context, prefs);
                }
                return new Bundle();
            }
        }
        // Other method names fall through to the base class.
        return super.call(method, arg, extras);
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {

        Context context = getContext();
        if (context == null)
            return false;

        SharedPreferences prefs = getPrefs(context);
        cuid = prefs.getString("cuid", "");
        // A missing type reads as NULL.
        cuidType = IdType.valueOf(prefs.getString("cuid_t", IdType.NULL.name()));
        gaid = prefs.getString("gaid", "");
        appInstallId = prefs.getString("app_install_id", "");
        scheduleRefresh(context, prefs);
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
