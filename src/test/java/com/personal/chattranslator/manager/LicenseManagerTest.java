/*
 * Tests LicenseManager against LicenseServerStandIn, which offers version 1.4.0 with code 140 and
 * answers licence calls with its REFUSAL text. Replies are collected in Reply and awaited by
 * polling the main looper; the server's request count and the client's running calls show whether
 * anything was sent. Setup fixes UTC and the US locale, since hosts are chosen by region and
 * remaining time is formatted, and tearDown restores both.
 */
package com.personal.chattranslator.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.personal.chattranslator.TestSupport;
import com.personal.chattranslator.util.I18n;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import standin.LicenseServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86_400_000L;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept so tearDown can restore the defaults that setUp and the tests change.
     */
    private final Locale locale = Locale.getDefault();
    private final TimeZone timeZone = TimeZone.getDefault();
    private LicenseServerStandIn server;
    private LicenseManager manager;

    /** Records what a licence, simple or update callback was answered with. */
    private static final class Reply implements LicenseManager.LicenseCallback, LicenseManager.SimpleCallback,
            LicenseManager.UpdateCallback {
        /**
         * Volatile because callbacks may write it off the test thread; it holds "success " plus
         * the message, the raw error, "no update", or the update's name, code and URL joined by
         * spaces.
         */
        volatile String result;

        @Override public void onSuccess(String message, String tier, long expiresAtMillis) { result = "success " + message; }
        @Override public void onSuccess(String message) { result = "success " + message; }
        @Override public void onError(String message) { result = message; }
        @Override public void onNoUpdate() { result = "no update"; }
        @Override public void onUpdateAvailable(String name, int code, String url, String notes, boolean force) {
            result = name + " " + code + " " + url;
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Locale.setDefault(Locale.US);
        server = LicenseServerStandIn.start(0, "1.4.0", 140);
        manager = LicenseManager.getInstance(context);
        // The override sends every request to the local server instead of the regional hosts.
        manager.setServerUrl("http://127.0.0.1:" + server.port());
    }

    @After
    public void tearDown() {
        server.stop();
        Locale.setDefault(locale);
        TimeZone.setDefault(timeZone);
    }

    private String answer(Consumer<Reply> call) {
        Reply reply = new Reply();
        call.accept(reply);
        TestSupport.await(() -> reply.result != null);
        return reply.result;
    }

    /** Calls the client has running (an enqueued call runs until its callback has returned). */
    private int callsInFlight() {
        return ReflectionHelpers.<OkHttpClient>getField(manager, "httpClient").dispatcher().runningCallsCount();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("xiaoboton_license", Context.MODE_PRIVATE);
    }

    @Test
    public void everyLicenceCallIsRefusedAndLeavesTheSavedLicence() {
        // Five days ahead, so the saved trial is still valid while the refused calls run.
        long expires = System.currentTimeMillis() + 5 * DAY;
        manager.saveLicense("KEY-SAVED", "me@example.org", LicenseManager.TIER_TRIAL, expires);
        List<Consumer<Reply>> calls = List.of(
                r -> manager.sendTrialCode("me@example.org", r),
                r -> manager.verifyTrialCode("me@example.org", "123456", "friend", r),
                r -> manager.requestTrial("me@example.org", r),
                r -> manager.activate("other-key", r),
                r -> manager.recoverByDevice(r),
                r -> manager.unbind(r));
        for (Consumer<Reply> call : calls) {
            // Each of the six calls ends with the server's REFUSAL text, passed through as the
            // error.
            assertEquals(LicenseServerStandIn.REFUSAL, answer(call));
        }
        boolean[] updated = {false};
        manager.verifyAsync(() -> updated[0] = true);
        // verifyAsync makes the seventh request; waiting for no running call and then idling lets
        // any update callback run before updated is checked.
        TestSupport.await(() -> server.requests() == 7 && callsInFlight() == 0);
        ShadowLooper.idleMainLooper();

        assertFalse(updated[0]);
        // Refused calls leave the saved key, email, tier and expiry as they were.
        assertEquals("KEY-SAVED", manager.getLicenseKey());
        assertEquals("me@example.org", manager.getLicenseEmail());
        assertEquals(LicenseManager.TIER_TRIAL, manager.getTier());
        assertEquals(expires, manager.getExpiresAtMillis());
    }

    @Test
    public void inputChecksAnswerOnTheMainLooperWithoutARequest() {
        Reply email = new Reply(), code = new Reply(), key = new Reply(), unbind = new Reply();
        manager.sendTrialCode("not-an-address", email);
        manager.verifyTrialCode("me@example.org", "  ", null, code);
        manager.activate(" ", key);
        manager.unbind(unbind);
        // The input checks post their answers to the main looper, so nothing arrives until it
        // idles.
        assertNull(email.result);
        ShadowLooper.idleMainLooper();

        assertEquals("请输入有效的邮箱地址", email.result);
        assertEquals("请输入验证码", code.result);
        assertEquals("激活码不能为空", key.result);
        // unbind fails because nothing was saved in this test.
        assertEquals("当前尚未激活任何授权码", unbind.result);
        assertEquals(0, callsInFlight());
        assertEquals(0, server.requests());
    }

    @Test
    public void savedLicenceDecidesValidityAndRemainingTime() {
        I18n.setAppLanguage(context, "en");
        assertFalse(manager.isLicenseValid());
        assertEquals("Not activated", manager.getRemainingFormatted());

        // Expiry 0 with the lifetime tier never expires and reports 9999 days.
        manager.saveLicense("KEY", "me@example.org", LicenseManager.TIER_LIFETIME, 0);
        assertTrue(manager.isLicenseValid());
        assertEquals(9999, manager.getRemainingDays());
        assertEquals("Lifetime licence active", manager.getRemainingFormatted());

        long now = System.currentTimeMillis();
        // 3.5 days ahead is shown as 3 days left, while half a day ahead still counts as 1
        // remaining day.
        manager.saveLicense("KEY", "me@example.org", LicenseManager.TIER_TRIAL, now + 3 * DAY + DAY / 2);
        assertTrue(manager.isLicenseValid());
        assertEquals("Trial: 3 days left", manager.getRemainingFormatted());
        manager.saveLicense("KEY", "me@example.org", LicenseManager.TIER_TRIAL, now + DAY / 2);
        assertEquals(1, manager.getRemainingDays());

        // One second in the past makes the trial invalid with 0 days.
        manager.saveLicense("KEY", "me@example.org", LicenseManager.TIER_TRIAL, now - 1000);
        assertFalse(manager.isLicenseValid());
        assertEquals(0, manager.getRemainingDays());
        assertEquals("Trial expired", manager.getRemainingFormatted());
    }

    @Test
    public void serverUrlTakesTheOverrideThenTheDomesticCheckThenTheLastWorkingHost() {
        prefs().edit().putString("active_working_host", "global.example").commit();
        Locale.setDefault(Locale.CHINA);
        // The override from setUp wins over both the saved host and the CHINA locale.
        assertEquals("http://127.0.0.1:" + server.port(), manager.getServerUrl());
        manager.setServerUrl(null);
        // Without it, the CHINA locale picks the domestic URL even though the saved host is
        // global.
        assertEquals(LicenseManager.DOMESTIC_SERVER_URL, manager.getServerUrl());

        Locale.setDefault(Locale.US);
        // Under US the global URL is used until the saved working host names the domestic one.
        assertEquals(LicenseManager.GLOBAL_SERVER_URL, manager.getServerUrl());
        prefs().edit().putString("active_working_host", "domestic.example").commit();
        assertEquals(LicenseManager.DOMESTIC_SERVER_URL, manager.getServerUrl());
    }

    @Test
    public void failsOverToTheOtherHostWhenTheServerHostCannotBeReached() {
        // global.example cannot be reached, so the call switches to the other host; the server
        // sees one request and domestic.example is saved as the working host.
        manager.setServerUrl("http://global.example:" + server.port());
        assertEquals("no update", answer(r -> manager.checkUpdate(140, r)));
        assertEquals(1, server.requests());
        assertEquals("domestic.example", prefs().getString("active_working_host", ""));
    }

    @Test
    public void checkUpdateOffersANewerVersionOnTheRegionalHost() {
        // Code 130 is below the server's 140, so an update is offered, with a download URL on the
        // global host under US and the domestic host under CHINA; code 140 gets none.
        assertEquals("1.4.0 140 https://global.example/download/App-v1.4.0.apk",
                answer(r -> manager.checkUpdate(130, r)));
        Locale.setDefault(Locale.CHINA);
        assertEquals("1.4.0 140 https://domestic.example/download/App-v1.4.0.apk",
                answer(r -> manager.checkUpdate(130, r)));
        assertEquals("no update", answer(r -> manager.checkUpdate(140, r)));
    }

    @Test
    public void deviceIdFallsBackToAPersistedUuidWithoutAnAndroidId() {
        // A blank ANDROID_ID makes the manager generate uuid- plus 32 hex digits, stored so a new
        // instance returns the same id.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, " ");
        String id = manager.getDeviceId();
        assertTrue(id, id.matches("uuid-[0-9a-f]{32}"));
        TestSupport.resetSingletons();
        assertEquals(id, LicenseManager.getInstance(context).getDeviceId());

        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Once ANDROID_ID is not blank, the same manager returns it instead of the stored uuid.
        assertEquals("a1b2c3d4e5f60718", manager.getDeviceId());
    }
}
