/*
 * The start, not a test: runs ChatTranslatorService in its host (Robolectric, on a phone-sized
 * display) the way Android does, against the WhatsApp window stand-in, with the LLM and update
 * stand-ins beside it, and prints what the service showed. It saves no licence, so the service
 * shows its unactivated state. Run it with:
 * mvn -q test -Dtest=ServiceStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.personal.chattranslator.ChatTranslatorService;
import com.personal.chattranslator.config.TranslationConfig;
import com.personal.chattranslator.manager.LicenseManager;
import com.personal.chattranslator.manager.TranslationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class ServiceStart {
    private ChatTranslatorService service;
    private int toastsShown;

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LlmApiStandIn llm = LlmApiStandIn.start(0, "sk-local");
        LicenseServerStandIn updates = LicenseServerStandIn.start(0, "1.4.0", 140);
        TranslationConfig config = TranslationManager.getInstance(context).getConfig();
        config.setEngineType(TranslationConfig.ENGINE_LLM);
        config.setPreset(TranslationConfig.PRESET_CUSTOM);
        config.setApiUrl(llm.url());
        config.setApiKey("sk-local");
        config.setModelName("gpt-standin");
        LicenseManager.getInstance(context).setServerUrl("http://127.0.0.1:" + updates.port());

        WhatsAppWindowStandIn whatsApp = new WhatsAppWindowStandIn(1080, 2400).showChat("Anna",
                "+1 555 123 4567", "<Hello, how are you doing today?", ">I am fine, thanks",
                "<Shall we meet tomorrow at the station?");
        service = Robolectric.setupService(ChatTranslatorService.class);
        WhatsAppWindowStandIn.showTo(service, whatsApp);
        service.onServiceConnected();
        service.onAccessibilityEvent(whatsApp.event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        advance(6);
        // The update check's answer comes over the network; wait for its toast.
        for (int i = 0; i < 50 && ShadowToast.shownToastCount() == 0; i++) advance(1);
        printShown();

        whatsApp.setComposerText("明天见");
        System.out.println("Composer before the tap: " + whatsApp.getComposerText());
        LinearLayout pill = findOverlay(LinearLayout.class);
        pill.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 900, 2000, 0));
        pill.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 900, 2000, 0));
        printToast();
        advance(2);
        System.out.println("Composer after a tap on the pill: " + whatsApp.getComposerText());
        printShown();
        llm.stop();
        updates.stop();
    }

    /** Advances the main looper this many seconds, giving the stand-ins real time to answer. */
    private void advance(int seconds) {
        for (int i = 0; i < seconds * 5; i++) {
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(200));
            SystemClock.sleep(50);
        }
        ShadowLooper.shadowMainLooper().idle();
    }

    private <T extends View> T findOverlay(Class<T> type) {
        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (type.isInstance(view)) return type.cast(view);
        }
        return null;
    }

    private void printShown() {
        LinearLayout pill = findOverlay(LinearLayout.class);
        System.out.println("Pill badge: " + (pill == null ? "(none)" : ((TextView) pill.getChildAt(1)).getText()));
        ViewGroup bubbles = findOverlay(FrameLayout.class);
        for (int i = 0; bubbles != null && i < bubbles.getChildCount(); i++) {
            TextView bubble = (TextView) bubbles.getChildAt(i);
            FrameLayout.LayoutParams at = (FrameLayout.LayoutParams) bubble.getLayoutParams();
            System.out.println("Bubble at (" + at.leftMargin + ", " + at.topMargin + "): " + bubble.getText());
        }
        printToast();
    }

    private void printToast() {
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
