/*
 * Checks IDs.instance and the IDsProvider it queries: what the provider answers and keeps over a
 * restart, how each getter's result code moves from NOT_INIT through NOT_GOT to NOT_ERR or
 * INIT_ERR, when the async getters call back, and how setCUID and enableGaid change the answers.
 * Before each test the singleton's instance fields and two IDsProvider statics are reset by
 * reflection and the ad id is set again. IDsProvider.executor is waited on before and after each
 * test, so that a task from one test does not run into the next. holdExecutor blocks that executor
 * to catch IDs between init and the provider's answer.
 */
package com.renronor.plugin_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Pair;

import adid.AdIdClient;
import common.IdResultCode;
import common.IdType;
import common.StringHasher;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * IDs.instance against the provider that the manifest declares. IDs.instance and IDsProvider's
 * statics live for the whole process, so each test starts them afresh.
 */
@RunWith(RobolectricTestRunner.class)
public class IDsTest {
    /**
     * The ad id the provider is given in every test unless a test sets another.
     */
    private static final String AD_ID = "38400000-8cf0-11bd-b23e-10b96e40000d";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same process-wide object in every test; freshProcess only overwrites its fields.
     */
    private final IDs ids = IDs.instance;

    @Before
    public void freshProcess() throws Exception {
        // Finishes earlier tasks first, so none of them writes into the fields after they are
        // reset.
        drain();
        Constructor<IDs> constructor = IDs.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        IDs fresh = constructor.newInstance();
        // Copies each instance field from a newly built IDs; static fields are skipped, so
        // IDs.instance itself stays the same object.
        for (Field field : IDs.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(ids, field.get(fresh));
            }
        }
        for (String name : new String[]{"gaidDisabled", "cachedUri"}) {
            Field field = IDsProvider.class.getDeclaredField(name);
            field.setAccessible(true);
            // Setting null needs the fields to be of a reference type; a primitive field would
            // make set throw.
            field.set(null, null);
        }
        // Undoes setId calls made by earlier tests, such as the bad ids in the placeholder test.
        AdIdClient.setId(AD_ID);
    }

    @After
    public void drainAfter() throws Exception {
        drain();
    }

    /** Waits for the provider's executor; twice, since a task may queue another. */
    private static void drain() throws Exception {
        // The 10-second timeout makes a stuck executor fail the test with a TimeoutException
        // instead of hanging it.
        for (int i = 0; i < 2; i++)
            IDsProvider.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    /** Creates the manifest's provider as Android does at app start, and lets it refresh. */
    private void startProvider() throws Exception {
        // Acquiring a client makes Android create the provider; the client is closed at once,
        // since only the creation is needed.
        context.getContentResolver().acquireContentProviderClient(IDsProvider.getUri(context)).close();
        drain();
    }

    private Bundle get(Bundle extras) {
        // m_get is the provider's method name; null extras ask only for the ids, while a cuid in
        // the extras hands one to the provider.
        return context.getContentResolver().call(IDsProvider.getUri(context), "m_get", null, extras);
    }

    /** Runs the ids' query as a restarted provider in this process answers it. */
    private Bundle getFromRestartedProvider() throws Exception {
        IDsProvider restarted = new IDsProvider();
        // attachInfo runs the provider's onCreate, so this new object reads what the earlier one
        // stored, as after a process restart.
        restarted.attachInfo(context, null);
        drain();
        return restarted.call("m_get", null, null);
    }

    /** Holds the executor until the returned latch is counted down. */
    private static CountDownLatch holdExecutor() {
        CountDownLatch release = new CountDownLatch(1);
        IDsProvider.executor.execute(() -> {
            try {
                // The wait has a timeout, so a test that never counts down frees the executor
                // after 10 seconds.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        return release;
    }

    @Test
    public void providerRefreshesAnswersTakesACuidAndKeepsTheIdsOverARestart() throws Exception {
        startProvider();
        Bundle first = get(null);
        assertEquals(AD_ID, first.getString("gaid"));
        // With a valid ad id and no cuid set, the provider uses the gaid as the cuid and marks its
        // type GAID.
        assertEquals(AD_ID, first.getString("cuid"));
        assertEquals("GAID", first.getString("cuid_t"));
        String appInstallId = first.getString("app_install_id");
        // Throws if the app install id is not a UUID string, failing the test.
        UUID.fromString(appInstallId);

        Bundle extras = new Bundle();
        extras.putString("cuid", "cuid-from-app");
        get(extras);

        Bundle restarted = getFromRestartedProvider();
        assertEquals("cuid-from-app", restarted.getString("cuid"));
        assertEquals("UUID", restarted.getString("cuid_t"));
        assertEquals(AD_ID, restarted.getString("gaid"));
        assertEquals(appInstallId, restarted.getString("app_install_id"));
    }

    @Test
    public void providerRejectsPlaceholderAndAllZeroGaidsAndFallsBackToARandomUuid() throws Exception {
        for (String badId : new String[]{"Unknown", "00000000-0000-0000-0000-000000000000"}) {
            // Clears what the provider stored in the previous round, so each bad id goes through
            // the fallback anew.
            context.getSharedPreferences(context.getPackageName() + ".IDs", Context.MODE_PRIVATE).edit().clear().commit();
            AdIdClient.setId(badId);
            Bundle bundle = getFromRestartedProvider();
            // badId is the failure message, so a failure names the id that was not rejected.
            assertEquals(badId, "", bundle.getString("gaid"));
            assertEquals(badId, "UUID", bundle.getString("cuid_t"));
            UUID.fromString(bundle.getString("cuid"));
        }
    }

    @Test
    public void initAnswersNotInitThenNotGotThenTheProvidersIds() throws Exception {
        // Before init every getter answers at once with NOT_INIT.
        assertEquals(IdResultCode.NOT_INIT, ids.getCUID().second);
        assertEquals(IdResultCode.NOT_INIT, ids.getGAID().second);
        assertEquals(IdResultCode.NOT_INIT, ids.getAppInstallID().second);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id");
        startProvider();

        // The held executor keeps init's query from running, so the getters below see NOT_GOT.
        CountDownLatch release = holdExecutor();
        ids.init(context);
        // Unlike the other ids, the device install id is ready right after init: the SHA-256 hex
        // of ANDROID_ID.
        assertEquals(StringHasher.hash("android-id"), ids.getDeviceInstallId());
        assertEquals(IdResultCode.NOT_GOT, ids.getCUID().second);
        assertEquals(IdResultCode.NOT_GOT, ids.getGAID().second);
        assertEquals(IdResultCode.NOT_GOT, ids.getAppInstallID().second);
        release.countDown();
        // Drains only after the count-down, since the held task blocks the executor until then.
        drain();

        Bundle provider = get(null);
        // Pair.equals compares both members, so the nested pair checks the cuid, its type and the
        // code together.
        assertEquals(new Pair<>(new Pair<>(AD_ID, IdType.GAID), IdResultCode.NOT_ERR), ids.getCUID());
        assertEquals(new Pair<>(AD_ID, IdResultCode.NOT_ERR), ids.getGAID());
        assertEquals(new Pair<>(provider.getString("app_install_id"), IdResultCode.NOT_ERR), ids.getAppInstallID());
    }

    @Test
    public void anEmptyAnswerIsAnInitErrorAndAnEmptyGaidAsksAgain() throws Exception {
        // The provider is not started first, so it is made by the query and answers before its refresh.
        ids.init(context);
        drain();
        // The provider had nothing yet, so the cuid comes back as INIT_ERR.
        assertEquals(IdResultCode.INIT_ERR, ids.getCUID().second);
        // An empty gaid still counts as NOT_ERR, but it makes IDs ask again.
        assertEquals(new Pair<>("", IdResultCode.NOT_ERR), ids.getGAID());
        // This second drain lets that second query run; by then the provider's refresh has found
        // the ad id.
        drain();
        assertEquals(new Pair<>(AD_ID, IdResultCode.NOT_ERR), ids.getGAID());
        assertEquals(IdResultCode.NOT_ERR, ids.getCUID().second);
    }

    @Test
    public void asyncGettersAnswerWhenTheIdsComeThenOnTheExecutor() throws Exception {
        startProvider();
        List<Object> answers = new ArrayList<>();
        CountDownLatch release = holdExecutor();
        // Asked before init, these callbacks must wait until the provider answers instead of
        // getting NOT_INIT.
        ids.getCUIDAsync(answers::add);
        ids.getGAIDAsync(answers::add);
        ids.getAppInstallIDAsync(answers::add);
        ids.init(context);
        release.countDown();
        drain();
        assertEquals(new Pair<>(AD_ID, IdResultCode.NOT_ERR), answers.get(0));
        assertEquals(new Pair<>(new Pair<>(AD_ID, IdType.GAID), IdResultCode.NOT_ERR), answers.get(1));
        assertEquals(new Pair<>(get(null).getString("app_install_id"), IdResultCode.NOT_ERR), answers.get(2));

        // The executor's own thread, found by running a task on it.
        Thread executorThread = IDsProvider.executor.submit(Thread::currentThread).get();
        List<Thread> threads = new ArrayList<>();
        ids.getCUIDAsync(answer -> threads.add(Thread.currentThread()));
        ids.getGAIDAsync(answer -> threads.add(Thread.currentThread()));
        ids.getAppInstallIDAsync(answer -> threads.add(Thread.currentThread()));
        drain();
        // Once the ids are known, each async getter still answers on the executor, not on the
        // test's thread, so the drain is needed before the assertion.
        assertEquals(Arrays.asList(executorThread, executorThread, executorThread), threads);
    }

    @Test
    public void setCuidBeforeInitIsAdoptedAndAfterInitChangesNothing() throws Exception {
        startProvider();
        // setCUID returns the IDs, which allows this chain; a cuid set before init is adopted with
        // type UUID in place of the gaid-based one.
        ids.setCUID("cuid-from-upgrade").init(context);
        drain();
        assertEquals(new Pair<>("cuid-from-upgrade", IdType.UUID), ids.getCUID().first);

        ids.setCUID("too-late");
        // A getter call gives any queued work a reason to run; the drain then makes sure the late
        // cuid had its chance.
        ids.getGAID();
        drain();
        assertEquals(new Pair<>("cuid-from-upgrade", IdType.UUID), ids.getCUID().first);
        // The provider also keeps the cuid set before init, not the one set after it.
        assertEquals("cuid-from-upgrade", get(null).getString("cuid"));
    }

    @Test
    public void setCuidWithAPlaceholderKeepsTheProvidersCuid() throws Exception {
        startProvider();
        // "none" is taken as a placeholder, so the provider's gaid-based cuid stays.
        ids.setCUID("none").init(context);
        drain();
        assertEquals(new Pair<>(AD_ID, IdType.GAID), ids.getCUID().first);
    }

    @Test
    public void enableGaidFetchesTheGaidThatTheMetaDataDisabled() throws Exception {
        ApplicationInfo info = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
        if (info.metaData == null)
            info.metaData = new Bundle();
        // The key is the package name plus ".disableGaid"; a true value makes the provider skip
        // the gaid at start.
        info.metaData.putBoolean(context.getPackageName() + ".disableGaid", true);
        startProvider();
        ids.init(context);
        drain();
        assertEquals("", ids.getGAID().first);
        // With the gaid disabled, the cuid must come from somewhere else than the ad id.
        assertNotEquals(AD_ID, ids.getCUID().first.first);

        ids.enableGaid();
        drain();
        // enableGaid queues a fetch, so the ad id is only there after the drain.
        assertEquals(new Pair<>(AD_ID, IdResultCode.NOT_ERR), ids.getGAID());
    }
}
