/*
 * Plain stand-in for WhatsApp's chat window (WhatsApp is a host program, not rebuilt here): an
 * application window whose node tree holds what the service reads, built from a chat title, a
 * subtitle (a phone number, or a group's member list) and the visible messages. Incoming bubbles
 * sit on the left, outgoing ones on the right, the editable composer at the bottom.
 */
package standin;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Rect;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowAccessibilityWindowInfo;

import java.util.Collections;

public final class WhatsAppWindowStandIn {
    private static final String PACKAGE = "com.whatsapp";
    private static final int ROW_HEIGHT = 150;

    private final int width;
    private final int height;
    private final AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
    private AccessibilityNodeInfo composer;
    private int keyboardHeight;

    public WhatsAppWindowStandIn(int width, int height) {
        this.width = width;
        this.height = height;
        ShadowAccessibilityWindowInfo shadow = Shadow.extract(window);
        shadow.setType(AccessibilityWindowInfo.TYPE_APPLICATION);
    }

    /** One message: "<" starts an incoming one, ">" an outgoing one, e.g. "<Hello". */
    public WhatsAppWindowStandIn showChat(String title, String subtitle, String... messages) {
        AccessibilityNodeInfo root = node("android.widget.FrameLayout", "conversation_root", null,
                new Rect(0, 0, width, height));
        AccessibilityNodeInfo header = child(root, "android.widget.LinearLayout", "conversation_header",
                null, new Rect(0, 70, width, 240));
        child(header, "android.widget.TextView", "conversation_contact_name", title,
                new Rect(160, 80, width - 300, 150));
        child(header, "android.widget.TextView", "conversation_contact_status", subtitle,
                new Rect(160, 160, width - 300, 220));
        int composerBottom = height - 30 - keyboardHeight;
        AccessibilityNodeInfo list = child(root, "android.widget.ListView", "conversation_list", null,
                new Rect(0, 330, width, composerBottom - 160));
        int top = 340;
        for (String message : messages) {
            boolean incoming = message.startsWith("<");
            String text = message.substring(1);
            int bubbleWidth = Math.min(width * 3 / 4, 90 + 28 * text.length());
            int left = incoming ? 30 : width - 30 - bubbleWidth;
            Rect bubbleBounds = new Rect(left, top, left + bubbleWidth, top + ROW_HEIGHT - 20);
            AccessibilityNodeInfo bubble = child(list, "android.view.ViewGroup",
                    incoming ? "message_in" : "message_out", null, bubbleBounds);
            child(bubble, "android.widget.TextView", "message_text", text, new Rect(left + 30,
                    top + 15, left + bubbleWidth - 30, top + ROW_HEIGHT - 45));
            if (!incoming) {
                child(bubble, "android.widget.ImageView", "status", null,
                        new Rect(left + bubbleWidth - 60, top + 90, left + bubbleWidth - 20, top + 120))
                        .setContentDescription("Read");
            }
            top += ROW_HEIGHT;
        }
        String draft = composer == null ? null : getComposerText();
        composer = child(root, "android.widget.EditText", "entry", draft,
                new Rect(30, composerBottom - 130, width - 180, composerBottom));
        composer.setEditable(true);
        ShadowAccessibilityNodeInfo composerShadow = Shadow.extract(composer);
        composerShadow.setOnPerformActionListener((action, arguments) -> {
            if (action != AccessibilityNodeInfo.ACTION_SET_TEXT) return false;
            composer.setText(arguments.getCharSequence(
                    AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE));
            return true;
        });
        ShadowAccessibilityWindowInfo shadow = Shadow.extract(window);
        shadow.setRoot(root);
        return this;
    }

    /** The keyboard takes this many pixels at the bottom; the next showChat lifts the composer. */
    public WhatsAppWindowStandIn setKeyboardHeight(int pixels) {
        keyboardHeight = pixels;
        return this;
    }

    public void setComposerText(String text) {
        composer.setText(text);
    }

    public String getComposerText() {
        CharSequence text = composer.getText();
        return text == null ? "" : text.toString();
    }

    /** Shows this window to the service, or none when null. */
    public static void showTo(AccessibilityService service, WhatsAppWindowStandIn standIn) {
        ShadowAccessibilityService shadow = Shadow.extract(service);
        shadow.setWindows(standIn == null
                ? Collections.emptyList() : Collections.singletonList(standIn.window));
    }

    /** An event from this window's app, e.g. AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED. */
    public AccessibilityEvent event(int type) {
        return event(PACKAGE, type);
    }

    public static AccessibilityEvent event(String packageName, int type) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(packageName);
        return event;
    }

    private AccessibilityNodeInfo child(AccessibilityNodeInfo parent, String className, String id,
            String text, Rect bounds) {
        AccessibilityNodeInfo child = node(className, id, text, bounds);
        ShadowAccessibilityNodeInfo shadow = Shadow.extract(parent);
        shadow.addChild(child);
        return child;
    }

    private static AccessibilityNodeInfo node(String className, String id, String text, Rect bounds) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setPackageName(PACKAGE);
        node.setClassName(className);
        node.setViewIdResourceName(PACKAGE + ":id/" + id);
        node.setText(text);
        node.setBoundsInScreen(bounds);
        node.setVisibleToUser(true);
        return node;
    }
}
