/*
 * Drives ChatTranslatorService under Robolectric against a WhatsAppWindowStandIn window and checks
 * the overlays it adds through the window manager. The overlays are a capsule, a LinearLayout
 * whose second child is the language pill, and FrameLayouts holding one TextView bubble per
 * translated incoming message. Each test resets the singletons, selects the on-device engine,
 * usually saves a licence, then calls start. Results arrive on other threads, so tests poll with
 * settle, which advances the main looper and real time together. Per-chat language choices are
 * read back from the customer_languages preferences.
 */
package com.personal.chattranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.personal.chattranslator.config.TranslationConfig;
import com.personal.chattranslator.manager.LicenseManager;
import com.personal.chattranslator.manager.TranslationManager;
import com.personal.chattranslator.util.I18n;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.LicenseServerStandIn;
import standin.LlmApiStandIn;
import standin.WhatsAppWindowStandIn;

/**
 * The qualifiers give a 360 by 800 dp screen at xxhdpi, three pixels per dp, so 1080 by 2400
 * pixels, the size the WhatsAppWindowStandIn windows are built with.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class ChatTranslatorServiceTest {
    /**
     * Bindings key this chat by the number with its spaces removed, giving id:phone_+15551234567.
     */
    private static final String ENGLISH_CHAT_PHONE = "+1 555 123 4567";

    private Context context;
    private ChatTranslatorService service;
    /**
     * The window the service currently sees; tests switch chats and edit the draft through it
     * after start.
     */
    private WhatsAppWindowStandIn whatsApp;

    @Before
    public void setUp() {
        // Cleared first so that getInstance below builds managers on this test's application.
        TestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        // Selects the on-device engine, whose bubbles carry the [离线] prefix seen in the
        // assertions.
        TranslationManager.getInstance(context).getConfig().setEngineType("local");
    }

    private void license() {
        // A lifetime tier with expiry 0 counts as valid; LicenseManagerTest shows it reporting
        // 9999 remaining days.
        LicenseManager.getInstance(context).saveLicense("TEST", "t@example.com", LicenseManager.TIER_LIFETIME, 0L);
    }

    private WhatsAppWindowStandIn englishChat() {
        // Messages starting with < are incoming and > outgoing; two are incoming here, so this
        // chat yields two bubbles.
        return new WhatsAppWindowStandIn(1080, 2400).showChat("Anna", ENGLISH_CHAT_PHONE,
                "<Hello, how are you doing today?", ">I am fine, thanks", "<Shall we meet tomorrow at the station?");
    }

    private void start(WhatsAppWindowStandIn window) {
        whatsApp = window;
        // The window is handed to the service before it connects, and the state-changed event then
        // announces it; tests re-send this event elsewhere to bring overlays back.
        service = Robolectric.setupService(ChatTranslatorService.class);
        WhatsAppWindowStandIn.showTo(service, window);
        service.onServiceConnected();
        service.onAccessibilityEvent(window.event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
    }

    /** Advances the service's clock and looper until the condition holds. */
    private void settle(BooleanSupplier condition) {
        // The deadline is wall-clock time because translations and HTTP calls finish on real
        // threads; each pass moves the looper 200 ms so delayed main-thread work runs, and the 5
        // ms sleep gives those threads time.
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            SystemClock.sleep(5);
        }
    }

    private List<View> overlays() {
        // Robolectric's ShadowWindowManagerImpl lists the views the service has added and not
        // removed, so an empty list means no overlay is showing.
        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private LinearLayout capsule() {
        for (View view : overlays()) if (view instanceof LinearLayout) return (LinearLayout) view;
        return null;
    }

    private TextView pill() {
        // Returns null before the capsule exists, so settle conditions can poll it without a
        // NullPointerException.
        return capsule() == null ? null : (TextView) capsule().getChildAt(1);
    }

    private List<TextView> bubbles() {
        // Children are collected in order; in these chats index 0 holds the first incoming
        // message.
        List<TextView> result = new ArrayList<>();
        for (View view : overlays()) {
            if (!(view instanceof FrameLayout)) continue;
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) result.add((TextView) ((ViewGroup) view).getChildAt(i));
        }
        return result;
    }

    private String text(TextView view) {
        return view == null ? null : view.getText().toString();
    }

    private String binding(String key) {
        // Keys look like id:phone_ plus digits or id:group_ plus a title; a manual choice also
        // stores a boolean under the key plus :manual.
        return context.getSharedPreferences("customer_languages", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void startsFromTheManifestAndAddsNoOverlayWithoutAChat() throws Exception {
        // Stored in the field below because overlays() reaches the window manager through it.
        ChatTranslatorService service = Robolectric.setupService(ChatTranslatorService.class);
        service.onServiceConnected();
        this.service = service;
        // No window was shown, so three seconds of looper time must add nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, overlays().size());

        ServiceInfo info = service.getPackageManager().getServiceInfo(
                new ComponentName(service, ChatTranslatorService.class), PackageManager.GET_META_DATA);
        assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, info.permission);
        assertEquals(R.xml.accessibility_config, info.metaData.getInt("android.accessibilityservice"));
    }

    @Test
    public void onDeviceBubblesStandAboveIncomingMessagesOnly() {
        license();
        start(englishChat());
        // The outgoing message gets no bubble, so two bubbles mean both incoming messages were
        // translated.
        settle(() -> bubbles().size() == 2);
        assertEquals("[离线] [zh] Hello, how are you doing today?", text(bubbles().get(0)));
        assertEquals("[离线] [zh] Shall we meet tomorrow at the station?", text(bubbles().get(1)));
        FrameLayout.LayoutParams first = (FrameLayout.LayoutParams) bubbles().get(0).getLayoutParams();
        // The first bubble sits less than 340 px from the top and 30 px from the left edge.
        assertTrue(first.topMargin < 340 && first.leftMargin == 30);
        assertEquals("EN", text(pill()));
        // The detected language shows on the pill in upper case and is stored for this number.
        assertEquals("en", binding("id:phone_+15551234567"));
    }

    @Test
    public void cloudBubblesReplaceCachedOnDeviceOnes() throws Exception {
        license();
        start(englishChat());
        // Waiting for the second bubble's on-device result means both lines were translated before
        // the engine is switched.
        settle(() -> bubbles().size() == 2 && text(bubbles().get(1)).startsWith("[离线]"));

        LlmApiStandIn api = LlmApiStandIn.start(0, "sk-standin");
        try {
            TranslationConfig config = TranslationManager.getInstance(context).getConfig();
            config.setEngineType("llm");
            config.setPreset("custom");
            config.setApiUrl(api.url());
            config.setApiKey("sk-standin");
            // After reloadConfig the condition below waits for both bubbles to lose the [离线]
            // prefix, that is, to be redrawn with the cloud result.
            TranslationManager.getInstance(context).reloadConfig();
            settle(() -> bubbles().size() == 2 && !text(bubbles().get(1)).startsWith("[离线]"));
            assertEquals("[Simplified Chinese] Hello, how are you doing today?", text(bubbles().get(0)));
            assertEquals("[Simplified Chinese] Shall we meet tomorrow at the station?", text(bubbles().get(1)));

            // With the cloud engine, a new chat's language comes from the LLM.
            whatsApp.showChat("Lucía", "+34 600 111 222", "<Hola amigo, gracias por todo");
            settle(() -> "es".equals(binding("id:phone_+34600111222")));
        } finally {
            api.stop();
        }
    }

    @Test
    public void bindsCyrillicChatsPerChatAndKeepsAManualChoice() {
        license();
        start(new WhatsAppWindowStandIn(1080, 2400).showChat("Иван", "+7 912 345 67 89",
                "<Привет, как дела?", "<Встретимся завтра у вокзала?"));
        settle(() -> "ru".equals(binding("id:phone_+79123456789")));
        settle(() -> "RU".equals(text(pill())) && bubbles().size() == 2);

        whatsApp.showChat("Anna", ENGLISH_CHAT_PHONE, "<Hello, how are you doing today?");
        settle(() -> "en".equals(binding("id:phone_+15551234567")));
        // Opening another chat leaves the first chat's binding untouched.
        assertEquals("ru", binding("id:phone_+79123456789"));
        // A group whose member list shows a member's number is bound as the group.
        whatsApp.showChat("Team", "Anna, +7 912 345 67 89, You", "<Hello team, see you all tomorrow");
        // The group binds under its title, not under the member number in its subtitle, so that
        // number stays ru.
        settle(() -> "en".equals(binding("id:group_Team")));
        assertEquals("ru", binding("id:phone_+79123456789"));

        // A plainly Cyrillic chat rebinds an automatic binding, but never a manual one.
        SharedPreferences.Editor bindings = context.getSharedPreferences("customer_languages", Context.MODE_PRIVATE).edit();
        // Seeds two en bindings; only the second is flagged manual.
        bindings.putString("id:phone_+380501112233", "en").putString("id:phone_+79990001122", "en")
                .putBoolean("id:phone_+79990001122:manual", true).commit();
        whatsApp.showChat("Олег", "+380 50 111 22 33", "<Добрый вечер, друзья");
        settle(() -> "ru".equals(binding("id:phone_+380501112233")));
        whatsApp.showChat("Пётр", "+7 999 000 11 22", "<Спасибо за помощь, коллеги");
        // The manual binding does not change, so the test waits for the bubble instead; the
        // isEmpty check keeps the condition valid while bubbles are being replaced.
        settle(() -> "[离线] [zh] Спасибо за помощь, коллеги".equals(bubbles().isEmpty() ? null : text(bubbles().get(0))));
        assertEquals("en", binding("id:phone_+79990001122"));
        assertEquals("EN", text(pill()));
    }

    @Test
    public void pillTranslatesTheDraftWithoutOverwritingAChangedOne() {
        license();
        start(englishChat());
        settle(() -> bubbles().size() == 2);
        whatsApp.setComposerText("明天见");
        // With a draft present, the tap translates it into the chat's language en and writes it
        // back; the on-device engine marks it [en].
        pill().performClick();
        settle(() -> whatsApp.getComposerText().equals("[en] 明天见"));

        // A draft changed before the reply came is left as it is.
        whatsApp.setComposerText("好的");
        pill().performClick();
        // The draft changes after the tap but before the reply, so the reply must not be written
        // back.
        whatsApp.setComposerText("好的，谢谢");
        // A cached zh-to-en entry for the old draft shows its reply has come back; the extra
        // second lets any write-back run before the check.
        settle(() -> TranslationManager.getInstance(context).getCached("zh", "en", "好的") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("好的，谢谢", whatsApp.getComposerText());
    }

    @Test
    public void emptyComposerTapAndLongPressCycleTheLanguageByHand() {
        license();
        start(englishChat());
        settle(() -> "EN".equals(text(pill())));
        // The composer is empty, so a tap cycles the language, EN to ES, and a long press steps on
        // to FR.
        pill().performClick();
        assertEquals("ES", text(pill()));
        pill().performLongClick();
        assertEquals("FR", text(pill()));
        // A choice made by hand is stored and flagged manual, which detection later leaves alone.
        assertEquals("fr", binding("id:phone_+15551234567"));
        assertTrue(context.getSharedPreferences("customer_languages", Context.MODE_PRIVATE)
                .getBoolean("id:phone_+15551234567:manual", false));
    }

    @Test
    public void withoutALicenceShowsNoticesAndTheTapToasts() {
        start(englishChat());
        settle(() -> bubbles().size() == 2);
        // Without a licence every bubble shows the same activation notice instead of a
        // translation.
        for (TextView bubble : bubbles()) assertEquals("【小伯通】未激活，请在APP输入邮箱免费领30天试用", text(bubble));
        assertEquals("未激活", text(pill()));
        whatsApp.setComposerText("你好");
        // A down and an up at one point count as a tap on the capsule; unlicensed, it shows a
        // toast and leaves the draft as typed.
        capsule().dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 500, 2000));
        capsule().dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 500, 2000));
        assertEquals("⚠️ 小伯通尚未激活，请先在小伯通 APP 中输入邮箱免费领 30 天试用！", ShadowToast.getTextOfLatestToast());
        assertEquals("你好", whatsApp.getComposerText());
    }

    @Test
    public void screenMasterAndAppSwitchesAndLeavingWhatsAppRemoveTheOverlays() {
        license();
        start(englishChat());
        // Two overlays: the capsule and the FrameLayout of bubbles.
        settle(() -> overlays().size() == 2);
        // Screen off removes both overlays; screen on brings them back without a new accessibility
        // event.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        settle(() -> overlays().isEmpty());
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        settle(() -> overlays().size() == 2);

        TranslationManager.getInstance(context).getConfig().setMasterEnabled(false);
        settle(() -> overlays().isEmpty());
        TranslationManager.getInstance(context).getConfig().setMasterEnabled(true);
        service.onAccessibilityEvent(whatsApp.event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        settle(() -> overlays().size() == 2);

        // Turning the app off in app_scope removes the overlays; clearing the file restores the
        // default, and the next window event shows them again.
        context.getSharedPreferences("app_scope", Context.MODE_PRIVATE).edit().putBoolean("enabled_com.whatsapp", false).commit();
        settle(() -> overlays().isEmpty());
        context.getSharedPreferences("app_scope", Context.MODE_PRIVATE).edit().clear().commit();
        service.onAccessibilityEvent(whatsApp.event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        settle(() -> overlays().size() == 2);

        // With no window and an event from another package, removal happens inside the call, so no
        // settle is needed, and the current chat becomes an empty string.
        WhatsAppWindowStandIn.showTo(service, null);
        service.onAccessibilityEvent(WhatsAppWindowStandIn.event("com.android.chrome", AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        assertTrue(overlays().isEmpty());
        assertEquals("", ReflectionHelpers.getField(service, "currentChat"));
    }

    @Test
    public void announcesANewerVersionOnceFiveSecondsAfterConnecting() throws Exception {
        LicenseServerStandIn server = LicenseServerStandIn.start(0, "1.4.0", 140);
        try {
            LicenseManager.getInstance(context).setServerUrl("http://127.0.0.1:" + server.port());
            service = Robolectric.setupService(ChatTranslatorService.class);
            service.onServiceConnected();
            // No update check is sent within four seconds of connecting; it follows shortly after
            // and yields one toast naming 1.4.0.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertEquals(0, server.requests());
            settle(() -> ShadowToast.shownToastCount() == 1);
            assertEquals(I18n.format("update_toast_notify", "1.4.0"), ShadowToast.getTextOfLatestToast());

            // An hour of looper time later a second check reaches the server, yet the toast count
            // stays one, so a version is announced only once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
            settle(() -> server.requests() == 2);
            // Half a second of wall time lets a toast from the second reply be posted, if there
            // were one.
            long until = System.currentTimeMillis() + 500;
            settle(() -> System.currentTimeMillis() > until);
            assertEquals(1, ShadowToast.shownToastCount());
        } finally {
            server.stop();
        }
    }

    @Test
    public void dragMovesThePillAndSavesItsPositionAndTheKeyboardLiftsIt() {
        license();
        start(englishChat());
        settle(() -> capsule() != null);
        LinearLayout capsule = capsule();
        // Drags the capsule 700 px left and 500 px up; on release its y is 980 and both
        // coordinates are saved in floating_pos.
        capsule.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 900, 2000));
        capsule.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 1500));
        capsule.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 200, 1500));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) capsule.getLayoutParams();
        SharedPreferences saved = context.getSharedPreferences("floating_pos", Context.MODE_PRIVATE);
        assertEquals(980, params.y);
        assertEquals(980, saved.getInt("pill_y", -1));
        assertEquals(params.x, saved.getInt("pill_x", -1));
        assertNotEquals(36, params.x);

        whatsApp.setKeyboardHeight(900).showChat("Anna", ENGLISH_CHAT_PHONE, "<Hello, how are you doing today?");
        // With a 900 px keyboard the capsule moves to 2400 - 1340 + 156, which is 1216, and that
        // lifted position is not saved.
        settle(() -> ((WindowManager.LayoutParams) capsule().getLayoutParams()).y == 2400 - 1340 + 156);
        assertFalse(saved.contains("keyboard_pill_y"));
    }

    private static MotionEvent touch(int action, float x, float y) {
        // Down time 0 and the current uptime; the same helper builds down, move and up events.
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
    }
}
