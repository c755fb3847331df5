/*
 * Exposes a process-wide singleton that hands out a hashed device id, a customer id with its type,
 * an advertising id and an app install id. init must run first: it keeps the application context,
 * hashes ANDROID_ID at once, and queues a provider query whose three callbacks store each id, set
 * isDone and flush the matching pending async callbacks. Synchronous getters report NOT_INIT
 * before init and NOT_GOT until a result arrives. Async getters queue callbacks until then, or
 * post them to the provider's executor afterwards. Mutable id state is guarded by the instance
 * monitor.
 */
package com.renronor.plugin_flutter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import common.IdCallback;
import common.IdResultCode;
import common.IdType;
import common.StringHasher;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The static singleton keeps only the application context set in init, so no activity is held.
 */
@SuppressLint("StaticFieldLeak")
public final class IDs {
    public static final IDs instance = new IDs();
    /**
     * Preset by setCUID before init; replaced by the provider's answer.
     */
    private String cuid = "";
    private IdType cuidType = IdType.NULL;
    private String gaid = "";
    @NonNull private String deviceInstallId = "";
    private String appInstallId;
    /**
     * Set by whichever of the three result callbacks runs first; queryIds calls them in the order
     * gaid, cuid, install id, each taking this monitor separately.
     */
    private boolean isDone = false;
    /**
     * Null until init; isInit tests only this.
     */
    private Context context;
    /**
     * Sent to the provider on every query, but queryIds drops it when isValidId rejects it.
     */
    private String upgradeCuid;
    /**
     * Holds callbacks registered before the first result; each list is drained once and cleared
     * inside its result callback.
     */
    @NonNull private final List<IdCallback<Pair<String, IdResultCode>>> pendingGaid = new ArrayList<>();
    @NonNull private final List<IdCallback<Pair<Pair<String, IdType>, IdResultCode>>> pendingCuid = new ArrayList<>();
    @NonNull private final List<IdCallback<Pair<String, IdResultCode>>> pendingAiid = new ArrayList<>();

    private IDs() {
    }

    @SuppressLint({"HardwareIds"})
    private static String getAndroidId(@NonNull Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private boolean isInit(){
        return this.context != null;
    }

    /**
     * Schedules one asynchronous provider query. Each callback runs on the provider's
     * single-thread executor, takes this monitor, stores its id and answers queued callers with
     * NOT_ERR while still holding the lock.
     */
    private void updateIds(@NonNull Context context) {
        synchronized (this) {
            IDsProvider.fetchIds(
                    context,
                    upgradeCuid,
                    (gaid) -> {
                        synchronized (IDs.this) {
                            isDone = true;
                            IDs.this.gaid = gaid;
                            if (!pendingGaid.isEmpty()) {
                                for (IdCallback<Pair<String, IdResultCode>> callback : pendingGaid) {
                                    callback.onResult(new Pair<>(IDs.this.gaid, IdResultCode.NOT_ERR));
                                }
                                pendingGaid.clear();
                            }
                        }
                    },
                    (cuid) -> {
                        synchronized (IDs.this) {
                            isDone = true;
                            IDs.this.cuid = cuid.first;
                            IDs.this.cuidType = cuid.second;
                            if (!pendingCuid.isEmpty()) {
                                for (IdCallback<Pair<Pair<String, IdType>, IdResultCode>> callback : pendingCuid) {
                                    callback.onResult(new Pair<>(cuid, IdResultCode.NOT_ERR));
                                }
                                pendingCuid.clear();
                            }
                        }
                    },
                    (aiid) -> {
                        synchronized (IDs.this) {
                            isDone = true;
                            IDs.this.appInstallId = aiid;
                            if (!pendingAiid.isEmpty()) {
                                for (IdCallback<Pair<String, IdResultCode>> callback : pendingAiid) {
                                    callback.onResult(new Pair<>(IDs.this.appInstallId, IdResultCode.NOT_ERR));
                                }
                                pendingAiid.clear();
                            }
                        }
                    });
        }
    }

    /**
     * Does nothing before init; otherwise asks the provider to clear its disable flag and refresh,
     * then re-queries all ids.
     */
    public void enableGaid(){
        if(context != null){
            synchronized (this) {
                IDsProvider.enableGaid(context);
                updateIds(context);
            }
        }
    }

    @NonNull
    public Pair<String, IdResultCode> getAppInstallID(){
        synchronized (this) {
            if (!isInit()) {
                return new Pair<>("", IdResultCode.NOT_INIT);
            } else if (!isDone) {
                return new Pair<>("", IdResultCode.NOT_GOT);
            } else
                return new Pair<>(appInstallId, IdResultCode.NOT_ERR);
        }
    }

    /**
     * Does not check init: a callback registered before init waits in pendingAiid until init's
     * query answers. Once isDone, it is posted to the executor with zero delay, so it runs later
     * rather than inside this call.
     */
    public void getAppInstallIDAsync(@NonNull IdCallback<Pair<String, IdResultCode>> callback){
        synchronized (this) {
            if (isDone) {
                IDsProvider.executor.schedule(
                        () -> callback.onResult(new Pair<>(appInstallId, IdResultCode.NOT_ERR)),
                        0, TimeUnit.MILLISECONDS);
            } else
                pendingAiid.add(callback);
        }
    }

    @NonNull
    public Pair<Pair<String, IdType>, IdResultCode> getCUID(){
        synchronized (this) {
            if (!isInit()) {
                return new Pair<>(new Pair<>("", IdType.NULL), IdResultCode.NOT_INIT);
            } else if (!isDone) {
                return new Pair<>(new Pair<>("", IdType.NULL), IdResultCode.NOT_GOT);
            } else if (TextUtils.isEmpty(cuid) || cuidType == null) {
                return new Pair<>(new Pair<>("", IdType.NULL) , IdResultCode.INIT_ERR);
            } else {
                return new Pair<>(new Pair<>(cuid, cuidType), IdResultCode.NOT_ERR);
            }
        }
    }

    /**
     * No empty check here: once isDone, the stored pair is delivered with NOT_ERR even if empty.
     */
    public void getCUIDAsync(@NonNull IdCallback<Pair<Pair<String, IdType>, IdResultCode>> callback){
        synchronized (this) {
            if (isDone) {
                IDsProvider.executor.schedule(
                        () -> callback.onResult(new Pair<>(new Pair<>(cuid, cuidType), IdResultCode.NOT_ERR)),
                        0, TimeUnit.MILLISECONDS);
            } else
                pendingCuid.add(callback);
        }
    }

    @NonNull
    public String getDeviceInstallId() {
        return deviceInstallId;
    }

    @NonNull
    public Pair<String, IdResultCode> getGAID(){
        synchronized (this) {
            if (!isInit()) {
                return new Pair<>("", IdResultCode.NOT_INIT);
            } else if (!isDone) {
                return new Pair<>("", IdResultCode.NOT_GOT);
            } else if (TextUtils.isEmpty(gaid)) {
                // An empty advertising id triggers a fresh provider query, but this call still
                // returns the current empty value with NOT_ERR; the new value arrives later
                // through the callback.
                updateIds(context);
            }
            return new Pair<>(gaid, IdResultCode.NOT_ERR);
        }
    }

    public void getGAIDAsync(@NonNull IdCallback<Pair<String, IdResultCode>> callback){
        synchronized (this) {
            if (isDone) {
                IDsProvider.executor.schedule(
                        () -> callback.onResult(new Pair<>(gaid, IdResultCode.NOT_ERR)),
                        0, TimeUnit.MILLISECONDS);
            } else
                pendingGaid.add(callback);
        }
    }

    public void init(@NonNull Context context) {
        // The application context outlives any activity, so the static singleton may keep it.
        this.context = context.getApplicationContext();

        String androidId = getAndroidId(this.context);
        this.deviceInstallId = StringHasher.hash(androidId);
        // updateIds receives the caller's context rather than the application context stored
        // above.
        updateIds(context);
    }

    @NonNull
    public IDs setCUID(String upgradeCuid) {
        synchronized (this) {
            if (!isInit()) {
                this.upgradeCuid = upgradeCuid;
                this.cuid = upgradeCuid;
            }
            return this;
        }
    }
}
