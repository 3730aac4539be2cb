/*
 * Watches accessibility events from two chat-app packages, finds that app's chat window, and draws
 * translations of the visible incoming messages as floating bubbles above each message, plus a
 * draggable pill that translates the composer draft. Events and screen broadcasts only schedule
 * foregroundLoopRunnable on the main handler. The loop calls scanVisibleChat, which works out the
 * chat's identity, loads or detects the customer's language, and passes the message texts to
 * translateIncomingMessages. That method renders cached results at once, and its batch callbacks
 * repost scanRunnable so the next scan redraws. Per-chat languages are kept in the
 * "customer_languages" preferences and the pill position in "floating_pos". The two collections
 * that translation callbacks also touch are thread-safe.
 */
package com.personal.chattranslator;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.mlkit.nl.languageid.IdentifiedLanguage;
import com.google.mlkit.nl.languageid.LanguageIdentification;
import com.google.mlkit.nl.languageid.LanguageIdentifier;
import com.personal.chattranslator.config.TranslationConfig;
import com.personal.chattranslator.engine.BatchParseUtils;
import com.personal.chattranslator.manager.LicenseManager;
import com.personal.chattranslator.manager.PersistentTranslationCache;
import com.personal.chattranslator.manager.TranslationManager;
import com.personal.chattranslator.util.I18n;
import com.personal.chattranslator.util.LanguageDetectionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChatTranslatorService extends AccessibilityService {
    /**
     * Preferences file that holds one "enabled_<package>" switch per package; isAllowedPackage
     * treats a missing key as enabled.
     */
    private static final String APP_SCOPE_PREFS = "app_scope";

    /**
     * Only these two exact package names pass; any other value, including null, fails because
     * equals is called on the constant.
     */
    private static boolean isSupportedPackage(String packageName) {
        return "com.whatsapp".equals(packageName)
                || "com.whatsapp.w4b".equals(packageName);
    }

    /**
     * traverse stops adding nodes once the list holds this many, so on very large screens only the
     * first 1600 nodes in depth-first order are seen.
     */
    private static final int MAX_NODE_COUNT = 1600;
    /**
     * findVisibleIncomingMessages keeps at most this many messages, the lowest ones on screen
     * after sorting by top.
     */
    private static final int MAX_VISIBLE_MESSAGES = 8;
    /**
     * Number of newest messages that the bubble and panel renderers draw.
     */
    private static final int MAX_DISPLAY_MESSAGES = 8;
    /**
     * A scan that finds no composer only removes the pill on the third miss in a row; the first
     * two misses keep it, so brief layout gaps do not make it flicker.
     */
    private static final int MAX_COMPOSER_MISS_COUNT = 3;

    /**
     * Every scheduled runnable runs on the main looper, so view updates and most field writes
     * happen on one thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One-off rescan, posted by translation and detection callbacks and by keyboard events, that
     * does not reschedule the loop.
     */
    private final Runnable scanRunnable = this::scanVisibleChat;
    /**
     * Message texts already sent in a pending batch request. They are added before translateBatch
     * and removed in its callback, so repeated scans do not request the same text twice while one
     * request is open.
     */
    private final Set<String> inFlightTexts = Collections.synchronizedSet(new HashSet<>());
    /**
     * Self-rescheduling scan loop. While a chat window exists it scans and reposts itself; when
     * none is found it resets the chat state and stops, and only an accessibility event or a
     * screen-on broadcast restarts it.
     */
    private final Runnable foregroundLoopRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // The master switch is checked on every tick, so turning it off removes the
                // overlay within one loop period.
                if (translationManager != null && !translationManager.getConfig().isMasterEnabled()) {
                    removeOverlay();
                    return;
                }
                if (isScreenOff) {
                    removeOverlay();
                    return;
                }
                // The root is looked up here only to decide between rescheduling and resetting;
                // scanVisibleChat looks it up again for its own work.
                AccessibilityNodeInfo root = getWhatsAppRoot();
                if (root != null) {
                    scanVisibleChat();
                    // The loop polls every second while the pill is attached and every two seconds
                    // when it is not.
                    int delay = overlay != null ? 1_000 : 2_000;
                    // Removing first turns event-triggered posts and this repost into a single
                    // pending run instead of stacking several loops.
                    main.removeCallbacks(this);
                    main.postDelayed(this, delay);
                } else {
                    removeOverlay();
                    // Emptying the title and id makes the next scan of any chat count as a chat
                    // switch, which reloads its language binding.
                    currentChat = "";
                    currentChatId = "";
                    sourceKey = "";
                    lastVisibleMessages.clear();
                    lastTranslations = new PersistentTranslationCache.CacheEntry[0];
                }
            } catch (Throwable t) {
                // Any error in one tick is logged and swallowed; because the repost happens before
                // a failure can only within scanVisibleChat, which catches its own errors, the
                // loop keeps running.
                Log.e("ChatTranslator", "Safe guard: foreground loop error", t);
            }
        }
    };

    /**
     * The pill window; non-null means it is attached, and the loop and renderers use it as the
     * "overlay shown" flag.
     */
    private View overlay;
    private View panelContainer;
    private View pillContainer;
    private FrameLayout bubbleLayer;
    /**
     * The same object the pill's touch listener edits while dragging; scanVisibleChat moves the
     * pill through it, and removeOverlay clears it.
     */
    private WindowManager.LayoutParams pillParams;
    private boolean isPanelCollapsed = false;
    /**
     * Full-screen, touch-through window for translation bubbles; bubbleLayer is the same view, and
     * both are set together only after a successful addView.
     */
    private View bubbleOverlay;
    private WindowManager windowManager;
    /**
     * Panel views are null-checked before every use and cleared by removeOverlay.
     */
    private LinearLayout messageList;
    private ScrollView messageScroll;
    private TextView textInfo;
    private TextView chatStatus;
    private TextView langSwitchBtn;
    private TextView pillStatus;
    private Button frButton;
    private Button enButton;

    private LanguageIdentifier identifier;
    private TranslationManager translationManager;
    /**
     * Title and derived id of the chat seen in the last scan; empty means no chat, and a change to
     * either one resets every per-chat field.
     */
    private String currentChat = "";
    private String currentChatId = "";
    /**
     * The customer's language for the current chat. It is the source hint for incoming text and
     * the target for outgoing drafts, and it stays "en" until a binding or a detection replaces
     * it.
     */
    private String currentLanguage = "en";
    /**
     * True once the chat has a binding or a finished detection; translateIncomingMessages only
     * translates after that.
     */
    private boolean languageDetectionResolved;
    private boolean languageDetectionInFlight;
    /**
     * Earliest time a new remote or ML Kit detection may start, set three seconds ahead whenever
     * one begins.
     */
    private long nextLanguageDetectionAt;
    private final Set<String> manualSelectedChats = new HashSet<>();
    private String sourceKey = "";
    /**
     * Texts of lastVisibleMessages in the same order. chooseLanguage uses them to retranslate and
     * translateComposer uses them as context.
     */
    private final List<String> lastIncomingTexts = new ArrayList<>();
    private final List<VisibleMessage> lastVisibleMessages = new ArrayList<>();
    /**
     * One entry per incoming text, null where the text is already in the primary language or has
     * no cached result yet.
     */
    private PersistentTranslationCache.CacheEntry[] lastTranslations = new PersistentTranslationCache.CacheEntry[0];
    /**
     * Lets only one outgoing translation run at a time; the callback or the outer catch clears it.
     */
    private boolean composerTranslationInFlight;
    /**
     * When true, scans remove the pill instead of showing it; a scan that finds no chat window
     * clears it.
     */
    private boolean overlaySuppressed;
    /**
     * Screen top of the composer from the last scan that found one. Bubbles must end above it, and
     * a drag uses it to decide which saved pill height to store.
     */
    private int composerTop;

    // 离线译文升级为云端译文的重试冷却时间，避免频繁重试
    private final Map<String, Long> upgradeRetryCooldowns = new ConcurrentHashMap<>();
    /**
     * The map holds, per message text, the time before which an offline cached result may not be
     * sent again for a cloud upgrade; a successful batch removes its texts.
     */
    private static final long UPGRADE_RETRY_COOLDOWN_MS = 30_000L; // 30秒冷却
    /**
     * Set by the screen broadcast receiver; the loop, scans and overlay builders all return early
     * while it is true.
     */
    private boolean isScreenOff = false;

    /**
     * Registered in onServiceConnected and unregistered in onDestroy.
     */
    private BroadcastReceiver screenStateReceiver;
    private int composerMissCount = 0;
    /**
     * Runs first five seconds after connection, then reposts itself every hour until onDestroy
     * removes it.
     */
    private final Runnable serviceUpdateCheckRunnable = new Runnable() {
        @Override
        public void run() {
            checkServiceUpdate();
            main.postDelayed(this, 60 * 60 * 1000L); // 每小时检查一次
        }
    };

    /**
     * Asks LicenseManager whether a newer build exists and shows one toast per reported version
     * code; errors and "no update" results are ignored.
     */
    private void checkServiceUpdate() {
        try {
            // The build's own version code is the default, so a failed package lookup still yields
            // a number.
            int currentVersionCode = BuildConfig.VERSION_CODE;
            try {
                // The build's own version code is used only if package info cannot be read.
                currentVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (Exception ignored) {}
            // The callback may be invoked later and on another thread, which is why the toast is
            // posted to the main handler below.
            LicenseManager.getInstance(this).checkUpdate(currentVersionCode, new LicenseManager.UpdateCallback() {
                @Override
                public void onUpdateAvailable(String latest, int latestCode, String downloadUrl, String changelog, boolean mandatory) {
                    // Avoid duplicate notifications for the same version
                    SharedPreferences prefs = getSharedPreferences("app_update_prefs", MODE_PRIVATE);
                    // The flag is stored before the toast is posted, so each version code is
                    // announced at most once even if the toast fails to appear.
                    if (!prefs.getBoolean("notified_" + latestCode, false)) {
                        prefs.edit().putBoolean("notified_" + latestCode, true).apply();
                        // Posting to the main handler means the toast is made on the main looper
                        // whatever thread runs this callback.
                        main.post(() -> {
                            I18n.init(ChatTranslatorService.this);
                            String msg = I18n.format("update_toast_notify", latest);
                            Toast.makeText(ChatTranslatorService.this, msg, Toast.LENGTH_LONG).show();
                        });
                    }
                }
                @Override public void onNoUpdate() {}
                @Override public void onError(String msg) {}
            });
        } catch (Throwable ignored) {}
    }

    /**
     * Sets up the service once the system connects it: crash handler, translation and
     * language-identification clients, window manager, screen size, screen receiver, then the scan
     * loop and the delayed update check.
     */
    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The instanceof check stops a reconnect from wrapping an existing SafeguardHandler inside
        // another one.
        if (!(defaultHandler instanceof SafeguardHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new SafeguardHandler(defaultHandler));
        }
        // The scan path calls translationManager without null checks in several places, so it is
        // assigned before the loop is first posted.
        translationManager = TranslationManager.getInstance(this);
        identifier = LanguageIdentification.getClient();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Screen size is cached in pixels here and refreshed on every scan, so rotation is picked
        // up at the next scan.
        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Screen-off stops all scanning; screen-on or unlock only restarts the loop, and the
        // keyguard check in scanVisibleChat keeps the pill hidden until the device is unlocked.
        screenStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without an action are ignored.
                if (intent == null || intent.getAction() == null) return;
                String action = intent.getAction();
                // Cancels pending runs and forgets message positions, so stale bounds are not
                // drawn when the screen comes back.
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    isScreenOff = true;
                    removeOverlay();
                    removeBubbleOverlay();
                    main.removeCallbacks(foregroundLoopRunnable);
                    main.removeCallbacks(scanRunnable);
                    lastVisibleMessages.clear();
                    lastIncomingTexts.clear();
                } else if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) {
                    // A short delay lets the chat window settle before the first scan.
                    isScreenOff = false;
                    main.postDelayed(foregroundLoopRunnable, 300);
                }
            }
        };
        registerReceiver(screenStateReceiver, filter);
        // The first tick runs as soon as the main looper is free; the update check waits five
        // seconds.
        main.post(foregroundLoopRunnable);
        main.postDelayed(serviceUpdateCheckRunnable, 5_000L);
    }

    /**
     * Events do no scanning themselves; they only debounce or schedule loop and scan runs.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        try {
            // Events without a package name carry nothing to match and are dropped.
            if (event == null || event.getPackageName() == null) return;
            // While the master switch is off, every event removes the overlay and nothing is
            // scheduled.
            if (translationManager != null && !translationManager.getConfig().isMasterEnabled()) {
                removeOverlay();
                return;
            }
            String pkg = event.getPackageName().toString();
            // Keyboard and system UI events move the composer, so a single short-delayed scan
            // repositions the pill without restarting the loop.
            if (isImeOrSystemPackage(pkg)) {
                main.removeCallbacks(scanRunnable);
                main.postDelayed(scanRunnable, 120);
                return;
            }
            // Events from other apps only reset chat state when no chat-app window remains; in
            // split screen the chat window still exists, so the state is kept.
            if (!isAllowedPackage(pkg)) {
                if (getWhatsAppRoot() == null) {
                    removeOverlay();
                    currentChat = "";
                    currentChatId = "";
                    sourceKey = "";
                    lastVisibleMessages.clear();
                    lastTranslations = new PersistentTranslationCache.CacheEntry[0];
                }
                return;
            }
            int eventType = event.getEventType();
            // A new window finishes laying out over several frames, so the loop is run three times
            // at 80, 280 and 600 ms; removeCallbacks first drops older pending runs, and these
            // three posts do not cancel each other.
            if (eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                composerMissCount = 0;
                main.removeCallbacks(foregroundLoopRunnable);
                main.postDelayed(foregroundLoopRunnable, 80);
                main.postDelayed(foregroundLoopRunnable, 280);
                main.postDelayed(foregroundLoopRunnable, 600);
                return;
            }
            // Each event cancels the pending run, so a burst of events ends in one scan 80 ms
            // after the last event, or 180 ms after the last scroll.
            int delay = eventType == AccessibilityEvent.TYPE_VIEW_SCROLLED ? 180 : 80;
            main.removeCallbacks(foregroundLoopRunnable);
            main.postDelayed(foregroundLoopRunnable, delay);
        } catch (Throwable t) {
            Log.e("ChatTranslator", "Safe guard: accessibility event error", t);
        }
    }

    @Override
    public void onInterrupt() {}

    // ── 获取 WhatsApp 窗口根节点 ────────────────────────────────────────────────
    // 对于多窗口（如分屏），优先选择包含聊天输入框的 WhatsApp 应用窗口。
    private AccessibilityNodeInfo getWhatsAppRoot() {
        // Picks the chat app's root in this order: the first allowed application window whose tree
        // has a composer id, then the first allowed application window, then any window whose root
        // belongs to an allowed package, then the active window's root. Any exception returns
        // null.
        try {
            List<AccessibilityWindowInfo> windows = getWindows();
            if (windows != null && !windows.isEmpty()) {
                AccessibilityNodeInfo bestNode = null;
                AccessibilityNodeInfo fallbackNode = null;
                
                // A window whose root is null or whose package is not allowed is skipped in both
                // passes.
                for (AccessibilityWindowInfo window : windows) {
                    if (window == null) continue;
                    if (window.getType() == AccessibilityWindowInfo.TYPE_APPLICATION) {
                        AccessibilityNodeInfo root = window.getRoot();
                        if (root != null && root.getPackageName() != null && isAllowedPackage(root.getPackageName().toString())) {
                            // The loop stops at the first window that has a composer, so in split
                            // screen the chat pane wins over other panes of the same app.
                            if (hasChatCharacteristics(root)) {
                                bestNode = root;
                                break;
                            } else {
                                if (fallbackNode == null) {
                                    fallbackNode = root;
                                }
                            }
                        }
                    }
                }
                // Application windows of an allowed package take priority over the second,
                // all-types pass.
                if (bestNode != null) return bestNode;
                if (fallbackNode != null) return fallbackNode;
                
                // 如果没找到 TYPE_APPLICATION，则在所有窗口中寻找由 WhatsApp 拥有的窗口
                for (AccessibilityWindowInfo window : windows) {
                    // This pass accepts any window type, for cases where the app's root sits in a
                    // window not typed as an application.
                    if (window == null) continue;
                    AccessibilityNodeInfo root = window.getRoot();
                    if (root != null && root.getPackageName() != null && isAllowedPackage(root.getPackageName().toString())) {
                        return root;
                    }
                }
            }
            // 回退到 getRootInActiveWindow()
            AccessibilityNodeInfo root = getRootInActiveWindow();
            // The active-window fallback also applies when getWindows returns null or an empty
            // list.
            if (root != null && root.getPackageName() != null && isAllowedPackage(root.getPackageName().toString())) {
                return root;
            }
        } catch (Exception ignored) {}
        // Returning null tells every caller that no chat window is present, which they treat as a
        // signal to reset state.
        return null;
    }

    /**
     * True when the tree has a node with either app's "entry" view id; a failed lookup counts as
     * false.
     */
    private boolean hasChatCharacteristics(AccessibilityNodeInfo root) {
        if (root == null) return false;
        try {
            // WhatsApp 主流包名 com.whatsapp
            List<AccessibilityNodeInfo> entryNodes = root.findAccessibilityNodeInfosByViewId("com.whatsapp:id/entry");
            if (entryNodes != null && !entryNodes.isEmpty()) return true;
            // 尝试 com.whatsapp.w4b:id/entry (WhatsApp Business)
            List<AccessibilityNodeInfo> businessEntryNodes = root.findAccessibilityNodeInfosByViewId("com.whatsapp.w4b:id/entry");
            if (businessEntryNodes != null && !businessEntryNodes.isEmpty()) return true;
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Depth-first, pre-order collection; null children are skipped, and recursion depth equals the
     * tree's depth.
     */
    private static void traverse(AccessibilityNodeInfo node, List<AccessibilityNodeInfo> result) {
        // The size check runs before each add, so the list never grows beyond MAX_NODE_COUNT.
        if (node == null || result.size() >= MAX_NODE_COUNT) return;
        result.add(node);
        int count = node.getChildCount();
        for (int i = 0; i < count; i++) traverse(node.getChild(i), result);
    }

    // ── 查找底部输入框 ─────────────────────────────────────────────────────────
    // 用于定位悬浮胶囊的位置，并读取/写入草稿文字
    private AccessibilityNodeInfo findComposer(AccessibilityNodeInfo root) {
        // Tries the composer view id first and falls back to a geometric search over all editable
        // nodes; returns null when neither finds one.
        if (root == null) return null;

        // 1. 优先尝试标准的 ViewId 查找方式（针对 WhatsApp 普通版和 Business 版）
        try {
            // The standard app's id is tried first; the business app's id is only queried when the
            // first returns nothing.
            List<AccessibilityNodeInfo> entryNodes = root.findAccessibilityNodeInfosByViewId("com.whatsapp:id/entry");
            if (entryNodes == null || entryNodes.isEmpty()) {
                entryNodes = root.findAccessibilityNodeInfosByViewId("com.whatsapp.w4b:id/entry");
            }
            // An editable match is preferred, but any node with the id is accepted, so callers
            // must not assume the result can take text.
            if (entryNodes != null && !entryNodes.isEmpty()) {
                // 找到了输入框节点，分别检查是否为可编辑节点
                for (AccessibilityNodeInfo node : entryNodes) {
                    if (node != null && node.isEditable()) {
                        return node;
                    }
                }
                // 如果节点虽非 editable 标识，但找到了 ViewID 为 entry，也直接返回
                return entryNodes.get(0);
            }
        } catch (Exception ignored) {}

        // 2. 如果标准 ViewId 找不到，降级采用位置识别法
        List<AccessibilityNodeInfo> nodes = new ArrayList<>();
        // The fallback walks the whole tree, capped at MAX_NODE_COUNT nodes.
        traverse(root, nodes);

        // bestTop starts at -1 so the first candidate always wins until a lower one is found.
        AccessibilityNodeInfo best = null;
        int bestTop = -1;
        
        for (AccessibilityNodeInfo node : nodes) {
            if (node == null) continue;
            
            // 忽略带有密码特征的输入框
            if (node.isPassword()) continue;
            
            CharSequence clsNameSeq = node.getClassName();
            // Nodes that are neither editable nor of a class whose name contains "EditText" are
            // not candidates.
            String clsName = clsNameSeq != null ? clsNameSeq.toString() : "";
            
            // 判断类型是否为文本输入
            if (!node.isEditable() && !clsName.contains("EditText")) {
                continue;
            }
            
            Rect r = new Rect();
            node.getBoundsInScreen(r);
            
            // 位置过滤：不在屏幕顶部 12% 内，底部不远超屏幕，且宽度足够
            if (r.top < screenHeight * 0.12f) continue;
            // Example with a 2400-pixel screen: a field must start at or below pixel 288, may end
            // up to 120dp past the screen bottom, and must be at least 60dp wide.
            if (r.bottom > screenHeight + dp(120)) continue;
            if (r.width() < dp(60)) continue;
            
            // 取最靠底部（top 坐标最大）的输入框，即 WhatsApp 标准底部发送栏
            if (r.top > bestTop) {
                // A strictly greater top is required, so among fields at the same height the first
                // in traversal order is kept.
                bestTop = r.top;
                best = node;
            }
        }
        return best;
    }

    // ── 读取聊天对方名称（用于绑定目标语言，不获取消息内容）──────────────
    private String readChatTitle(AccessibilityNodeInfo root) {
        // Returns the chat's display title in two passes: first a node whose view id names a
        // contact or title, then the best scored text leaf in the header band. When both fail, it
        // returns the previous title, or the placeholder "当前聊天", which the binding code treats as
        // "no name".
        List<AccessibilityNodeInfo> nodes = new ArrayList<>();
        traverse(root, nodes);
        
        // 1. 优先按特征 ViewId 匹配（例如 conversation_contact_name、contact_name）
        for (AccessibilityNodeInfo node : nodes) {
            // The first node in traversal order whose id matches and whose text is not blank wins
            // outright.
            String viewId = node.getViewIdResourceName();
            if (viewId != null) {
                String vidLower = viewId.toLowerCase(Locale.ROOT);
                if (vidLower.contains("conversation_contact_name") 
                        || vidLower.contains("chat_title") 
                        || vidLower.contains("contact_name")) {
                    CharSequence text = node.getText();
                    if (text != null && text.length() >= 1) {
                        String t = text.toString().trim();
                        if (!t.isEmpty()) {
                            return t;
                        }
                    }
                }
            }
        }
        
        // 2. 如果找不到标准 ViewId，使用标题区域特征来推理顶部标题
        String bestTitle = null;
        int bestTop = Integer.MAX_VALUE;
        int bestTitleScore = Integer.MIN_VALUE;
        
        for (AccessibilityNodeInfo node : nodes) {
            // Only visible, non-editable leaf nodes with text can be a header title.
            if (!node.isVisibleToUser() || node.isEditable() || node.getChildCount() != 0) continue;
            
            CharSequence cs = node.getText();
            if (cs == null) continue;
            
            String t = cs.toString().trim();
            // Texts shorter than 2 or longer than 60 characters are rejected as unlikely titles.
            if (t.length() < 2 || t.length() > 60) continue;
            
            Rect r = new Rect();
            node.getBoundsInScreen(r);
            
            // 顶部标题范围限制：大约在屏幕顶部的 20dp ~ 180dp 间，且位置不过于靠左或靠右
            if (r.top < dp(20) || r.top > dp(180)) continue;
            // Example on a 1080-pixel screen: the left edge must be at least 28dp in, so the back
            // arrow is skipped, and no further right than pixel 918.
            if (r.left < dp(28) || r.left > screenWidth * 0.85) continue;
            
            // Hints include the ids of up to seven ancestors, so a subtitle inside a container id
            // such as "status" is rejected even when its own id is bare.
            String hint = nodeHints(node);
            
            // 排除明显非聊天标题的关键词（如状态栏、时间分界线等）
            if (containsAny(hint, "subtitle", "status", "last_seen", "presence", "date", "divider")
                    || isDateOrTimeHeader(t)
                    || t.contains("最后上线")
                    || t.contains("last seen")
                    || t.contains("online")
                    || t.contains("在线")
                    || t.contains("正在输入")
                    || t.contains("typing")) {
                continue;
            }
            
            // 计算评分：有 title 或 conversation 的 ID 特征时，分数更高
            int score = 0;
            if (containsAny(hint, "title", "conversation", "contact", "header")) {
                score += 2;
            }
            
            // 选出分数最高的，分数相同时选择最靠上的节点
            if (score > bestTitleScore || (score == bestTitleScore && r.top < bestTop)) {
                bestTitleScore = score;
                bestTop = r.top;
                bestTitle = t;
            }
        }
        
        // A previous real title is kept when this scan finds none, so brief header changes do not
        // count as a chat switch.
        if (bestTitle == null && currentChat != null && !currentChat.isEmpty() && !"当前聊天".equals(currentChat)) {
            return currentChat; // 保留上次扫到的真实聊天名称
        }
        
        return bestTitle != null ? bestTitle : "当前聊天";
    }

    /**
     * Builds the key under which a chat's language is stored. A phone number seen in the header
     * gives "phone_<number>", a group marker gives "group_<title>", and anything else gives
     * "contact_<title>". A phone number wins over a group marker.
     */
    private String readChatIdentifier(AccessibilityNodeInfo root, String chatTitle) {
        if (root == null) return chatTitle == null ? "当前聊天" : chatTitle;
        List<AccessibilityNodeInfo> nodes = new ArrayList<>();
        traverse(root, nodes);
        // Only the first phone-like match in traversal order is kept.
        String bestPhone = null;
        boolean isGroup = false;
        for (AccessibilityNodeInfo node : nodes) {
            Rect r = new Rect();
            node.getBoundsInScreen(r);
            // Only nodes whose top is within 180dp of the screen top are examined.
            if (r.top > dp(180)) continue; // 仅扫描聊天标题上半区
            CharSequence cd = node.getContentDescription();
            CharSequence text = node.getText();
            String nodeText = (cd != null ? cd.toString() : "") + " " + (text != null ? text.toString() : "");
            // A comma inside text longer than 15 chars is read as a member list, which marks the
            // chat as a group. A member's number in that list is not taken as the chat's phone.
            boolean memberList = text != null && text.toString().contains(",") && text.toString().length() > 15;
            // Group markers are matched as exact substrings in English or Chinese, in the
            // description and text joined by a space.
            if (nodeText.contains("group info") || nodeText.contains("群组信息") || nodeText.contains("group members") || nodeText.contains("群成员") || memberList) {
                isGroup = true;
            }
            if (bestPhone == null && !memberList) {
                // A phone is 7 to 16 digits with an optional leading plus, matched after spaces,
                // hyphens and brackets are removed; for example "+12 345-678 901" becomes
                // "+12345678901".
                Pattern p = Pattern.compile("\\+?[0-9]{7,16}");
                Matcher m = p.matcher(nodeText.replaceAll("[\\s\\-()]", ""));
                if (m.find()) {
                    bestPhone = m.group();
                }
            }
        }
        // A phone-derived id stays the same when the contact is renamed, so its binding survives
        // the rename.
        if (bestPhone != null) return "phone_" + bestPhone;
        if (isGroup) return "group_" + (chatTitle != null ? chatTitle : "unknown");
        // Placeholder output happens only when the title is null, which readChatTitle never
        // returns.
        return chatTitle != null ? "contact_" + chatTitle : "当前聊天";
    }

    /**
     * Recognises day separators so they are not taken as chat titles: the words for today or
     * yesterday, Chinese year-month-day dates, numeric d/m/y dates, and "Weekday, Month 4" style
     * dates.
     */
    private static boolean isDateOrTimeHeader(String text) {
        if (text == null) return false;
        String t = text.trim();
        return t.equals("今天") || t.equals("昨天")
                || t.equalsIgnoreCase("today") || t.equalsIgnoreCase("yesterday")
                || t.matches("^\\d{4}年\\d{1,2}月\\d{1,2}日.*")
                || t.matches("^\\d{1,2}/\\d{1,2}/\\d{2,4}$")
                || t.matches("^[A-Za-z]+,?\\s+[A-Za-z]+\\s+\\d{1,2}.*");
    }

    // ── 读取当前聊天可见消息，但不读取整段聊天上下文 ─────────────────────────
    // 向上最多查找 5 层父节点，返回第一个紧贴文本的气泡容器边界
    private Rect resolveMessageBounds(AccessibilityNodeInfo node, Rect nodeRect) {
        // Starts from a copy of the text node's bounds. Each parent is compared against the text
        // node itself, not against the last accepted parent, and the first parent that contains
        // it, starts at most 24dp above it, is at most 50dp taller and is narrower than the screen
        // minus 8dp is returned. Example at density 3: text at top 500 and height 120, parent at
        // top 470 and height 250: offset 30 is within 72, and extra height 130 is within 150, so
        // the parent becomes the bubble bounds.
        Rect bestBounds = new Rect(nodeRect);
        AccessibilityNodeInfo current = node;
        // Climbs at most five levels, so containers higher up are never considered.
        for (int i = 0; i < 5; i++) {
            if (current == null) break;
            AccessibilityNodeInfo parent = current.getParent();
            if (parent == null) break;
            
            Rect parentRect = new Rect();
            parent.getBoundsInScreen(parentRect);
            
            boolean inBounds = parentRect.left <= nodeRect.left && parentRect.top <= nodeRect.top && parentRect.right >= nodeRect.right && parentRect.bottom >= nodeRect.bottom;
            int topOffset = nodeRect.top - parentRect.top;
            boolean verticalTolerance = topOffset >= 0 && topOffset <= dp(24) && parentRect.height() - nodeRect.height() <= dp(50);
            // Full-width rows are refused so a bubble's left edge is not pushed to the screen
            // edge.
            boolean widthTolerance = parentRect.width() <= screenWidth - dp(8);
            
            if (inBounds && widthTolerance && verticalTolerance) {
                return parentRect;
            }
            
            current = parent;
        }
        return bestBounds;
    }

    /**
     * Lower-cases only the value, so every needle must already be lower case; all needles used in
     * this class are.
     */
    private static boolean containsAny(String value, String... needles) {
        if (value == null) return false;
        String lower = value.toLowerCase(Locale.ROOT);
        for (String needle : needles) if (lower.contains(needle)) return true;
        return false;
    }

    /**
     * Joins the class names and view ids of the node and up to seven ancestors into one lower-case
     * string, so matches can come from a container's id such as a message row.
     */
    private static String nodeHints(AccessibilityNodeInfo node) {
        StringBuilder hint = new StringBuilder();
        AccessibilityNodeInfo current = node;
        for (int depth = 0; current != null && depth < 8; depth++, current = current.getParent()) {
            CharSequence cls = current.getClassName();
            if (cls != null) hint.append(' ').append(cls);
            String viewId = current.getViewIdResourceName();
            if (viewId != null) hint.append(' ').append(viewId);
        }
        return hint.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Null text becomes an empty string, which looksLikeMessageText rejects.
     */
    private static String textFromNode(AccessibilityNodeInfo node) {
        CharSequence text = node.getText();
        return text == null ? "" : text.toString().trim();
    }

    private static boolean looksLikeMessageText(String text) {
        if (text == null || text.length() < 2 || text.length() > 1600) return false;
        // 不含字母的文本（号码、金额、纯符号等）不视为待翻译消息
        if (!LanguageDetectionUtils.containsLetters(text)) return false;
        String lower = text.toLowerCase(Locale.ROOT);
        if (lower.matches("^(https?://|www\\.).*")) return false;
        // The label pattern is anchored at both ends, so a message that only contains "online" is
        // still accepted.
        return !lower.matches("^(online|last seen.*|typing.*|search|cancel|send)$");
    }

    /**
     * Key used both for duplicate detection and for matching translations back to messages; "Hi
     * There " and "hi there" give the same key.
     */
    private static String normalizedMessage(String text) {
        if (text == null) return "";
        return text.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    /**
     * A candidate is a duplicate when an earlier one has the same normalized text, overlaps it
     * horizontally, and either overlaps it vertically or has its top or bottom within 28dp. This
     * catches one message reported by nested nodes with slightly different bounds.
     */
    private boolean duplicateVisibleMessage(VisibleMessage candidate, List<VisibleMessage> existing) {
        String key = normalizedMessage(candidate.text);
        for (VisibleMessage item : existing) {
            if (!key.equals(normalizedMessage(item.text))) continue;
            boolean overlapsVertically = candidate.bounds.top < item.bounds.bottom
                    && item.bounds.top < candidate.bounds.bottom;
            boolean nearEdge = Math.abs(candidate.bounds.top - item.bounds.top) <= dp(28)
                    || Math.abs(candidate.bounds.bottom - item.bounds.bottom) <= dp(28);
            if (candidate.bounds.left < item.bounds.right
                    && item.bounds.left < candidate.bounds.right
                    && (overlapsVertically || nearEdge)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives points for signals of an incoming text bubble; findVisibleIncomingMessages needs at
     * least 4. Hidden, editable and password nodes, and nodes in the header or composer bands, get
     * -100.
     */
    private int messageScore(AccessibilityNodeInfo node, Rect bounds, String hint) {
        if (!node.isVisibleToUser() || node.isEditable() || node.isPassword()) return -100;
        // 排除标题栏和输入框区域内的节点
        if (bounds.top < dp(105) || bounds.bottom > screenHeight - dp(65)) return -100;
        // Example: a leaf (+2) whose hints include "message" (+3) and "textview" (+1), at least
        // 60dp wide (+1) and near the left edge (+2) scores 9. The same node near the right edge
        // scores 2+3+1+1-8 = -1 and is dropped.
        int score = 0;

        if (node.getChildCount() == 0) score += 2;
        if (containsAny(hint, "message", "conversation", "bubble", "chat_row", "row_message")) score += 3;
        if (containsAny(hint, "textview", "message_text", "body")) score += 1;
        // Explicit incoming markers add the most, so hinted nodes pass even away from the left
        // edge.
        if (containsAny(hint, "received", "incoming", "in_message", "message_in")) score += 5;
        // 带有发送方向标记的节点大幅降分
        if (containsAny(hint, "sent", "outgoing", "out_message", "message_out",
                "from_me", "self_message")) score -= 9;
        // Quoted reply previews would otherwise be translated twice, once inside the reply and
        // once as the original.
        if (containsAny(hint, "quoted", "quoted_message", "quote_message", "reply_preview")) score -= 8;
        if (containsAny(hint, "toolbar", "button", "composer", "compose", "search", "menu")) score -= 5;
        if (bounds.width() >= dp(60)) score += 1;

        // 发送消息通常靠右，接收消息靠左。位置只作为辅助判断。
        boolean nearLeft = bounds.left <= dp(64);
        boolean nearRight = screenWidth - bounds.right <= dp(64);
        // A node near both edges, such as a wide bubble, gets neither the bonus nor the penalty.
        if (nearRight && !nearLeft) score -= 8;
        else if (nearLeft && !nearRight) score += 2;
        return score;
    }

    /**
     * Decides direction in order: explicit incoming or outgoing hints, then a delivery-status
     * sibling, then distance to the edges, then which side the centre falls on.
     */
    private boolean likelyIncoming(AccessibilityNodeInfo node, Rect bounds, String hint) {
        boolean hasIncoming = containsAny(hint, "received", "incoming", "in_message", "message_in");
        boolean hasOutgoing = containsAny(hint, "sent", "outgoing", "out_message", "message_out",
                "from_me", "self_message");
        // Hints naming both directions fall through to the later checks.
        if (hasIncoming && !hasOutgoing) return true;
        if (hasOutgoing && !hasIncoming) return false;

        if (node != null) {
            AccessibilityNodeInfo parent = node.getParent();
            if (parent != null) {
                // Checks at most the first ten children of the parent, which include the node
                // itself.
                int childCount = Math.min(parent.getChildCount(), 10);
                for (int i = 0; i < childCount; i++) {
                    AccessibilityNodeInfo child = parent.getChild(i);
                    if (child == null) continue;
                    String vid = child.getViewIdResourceName();
                    // A status icon or a sent, delivered or read description among siblings marks
                    // the node as an outgoing message.
                    if (vid != null && containsAny(vid, "status", "msg_status", "status_indicator")) return false;
                    CharSequence desc = child.getContentDescription();
                    if (desc != null && containsAny(desc.toString(), "sent", "delivered", "read", "已发送", "已送达", "已读"))
                        return false;
                }
            }
        }

        boolean nearLeft = bounds.left <= dp(50);
        boolean nearRight = screenWidth - bounds.right <= dp(50);
        // The edge margin here is 50dp, narrower than the 64dp used in messageScore.
        if (nearRight && !nearLeft) return false;
        if (nearLeft && !nearRight) return true;
        // Example with a 1080-pixel screen: the bubble counts as incoming when its centre is left
        // of pixel 475.
        return (bounds.left + bounds.right) / 2 < screenWidth * 0.44f;
    }

    /**
     * Collects candidate texts from the whole tree, filters by text shape, score and direction,
     * widens each to its bubble bounds, removes duplicates, sorts top to bottom, and keeps the
     * newest MAX_VISIBLE_MESSAGES.
     */
    private List<VisibleMessage> findVisibleIncomingMessages(AccessibilityNodeInfo root) {
        List<AccessibilityNodeInfo> nodes = new ArrayList<>();
        traverse(root, nodes);
        List<VisibleMessage> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();

        for (AccessibilityNodeInfo node : nodes) {
            String text = textFromNode(node);
            // The cheap text check runs first so hints and bounds are only computed for plausible
            // texts.
            if (!looksLikeMessageText(text)) continue;
            Rect bounds = new Rect();
            node.getBoundsInScreen(bounds);
            String hint = nodeHints(node);
            if (messageScore(node, bounds, hint) < 4) continue;
            if (!likelyIncoming(node, bounds, hint)) continue;

            // The key uses the node's own bounds rounded to 8dp steps, taken before they are
            // widened, so two nodes with the same text a few pixels apart share one key.
            String key = text + "|" + (bounds.top / dp(8)) + "|" + (bounds.bottom / dp(8));
            // bounds is replaced by the bubble container's rectangle, which
            // duplicateVisibleMessage and the renderer then use.
            bounds = resolveMessageBounds(node, bounds);
            VisibleMessage message = new VisibleMessage(text, bounds);
            // Both the key set and the overlap check must pass, so identical texts in clearly
            // separate bubbles are both kept.
            if (seen.add(key) && !duplicateVisibleMessage(message, result)) {
                result.add(message);
            }
        }

        // Sorting by top makes the list chronological on screen, so the sublist below keeps the
        // lowest, newest messages.
        Collections.sort(result, Comparator.comparingInt(m -> m.bounds.top));
        if (result.size() > MAX_VISIBLE_MESSAGES) {
            return new ArrayList<>(result.subList(result.size() - MAX_VISIBLE_MESSAGES, result.size()));
        }
        return result;
    }

    /**
     * One full pass: check the screen is usable, find the chat window and its composer, place the
     * pill, detect a chat switch, then collect and translate the visible incoming messages. Every
     * error is logged and swallowed.
     */
    private void scanVisibleChat() {
        try {
            // Checking screen state, interactivity and keyguard in turn means nothing is drawn
            // over the lock screen.
            if (isScreenOff) { removeOverlay(); return; }
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null && !pm.isInteractive()) { removeOverlay(); return; }
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (km != null && km.isKeyguardLocked()) { removeOverlay(); return; }

            // Refreshed each pass so the geometry below follows rotation and screen size changes.
            android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;

            // With no chat window, all per-chat state is cleared, including overlaySuppressed, so
            // the next chat starts fresh.
            AccessibilityNodeInfo root = getWhatsAppRoot();
            if (root == null) {
                removeOverlay();
                overlaySuppressed = false;
                currentChat = "";
                currentChatId = "";
                sourceKey = "";
                lastVisibleMessages.clear();
                lastTranslations = new PersistentTranslationCache.CacheEntry[0];
                return;
            }

            // The pill is only shown while a composer is found, which limits it to open chats
            // rather than the chat list.
            AccessibilityNodeInfo composer = findComposer(root);
            if (!overlaySuppressed && composer != null) {
                composerMissCount = 0;
                Rect r = new Rect();
                composer.getBoundsInScreen(r);
                // Stored before anything else so the renderer's bottom limit matches this scan.
                composerTop = r.top;

                ensureOverlay();
                if (overlay != null) {
                    if (pillParams != null) {
                        // gravity is BOTTOM, so y is the distance from the screen bottom; the
                        // default is 160dp.
                        int targetY = getSharedPreferences("floating_pos", MODE_PRIVATE).getInt("pill_y", dp(160));
                        // The gap below the composer is taken as the keyboard height; more than
                        // 100dp means the keyboard is open.
                        int keyboardHeight = Math.max(0, screenHeight - r.bottom);
                        if (keyboardHeight > dp(100)) {
                            // Example with a 2400-pixel screen at density 3 and the composer top
                            // at 1400: y = 2400 - 1400 + 156 = 1156, which puts the pill 52dp
                            // above the composer.
                            targetY = screenHeight - r.top + dp(52);
                            // A saved keyboard-mode height is used only when it is higher than the
                            // computed one, so the pill never covers the composer.
                            int savedKeyboardPillY = getSharedPreferences("floating_pos", MODE_PRIVATE).getInt("keyboard_pill_y", -1);
                            if (savedKeyboardPillY > 0) {
                                targetY = Math.max(savedKeyboardPillY, targetY);
                            }
                        }
                        // The final y is clamped between 40dp and the screen height minus 80dp.
                        targetY = Math.max(Math.min(targetY, screenHeight - dp(80)), dp(40));
                        // updateViewLayout is skipped when y is unchanged, which avoids a window
                        // relayout on every one-second tick.
                        if (pillParams.y != targetY) {
                            pillParams.y = targetY;
                            try {
                                windowManager.updateViewLayout(overlay, pillParams);
                            } catch (Exception ignored) {}
                        }
                    }
                    String titleName = readChatTitle(root);
                    String chatId = readChatIdentifier(root, titleName);
                    // A change in either title or id counts as a chat switch.
                    if (!titleName.equals(currentChat) || !chatId.equals(currentChatId)) {
                        currentChat = titleName;
                        currentChatId = chatId;
                        sourceKey = "";
                        lastIncomingTexts.clear();
                        lastVisibleMessages.clear();
                        lastTranslations = new PersistentTranslationCache.CacheEntry[0];
                        inFlightTexts.clear();
                        // Pending requests for the previous chat are cancelled so their late
                        // results do not arrive for the new one.
                        translationManager.cancelPendingRequests();
                        // A stored binding is taken as already resolved; otherwise the chat starts
                        // on "en" and waits for detection.
                        String boundLanguage = getCustomerBoundLanguage(currentChat, currentChatId);
                        if (boundLanguage != null) {
                            currentLanguage = boundLanguage;
                            languageDetectionResolved = true;
                        } else {
                            currentLanguage = "en";
                            languageDetectionResolved = false;
                        }
                        // Clearing the throttle lets detection start at once for the new chat.
                        languageDetectionInFlight = false;
                        nextLanguageDetectionAt = 0L;
                        showMessageHint("正在查找当前聊天中的消息…", "打开聊天后自动翻译当前可见的对方消息");
                    }
                    // Refreshes the pill badge with the language chosen above.
                    updateButtons();

                    List<VisibleMessage> messages = findVisibleIncomingMessages(root);
                    // When no message is found the bubbles are removed, but the last texts are
                    // kept for chooseLanguage and translateComposer.
                    if (messages.isEmpty()) {
                        removeBubbleOverlay();
                    } else {
                        lastVisibleMessages.clear();
                        lastVisibleMessages.addAll(messages);
                        lastIncomingTexts.clear();
                        for (VisibleMessage message : messages) lastIncomingTexts.add(message.text);
                        translateIncomingMessages(lastIncomingTexts);
                    }
                }
            } else {
                // A suppressed overlay is removed on every scan where the composer is found
                // missing.
                if (overlaySuppressed) {
                    removeOverlay();
                    return;
                }
                // The counter is reset whenever a composer is found and by removeOverlay.
                if (++composerMissCount < MAX_COMPOSER_MISS_COUNT) {
                    return;
                }
                removeOverlay();
            }
        } catch (Throwable t) {
            Log.e("ChatTranslator", "Safe guard: scanVisibleChat error", t);
        }
    }

    /**
     * Looks up a bound language in this order: "id:" plus the chat id, the bare chat id, "name:"
     * plus the title, the bare title. Empty values and the placeholder title skip their step; null
     * means no binding.
     */
    private String getCustomerBoundLanguage(String chatName, String chatId) {
        SharedPreferences bindings = getSharedPreferences("customer_languages", MODE_PRIVATE);
        // 1. 优先按唯一 ID (chatId) 查询
        if (chatId != null && !chatId.isEmpty() && !"当前聊天".equals(chatId)) {
            // The prefixed key is the one bindCustomerLanguage writes; the bare key is read as a
            // second choice.
            String lang = bindings.getString("id:" + chatId, null);
            if (lang != null) return lang;
            // 再尝试直接以 chatId 为键读取
            lang = bindings.getString(chatId, null);
            if (lang != null) return lang;
        }
        // 2. 按客户名称 (chatName) 查询
        if (chatName != null && !chatName.isEmpty() && !"当前聊天".equals(chatName)) {
            // The name is only consulted when no id key matched.
            String lang = bindings.getString("name:" + chatName, null);
            if (lang != null) return lang;
            // 再尝试直接以 chatName 为键读取
            lang = bindings.getString(chatName, null);
            if (lang != null) return lang;
        }
        return null;
    }

    /**
     * Automatic binding, which also clears any earlier manual flag for the chat.
     */
    private void bindCustomerLanguage(String chatName, String chatId, String language) {
        bindCustomerLanguage(chatName, chatId, language, false);
    }

    /**
     * Sets currentLanguage and writes the binding under the id key when the chat id is usable,
     * otherwise under the name key. With neither usable, only currentLanguage changes. The manual
     * flag is set for a manual choice and removed otherwise.
     */
    private void bindCustomerLanguage(String chatName, String chatId, String language, boolean manual) {
        currentLanguage = language;
        SharedPreferences.Editor editor = getSharedPreferences("customer_languages", MODE_PRIVATE).edit();
        String primaryKey = null;
        // The id is preferred, so a phone-derived id keeps the binding when the contact's name
        // changes.
        if (chatId != null && !chatId.isEmpty() && !"当前聊天".equals(chatId)) {
            primaryKey = "id:" + chatId;
            editor.putString(primaryKey, language);
        } else if (chatName != null && !chatName.isEmpty() && !"当前聊天".equals(chatName)) {
            primaryKey = "name:" + chatName;
            editor.putString(primaryKey, language);
        }
        // The manual flag uses the same id-or-name choice as the binding, so the two stay paired.
        String manualKey = getManualLanguageKey(chatName, chatId);
        if (manualKey != null) {
            if (manual) editor.putBoolean(manualKey, true);
            else editor.remove(manualKey);
        }
        editor.apply();
    }

    /**
     * Returns the binding key plus ":manual", or null when neither id nor name is usable.
     */
    private String getManualLanguageKey(String chatName, String chatId) {
        if (chatId != null && !chatId.isEmpty() && !"当前聊天".equals(chatId)) {
            return "id:" + chatId + ":manual";
        }
        if (chatName != null && !chatName.isEmpty() && !"当前聊天".equals(chatName)) {
            return "name:" + chatName + ":manual";
        }
        return null;
    }

    /**
     * A null key means no flag can exist, so such chats are never treated as manually bound.
     */
    private boolean isManuallyBoundLanguage(String chatName, String chatId) {
        String key = getManualLanguageKey(chatName, chatId);
        return key != null && getSharedPreferences("customer_languages", MODE_PRIVATE)
                .getBoolean(key, false);
    }

    /**
     * Translates the given incoming texts into the user's primary language. Cached results are
     * rendered at once, and missing or offline results are sent in one batch per source language,
     * whose callback triggers a rescan to draw them.
     */
    private void translateIncomingMessages(List<String> messages) {
        // With nothing to translate, nothing is rendered and no request is made.
        if (messages.isEmpty()) return;
        // Without a valid licence, every message gets the same notice entry marked "alert", which
        // the renderer draws in place of a translation, and no request is sent.
        if (translationManager != null && !translationManager.isLicenseValid()) {
            String msg = "trial".equals(translationManager.getTier()) 
                    ? "【小伯通】30天试用已到期，请在APP中升级终身版" 
                    : "【小伯通】未激活，请在APP输入邮箱免费领30天试用";
            PersistentTranslationCache.CacheEntry[] result = new PersistentTranslationCache.CacheEntry[messages.size()];
            for (int i = 0; i < messages.size(); i++) {
                result[i] = new PersistentTranslationCache.CacheEntry(msg, "alert");
            }
            lastTranslations = result;
            renderMessageTranslations(messages, result);
            return;
        }

        // 消息明显是西里尔文字时，自动修正未手动绑定的客户语言
        String scriptLanguage = LanguageDetectionUtils.detectUniformObviousScriptLanguage(
                buildLanguageSample(messages));
        // A message set that is plainly Cyrillic overrides an automatic binding, but never a
        // manual one. When the detected code is "ru", genericCyrillic keeps any Cyrillic
        // language already bound, so an existing "uk" binding survives. Any other Cyrillic code
        // must match exactly, or the chat is rebound.
        if (languageDetectionResolved
                && LanguageDetectionUtils.isCyrillicLanguage(scriptLanguage)
                && !isManuallyBoundLanguage(currentChat, currentChatId)) {
            // Cyrillic corrections only happen once the chat is resolved, so they adjust a binding
            // rather than replace detection.
            boolean genericCyrillic = "ru".equals(scriptLanguage);
            if (genericCyrillic
                    ? !LanguageDetectionUtils.isCyrillicLanguage(currentLanguage)
                    : !scriptLanguage.equalsIgnoreCase(currentLanguage)) {
                // The correction is stored as an automatic binding, which keeps it open to later
                // corrections.
                bindCustomerLanguage(currentChat, currentChatId, scriptLanguage);
                currentLanguage = scriptLanguage;
                languageDetectionResolved = true;
                updateButtons();
            }
        }
        // Nothing is rendered while the language is unknown; the detection path posts a scan when
        // it finishes, and that scan translates.
        if (!languageDetectionResolved && getCustomerBoundLanguage(currentChat, currentChatId) == null) {
            requestCustomerLanguageDetection(messages);
            return;
        }

        // Parallel to messages: slot i holds the cached entry for message i, or null.
        PersistentTranslationCache.CacheEntry[] cached = new PersistentTranslationCache.CacheEntry[messages.size()];
        Map<String, List<String>> missing = new LinkedHashMap<>();
        // Offline results are only queued for an upgrade when a cloud engine is configured.
        boolean hasCloud = translationManager.isUsingLlm();
        long now = System.currentTimeMillis();

        // A missing or empty primary language falls back to "zh".
        String primaryLang = translationManager != null ? translationManager.getConfig().getPrimaryLanguage() : "zh";
        if (primaryLang == null || primaryLang.isEmpty()) primaryLang = "zh";

        // Each message gets its own source language, taken from the text with currentLanguage as
        // the hint.
        for (int i = 0; i < messages.size(); i++) {
            String text = messages.get(i);
            String sourceLang = getMessageSourceLanguage(text);
            // Text already in the user's language gets a null slot and no request, so no bubble is
            // drawn for it.
            if (LanguageDetectionUtils.isSameLanguage(sourceLang, primaryLang)) {
                cached[i] = null;
                continue;
            }
            PersistentTranslationCache.CacheEntry c = translationManager.getCached(sourceLang, primaryLang, text);
            if (c != null) {
                cached[i] = c;
                // An offline result is shown now and also queued for a cloud upgrade, unless it is
                // already pending or cooling down.
                if (c.isLocal() && hasCloud && !inFlightTexts.contains(text)) {
                    Long cooldownEnd = upgradeRetryCooldowns.get(text);
                    // The cooldown is stamped when the text is queued. Example: queued at 0 s, a
                    // scan at 10 s skips it, and a scan at 30 s queues it again if the result is
                    // still offline.
                    if (cooldownEnd == null || now >= cooldownEnd) {
                        missing.computeIfAbsent(sourceLang, k -> new ArrayList<>()).add(text);
                        upgradeRetryCooldowns.put(text, now + UPGRADE_RETRY_COOLDOWN_MS);
                    }
                }
            } else {
                cached[i] = null;
                // An uncached text already in a pending batch is not queued again.
                if (!inFlightTexts.contains(text)) {
                    missing.computeIfAbsent(sourceLang, k -> new ArrayList<>()).add(text);
                }
            }
        }
        // Cached results are drawn before the requests go out, so the screen updates without
        // waiting for the network.
        lastTranslations = cached;
        renderMessageTranslations(messages, cached);

        // LinkedHashMap keeps languages in first-seen order, and each language gets its own batch
        // call.
        for (Map.Entry<String, List<String>> entry : missing.entrySet()) {
            String sourceLang = entry.getKey();
            List<String> toTranslate = entry.getValue();
            // Texts are marked in-flight before the call so a scan running before the callback
            // does not queue them again.
            inFlightTexts.addAll(toTranslate);
            translationManager.translateBatch(toTranslate, sourceLang, primaryLang, (entries, error) -> {
                // In-flight marks are cleared whatever the outcome, so failed texts can be queued
                // by a later scan.
                inFlightTexts.removeAll(toTranslate);
                // On failure the cooldowns are kept, so offline upgrades wait out their 30 seconds
                // before the next try.
                if (error != null || entries == null) {
                    Log.w("ChatTranslator", "Batch translation warning: " + error);
                    updateStatusText("翻译失败：" + (error == null ? "未返回译文" : error), true);
                    return;
                }
                for (String txt : toTranslate) {
                    upgradeRetryCooldowns.remove(txt);
                }
                // The rescan looks the texts up again through getCached and draws whatever is now
                // cached.
                main.post(scanRunnable);
            });
        }
    }

    /**
     * The per-message source language, resolved with currentLanguage as the hint for ambiguous
     * text.
     */
    private String getMessageSourceLanguage(String text) {
        return LanguageDetectionUtils.resolveMessageSourceLanguage(text, currentLanguage);
    }

    /**
     * Starts language detection for the current chat unless one is running or the three-second
     * throttle is active. It tries an unambiguous script first, then the cloud model, then ML Kit,
     * and every path ends in finishCustomerLanguageDetection.
     */
    private void requestCustomerLanguageDetection(List<String> messages) {
        // Returning here leaves languageDetectionResolved false, so the next scan asks again.
        if (languageDetectionInFlight || System.currentTimeMillis() < nextLanguageDetectionAt) return;
        String sample = buildLanguageSample(messages);
        // A sample made only of short or numeric texts starts nothing, and the chat stays
        // unresolved.
        if (sample.isEmpty()) return;
        String chatName = currentChat;
        String chatId = currentChatId;

        // 第一步：无歧义的文字系统识别，命中即直接锁定
        String obviousLang = LanguageDetectionUtils.detectUniformUnambiguousScriptLanguage(sample);
        // A script that identifies one language settles the chat without any request and without
        // setting the throttle.
        if (obviousLang != null) {
            // The flag is set even on these synchronous paths because finish clears it from a
            // posted runnable.
            languageDetectionInFlight = true;
            finishCustomerLanguageDetection(chatName, chatId, sample,
                    obviousLang, Collections.emptyList());
            return;
        }

        // 第二步：大模型与 ML Kit 都不可用时直接结束检测
        boolean hasCloud = translationManager != null && translationManager.isUsingLlm();
        // With no engine available, detection still finishes with nothing detected, which marks
        // the chat resolved on its current language.
        if (!hasCloud && identifier == null) {
            languageDetectionInFlight = true;
            finishCustomerLanguageDetection(chatName, chatId, sample,
                    null, Collections.emptyList());
            return;
        }

        languageDetectionInFlight = true;
        // The throttle is only set for real requests, so a quick failure still waits three seconds
        // before the next try.
        nextLanguageDetectionAt = System.currentTimeMillis() + 3_000L;
        // 优先使用大模型识别，否则使用本地 ML Kit
        if (hasCloud) {
            // A model answer that is not a supported language falls through to ML Kit rather than
            // ending detection.
            translationManager.detectLanguage(sample, (llmLang, llmError) -> {
                String llmSupported = LanguageDetectionUtils.normalizeSupportedLanguage(llmLang);
                if (llmSupported != null) {
                    finishCustomerLanguageDetection(chatName, chatId, sample,
                            llmSupported, Collections.emptyList());
                    return;
                }
                // 大模型未给出受支持的语言时回退到本地识别
                requestLocalLanguageDetection(chatName, chatId, sample);
            });
        } else {
            // Without a cloud engine, ML Kit is the only detector used.
            requestLocalLanguageDetection(chatName, chatId, sample);
        }
    }

    /**
     * Runs ML Kit's language identification on the sample; a failure is treated the same as an
     * empty candidate list.
     */
    private void requestLocalLanguageDetection(String chatName, String chatId, String sample) {
        if (identifier == null) {
            finishCustomerLanguageDetection(chatName, chatId, sample, null, Collections.emptyList());
            return;
        }
        // Both listeners go through finish with the chat name and id captured at request time, so
        // a result that arrives after a chat switch is discarded there.
        identifier.identifyPossibleLanguages(sample)
                .addOnSuccessListener(langs ->
                        finishCustomerLanguageDetection(chatName, chatId, sample, null, langs))
                .addOnFailureListener(error ->
                        finishCustomerLanguageDetection(chatName, chatId, sample,
                                null, Collections.emptyList()));
    }

    /**
     * Builds a sample from the newest messages backwards, prepending each so the result stays in
     * screen order, and stops once it reaches 500 characters. The length check comes before each
     * addition, so the sample can run past 500. Example: "Hola", "12:30", "¿Qué tal?" gives
     * "Hola\n¿Qué tal?".
     */
    private String buildLanguageSample(List<String> messages) {
        StringBuilder sample = new StringBuilder();
        for (int i = messages.size() - 1; i >= 0 && sample.length() < 500; i--) {
            String text = messages.get(i) == null ? "" : messages.get(i).trim();
            // Texts of one character, or made only of digits, spaces and common punctuation such
            // as times and numbers, would add noise, so they are skipped.
            if (text.length() < 2 || text.matches("^[0-9:\\s,./#\\-+]+$")) continue;
            if (sample.length() > 0) sample.insert(0, '\n');
            sample.insert(0, text);
        }
        return sample.toString().trim();
    }

    /**
     * Variant without a cloud result; it passes null for the model language.
     */
    private void finishCustomerLanguageDetection(String chatName, String chatId,
            String sample, List<IdentifiedLanguage> languages) {
        finishCustomerLanguageDetection(chatName, chatId, sample, null, languages);
    }

    /**
     * Applies a detection result on the main thread. It ignores results for a chat that is no
     * longer open and defers to any binding made meanwhile. Otherwise it picks an obvious script,
     * then the model's language, then the most confident supported ML Kit candidate.
     */
    private void finishCustomerLanguageDetection(String chatName, String chatId,
            String sample, String llmLanguage, List<IdentifiedLanguage> languages) {
        main.post(() -> {
            // The in-flight flag is cleared before the staleness checks, so a stale result still
            // frees the detector.
            languageDetectionInFlight = false;
            if (!chatName.equals(currentChat) || !chatId.equals(currentChatId)) return;
            // A binding made while detection ran, such as a manual choice, wins over this result.
            if (getCustomerBoundLanguage(currentChat, currentChatId) != null) {
                languageDetectionResolved = true;
                return;
            }
            // The script check is repeated here because the result can arrive through the model or
            // ML Kit after requestCustomerLanguageDetection has already checked it.
            String detected = LanguageDetectionUtils.detectUniformObviousScriptLanguage(sample);
            if (detected == null && llmLanguage != null) {
                detected = LanguageDetectionUtils.normalizeSupportedLanguage(llmLanguage);
            }
            if (detected == null && languages != null) {
                // Starting at -1 lets the first supported candidate win whatever its confidence;
                // unsupported tags are skipped even when more confident.
                float best = -1f;
                for (IdentifiedLanguage lang : languages) {
                    String supported = LanguageDetectionUtils.normalizeSupportedLanguage(lang.getLanguageTag());
                    if (supported != null && lang.getConfidence() > best) {
                        detected = supported;
                        best = lang.getConfidence();
                    }
                }
            }
            // The chat counts as resolved even when nothing was detected, so it stays on its
            // current language and is not detected again until the chat changes.
            languageDetectionResolved = true;
            if (detected != null) {
                bindCustomerLanguage(currentChat, currentChatId, detected);
                currentLanguage = detected;
                updateButtons();
            }
            // The rescan translates the messages now that the language is known.
            main.post(scanRunnable);
        });
    }

    /**
     * Keys each usable entry by the normalized text and draws bubbles over lastVisibleMessages,
     * which carry the screen bounds. Identical texts share one key, so they all show the
     * translation of the last one.
     */
    private void renderMessageTranslations(
            List<String> messages,
            PersistentTranslationCache.CacheEntry[] translations
    ) {
        // Without the pill attached, no bubbles are drawn.
        if (overlay == null) return;
        // Bubbles replace the panel list, so the panel's scroll area is hidden.
        if (messageScroll != null) messageScroll.setVisibility(View.GONE);

        Map<String, PersistentTranslationCache.CacheEntry> translationsMap = new LinkedHashMap<>();
        for (int i = 0; i < messages.size() && i < translations.length; i++) {
            PersistentTranslationCache.CacheEntry entry = translations[i];
            // Empty entries and the "翻译中…" placeholder are left out, so those messages get no
            // bubble.
            if (entry != null && entry.translation != null && !entry.translation.isEmpty()
                    && !"翻译中…".equals(entry.translation)) {
                translationsMap.put(normalizedMessage(messages.get(i)), entry);
            }
        }

        renderBubbleTranslations(lastVisibleMessages, translationsMap);
    }

    /**
     * Creates the bubble window once, under the same screen, interactivity and lock checks as the
     * pill.
     */
    private void ensureBubbleOverlay() {
        if (bubbleOverlay != null || isScreenOff) return;
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null && !pm.isInteractive()) return;
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (km != null && km.isKeyguardLocked()) return;
        // Clipping is turned off on the layer so bubble backgrounds and borders are not cut at
        // child edges.
        bubbleLayer = new FrameLayout(this);
        bubbleLayer.setClipChildren(false);
        // The layer is not touchable and not focusable, so taps and typing go through to the chat
        // app underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT
        );
        // Drawing into the display cutout lets the layer start at the real top of the screen, so
        // its origin offset stays small.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        params.gravity = Gravity.TOP | Gravity.START;
        // If addView fails, both fields stay null and the next render tries again.
        try {
            windowManager.addView(bubbleLayer, params);
            bubbleOverlay = bubbleLayer;
        } catch (RuntimeException ignored) {
            bubbleLayer = null;
            bubbleOverlay = null;
        }
    }

    /**
     * Example: "  'Hola'  " becomes "Hola", and "A\n \n\n\nB" becomes "A\n\n\n\nB" once the blank
     * line is emptied, then "A\n\nB". Quotes are only stripped at the two ends.
     */
    private static String cleanTranslationText(String text) {
        if (text == null) return "";
        // Remove leading/trailing spaces and quotes, blank out whitespace-only lines
        return text.trim()
                .replaceAll("^[\\\"\\'\\s]+|[\\\"\\'\\s]+$", "")
                .replaceAll("(?m)^[ \\t]+$", "") // remove lines that only contain whitespace
                .replaceAll("\n{3,}", "\n\n") // compress 3+ consecutive newlines to 2
                .trim();
    }

    /**
     * Rebuilds every bubble on each call, placing each translation just above its message within
     * the band between 90dp from the top and the composer. Positions are computed in screen pixels
     * and then shifted by the layer's own on-screen origin.
     */
    private void renderBubbleTranslations(
            List<VisibleMessage> messages,
            Map<String, PersistentTranslationCache.CacheEntry> translations
    ) {
        // An empty message list leaves the existing bubbles in place.
        if (messages == null || messages.isEmpty()) return;
        try {
            ensureBubbleOverlay();
            if (bubbleLayer == null) return;
            // All old bubbles are cleared first, so messages without a translation in this pass
            // lose their bubble.
            bubbleLayer.removeAllViews();
            // The layer can sit below a status bar or cutout, so its screen origin is subtracted
            // from every position.
            int[] location = new int[2];
            bubbleLayer.getLocationOnScreen(location);
            int originY = location[1];
            int originX = location[0];
            // Only the last MAX_DISPLAY_MESSAGES entries are drawn.
            int firstIndex = Math.max(0, messages.size() - MAX_DISPLAY_MESSAGES);
            // Translations must end above the composer (or above the bottom area when it is unknown).
            int maxBottom = composerTop > dp(105) ? composerTop - dp(4) : screenHeight - dp(70);
            // Bubbles never start above 90dp, which keeps them off the chat header.
            int topLimit = dp(90);

            for (int i = firstIndex; i < messages.size(); i++) {
                VisibleMessage message = messages.get(i);
                // The lookup uses the same normalized key that renderMessageTranslations built.
                PersistentTranslationCache.CacheEntry translationEntry = translations.get(normalizedMessage(message.text));
                if (translationEntry == null || translationEntry.translation == null
                        || translationEntry.translation.isEmpty() || "翻译中…".equals(translationEntry.translation)) continue;
                String cleanedTranslation = cleanTranslationText(translationEntry.translation);
                // Texts that BatchParseUtils does not accept as a translation are not drawn.
                if (cleanedTranslation.isEmpty() || !BatchParseUtils.isValidTranslation(cleanedTranslation)) continue;
                boolean isLocalEntry = translationEntry.isLocal();

                TextView bubble = new TextView(this);
                // Offline results get a "[离线]" prefix and warm colours so they can be told apart
                // from cloud results.
                if (isLocalEntry) {
                    bubble.setText("[离线] " + clip(cleanedTranslation, 3000));
                    bubble.setTextColor(Color.rgb(120, 53, 15)); // 离线状态使用棕色文字
                } else {
                    bubble.setText(clip(cleanedTranslation, 3000));
                    bubble.setTextColor(Color.rgb(15, 23, 42));
                }
                bubble.setTextSize(12);
                bubble.setIncludeFontPadding(false);
                bubble.setMaxLines(20);
                bubble.setLineSpacing(dp(1), 1.05f);
                bubble.setEllipsize(TextUtils.TruncateAt.END);
                bubble.setPadding(dp(7), dp(4), dp(7), dp(4));
                GradientDrawable background = new GradientDrawable();

                if (isLocalEntry) {
                    background.setColor(Color.argb(246, 255, 247, 237)); // 离线状态使用橙色背景
                    background.setCornerRadius(dp(7));
                    background.setStroke(dp(1), Color.argb(170, 245, 158, 11));
                } else {
                    background.setColor(Color.argb(246, 240, 249, 255));
                    background.setCornerRadius(dp(7));
                    background.setStroke(dp(1), Color.argb(140, 56, 189, 248));
                }
                bubble.setBackground(background);

                Rect bounds = message.bounds;
                // The bubble lines up with the message's left edge, at least 8dp from the screen
                // edge, and may extend to 8dp from the right edge.
                int translationLeft = Math.max(dp(8), bounds.left);
                int availableWidth = screenWidth - translationLeft - dp(8);
                bubble.measure(
                        View.MeasureSpec.makeMeasureSpec(availableWidth, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST)
                );
                // The first measure finds the text's natural width; the bubble is then made at
                // least as wide as the message, up to the available width.
                int width = Math.max(
                        bubble.getMeasuredWidth(),
                        Math.min(bounds.width(), availableWidth)
                );
                // The second, exact measure gives the height for the final width, which placement
                // needs.
                bubble.measure(
                        View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST)
                );
                int height = bubble.getMeasuredHeight();
                // Place the translation just above the original message
                int translationTop = bounds.top - height - dp(4);
                // Example at density 3 with topLimit 270: a message at top 900 and a bubble 60
                // high places it at 828. A message at top 200 would need 128, so it is pinned to
                // 270 unless the message ends above 360, in which case it is skipped.
                if (translationTop < topLimit) {
                    // Skip messages that are mostly hidden under the top area
                    if (bounds.bottom < topLimit + dp(30)) continue;
                    translationTop = topLimit;
                }
                // A bubble that would pass the composer is moved up; topLimit is applied last, so
                // it wins when both limits cannot be met.
                if (translationTop + height > maxBottom) translationTop = maxBottom - height;
                if (translationTop < topLimit) translationTop = topLimit;

                // Negative local offsets are clamped to zero, so a bubble never starts left of or
                // above the layer.
                int localTop = translationTop - originY;
                int localLeft = translationLeft - originX;
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        width,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                );
                params.leftMargin = Math.max(0, localLeft);
                params.topMargin = Math.max(0, localTop);
                bubbleLayer.addView(bubble, params);
            }
        } catch (Throwable t) {
            Log.e("ChatTranslator", "Safe guard: renderBubbleTranslations error", t);
        }
    }

    /**
     * Does nothing when no bubble window exists; errors during removal are ignored, and both
     * fields are cleared regardless so the next render builds a new window.
     */
    private void removeBubbleOverlay() {
        if (bubbleOverlay == null) return;
        try {
            if (bubbleLayer != null) {
                bubbleLayer.removeAllViews();
            }
            windowManager.removeView(bubbleOverlay);
        } catch (RuntimeException ignored) {}
        bubbleOverlay = null;
        bubbleLayer = null;
    }

    /**
     * Fills the panel list with an original and translation row for each of the newest messages.
     * translations must have at least as many slots as messages, and a null slot shows the "翻译中…"
     * placeholder.
     */
    private void renderMessagePairs(List<String> messages, String[] translations) {
        if (messageList == null) return;
        messageList.removeAllViews();
        // Only the last MAX_DISPLAY_MESSAGES rows are built, with the original clipped to 170
        // characters and the translation to 250.
        int first = Math.max(0, messages.size() - MAX_DISPLAY_MESSAGES);
        for (int i = first; i < messages.size(); i++) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(dp(3), dp(3), dp(3), dp(3));
            TextView original = label(clip(messages.get(i), 170), 12);
            original.setMaxLines(2);
            original.setEllipsize(TextUtils.TruncateAt.END);
            TextView translated = label(translations[i] == null ? "翻译中…" : clip(translations[i], 250), 16);
            translated.setTextColor(Color.rgb(24, 86, 75));
            translated.setMaxLines(3);
            translated.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(original);
            row.addView(translated);
            messageList.addView(row, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Replaces the panel content with a title and body, and removes the bubble window so the two
     * displays do not show together.
     */
    private void showMessageHint(String title, String body) {
        if (messageList == null) return;
        removeBubbleOverlay();
        if (messageScroll != null) messageScroll.setVisibility(View.VISIBLE);
        messageList.removeAllViews();
        TextView t = label(title, 12);
        TextView b = label(body, 16);
        b.setTextColor(Color.rgb(24, 86, 75));
        messageList.addView(t);
        messageList.addView(b);
    }

    /**
     * Null or empty codes show "EN"; others are upper-cased, so "uk" becomes "UK".
     */
    private static String getLangBadge(String code) {
        if (code == null || code.isEmpty()) return "EN";
        return code.toUpperCase(Locale.ROOT);
    }

    /**
     * Null and any code not listed get the English label.
     */
    private static String getLangDisplayName(String code) {
        if (code == null) return "英语 (EN)";
        switch (code.toLowerCase(Locale.ROOT)) {
            case "en": return "英语 (EN)";
            case "ru": return "俄语 (RU)";
            case "uk": return "乌克兰语 (UK)";
            case "sr": return "塞尔维亚语 (SR)";
            case "bg": return "保加利亚语 (BG)";
            case "be": return "白俄罗斯语 (BE)";
            case "kk": return "哈萨克语 (KK)";
            case "es": return "西班牙语 (ES)";
            case "fr": return "法语 (FR)";
            case "de": return "德语 (DE)";
            case "pt": return "葡萄牙语 (PT)";
            case "ar": return "阿拉伯语 (AR)";
            case "ja": return "日语 (JA)";
            case "ko": return "韩语 (KO)";
            case "zh": return "中文 (ZH)";
            default: return "英语 (EN)";
        }
    }

    /**
     * Cycles through fourteen codes, en → es → fr → ar → ru → uk → kk → be → bg → sr → pt → de →
     * ja → ko → en; any code outside the cycle, such as "zh", moves to "en".
     */
    private static String getNextTargetLanguage(String curr) {
        if (curr == null) return "en";
        switch (curr.toLowerCase(Locale.ROOT)) {
            case "en": return "es";
            case "es": return "fr";
            case "fr": return "ar";
            case "ar": return "ru";
            case "ru": return "uk";
            case "uk": return "kk";
            case "kk": return "be";
            case "be": return "bg";
            case "bg": return "sr";
            case "sr": return "pt";
            case "pt": return "de";
            case "de": return "ja";
            case "ja": return "ko";
            case "ko": return "en";
            default: return "en";
        }
    }

    /**
     * Binds the chosen language as a manual choice, which the Cyrillic auto-correction in
     * translateIncomingMessages leaves alone, updates the badge and status, then retranslates the
     * last incoming texts from a copy.
     */
    private void chooseLanguage(String lang) {
        try {
            bindCustomerLanguage(currentChat, currentChatId, lang, true);
            updateButtons();
            if (textInfo != null) {
                textInfo.setText("本客户已绑定：" + getLangDisplayName(lang));
            }
            try {
                // The placeholder title and an empty title both show as the generic placeholder
                // rather than a name.
                String name = "当前聊天".equals(currentChat) || currentChat.isEmpty() ? "当前聊天" : "「" + currentChat + "」";
                Toast.makeText(this, name + " 目标语言：" + getLangDisplayName(lang), Toast.LENGTH_SHORT).show();
            } catch (Exception ignored) {}
            // 立即用新语言重新翻译当前消息
            if (!lastIncomingTexts.isEmpty()) {
                // Passing the texts again makes translateIncomingMessages use the new
                // currentLanguage as the source hint for each message.
                translateIncomingMessages(new ArrayList<>(lastIncomingTexts));
            }
        } catch (Throwable t) {
            Log.e("ChatTranslator", "Safe guard: chooseLanguage error", t);
        }
    }

    /**
     * Translates the composer draft into the customer's language and writes it back into the input
     * field. The target language, chat title and context are captured when the request starts. The
     * result is only written if the same chat is open and the draft is unchanged.
     */
    private void translateComposer() {
        try {
            // Without a valid licence only a toast is shown, and no request is sent.
            if (translationManager != null && !translationManager.isLicenseValid()) {
                String msg = "trial".equals(translationManager.getTier())
                        ? "⚠️ 小伯通 30 天试用已到期，请打开小伯通 APP 升级终身买断版！"
                        : "⚠️ 小伯通尚未激活，请先在小伯通 APP 中输入邮箱免费领 30 天试用！";
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                return;
            }
            // A second tap while a request is open only updates the status.
            if (composerTranslationInFlight) {
                updateStatusText("翻译请求进行中，请稍候…", false);
                return;
            }

            // A missing root gives a null composer, so both cases end in the "not found" status.
            AccessibilityNodeInfo root = getWhatsAppRoot();
            AccessibilityNodeInfo composer = findComposer(root);
            if (composer == null) {
                updateStatusText("没找到 WhatsApp 聊天输入框；请回到聊天窗口", false);
                return;
            }
            // The untrimmed draft is kept, because the callback compares it exactly against the
            // field's current text.
            String sourceText = composer.getText() == null ? "" : composer.getText().toString();
            if (TextUtils.isEmpty(sourceText.trim())) {
                updateStatusText("先在 WhatsApp 输入框里输入草稿文字", false);
                return;
            }

            // Set before any later early return; the same-language branch below clears it again by
            // hand.
            composerTranslationInFlight = true;
            String targetLanguage = currentLanguage;
            String clientName = currentChat;
            // The snapshot fixes the context at request time, so later scans that replace
            // lastIncomingTexts do not change the request.
            List<String> contextSnapshot = new ArrayList<>(lastIncomingTexts);
            int contextCount = contextSnapshot.size();
            final String contextLabel = contextCount > 0
                    ? "（已关联上下文 " + contextCount + " 条）"
                    : "";
            String primaryLang = translationManager != null ? translationManager.getConfig().getPrimaryLanguage() : "zh";
            // When the customer's language equals the user's own, nothing is sent.
            if (LanguageDetectionUtils.isSameLanguage(primaryLang, targetLanguage)) {
                composerTranslationInFlight = false;
                updateStatusText("对方当前语言与您的母语一致，无需翻译", false);
                return;
            }
            updateStatusText("正在结合上下文翻译成" + getLangDisplayName(targetLanguage) + contextLabel + "…", false);
            // The draft is translated from the primary language into the target, with recent
            // incoming texts as context.
            translationManager.translateOutgoing(
                    sourceText,
                    contextSnapshot,
                    primaryLang,
                    targetLanguage,
                    (result, engine, error) -> {
                try {
                // Cleared first, so every outcome, including the checks that follow, allows the
                // next tap.
                composerTranslationInFlight = false;
                if (error != null) {
                    updateStatusText("翻译失败：" + error, true);
                    return;
                }
                if (result == null || result.trim().isEmpty()) {
                    updateStatusText("翻译失败：大模型未返回译文", true);
                    return;
                }
                // Only the title is compared, so two chats with the same title count as the same
                // chat.
                if (!clientName.equals(currentChat)) {
                    updateStatusText("聊天窗口已切换，已取消填入", true);
                    return;
                }
                // The composer node is fetched again because the one read before the request may
                // no longer be valid.
                AccessibilityNodeInfo freshRoot = getWhatsAppRoot();
                AccessibilityNodeInfo freshComposer = findComposer(freshRoot);
                // Any change to the draft while waiting, or a missing field, cancels the write so
                // the user's edits are not overwritten.
                if (freshComposer == null || freshComposer.getText() == null
                        || !sourceText.equals(freshComposer.getText().toString())) {
                    updateStatusText("输入框文字已改变，请重新点翻译", true);
                    return;
                }
                Bundle args = new Bundle();
                args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, result);
                // ACTION_SET_TEXT replaces the whole field content with the translation; a false
                // return means the app refused it.
                boolean ok = freshComposer.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args);
                if (!ok) {
                    updateStatusText("写入失败：WhatsApp 当前输入框不允许替换", true);
                    return;
                }
                // The engine name returned by the translation is shown when present.
                if (engine != null && !engine.isEmpty()) {
                    updateStatusText("✓ 已填入译文 · " + engine, false);
                } else {
                    updateStatusText("✓ 已填入译文，请检查后发送", false);
                }
                } catch (Throwable t) {
                    Log.e("ChatTranslator", "Safe guard: outgoing callback error", t);
                }
            });
        } catch (Throwable t) {
            // The flag is cleared here so an error before the request starts does not block later
            // taps.
            composerTranslationInFlight = false;
            Log.e("ChatTranslator", "Safe guard: translateComposer error", t);
        }
    }

    /**
     * Shows a status message in the panel text and as a short symbol on the pill badge, which
     * resetPillStatusRunnable puts back to the language code after two seconds.
     */
    private void updateStatusText(String message, boolean error) {
        if (langSwitchBtn != null) {
            String shortStatus = getLangBadge(currentLanguage);
            // The badge symbol is picked from the message prefix: "···" while translating, "✓" on
            // success, "✗" on failure, and the language code otherwise.
            if (message.startsWith("正在结合")) {
                shortStatus = "···";
            } else if (message.startsWith("✓ 已填入")) {
                shortStatus = "✓";
            } else if (message.startsWith("翻译失败")) {
                shortStatus = "✗";
            }
            langSwitchBtn.setText(shortStatus);
            // Removing the pending reset first restarts the two-second timer on each new status.
            main.removeCallbacks(resetPillStatusRunnable);
            main.postDelayed(resetPillStatusRunnable, 2000);
        }

        // Colour follows the error flag: red for errors, green otherwise.
        if (textInfo != null) {
            textInfo.setText(message);
            textInfo.setTextColor(error ? Color.rgb(220, 38, 38) : Color.rgb(22, 101, 52));
        }
        // Only success, failure and the two "nothing to translate" hints also show a toast;
        // progress messages do not.
        if (message.startsWith("✓") || message.startsWith("翻译失败")
                || message.startsWith("先在") || message.startsWith("没找到")) {
            try {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Puts the language code back on the badge; unlike updateButtons it does not check the
     * licence.
     */
    private final Runnable resetPillStatusRunnable = new Runnable() {
        @Override
        public void run() {
            if (langSwitchBtn != null) {
                langSwitchBtn.setText(getLangBadge(currentLanguage));
            }
        }
    };

    /**
     * Writes a report of the visible nodes to a file in the app's internal storage, overwriting
     * the previous one, and shows its first line and a clipped copy in the panel.
     */
    private void inspectNodes() {
        AccessibilityNodeInfo root = getWhatsAppRoot();
        if (root == null) {
            if (textInfo != null) textInfo.setText("没找到 WhatsApp 窗口；请先打开一个聊天");
            return;
        }
        String dump = buildNodeReport(root);
        File output = new File(getFilesDir(), "xiaobotong-node-dump.txt");
        try (OutputStreamWriter writer = new OutputStreamWriter(
                new FileOutputStream(output), StandardCharsets.UTF_8)) {
            writer.write(dump);
            // The first report line is the node-count header, which becomes the panel title.
            showMessageHint("节点检查：已读取当前可见节点（" + dump.split("\\n", 2)[0] + "）", clip(dump, 3_600));
            if (textInfo != null) {
                textInfo.setText("报告已保存到应用内部：" + output.getAbsolutePath()
                        + "；只在你点击“节点检查”时生成");
            }
        } catch (Exception e) {
            if (textInfo != null) textInfo.setText("节点报告保存失败：" + e.getMessage());
        }
    }

    /**
     * The header counts every traversed node; the body lists only nodes with text, a view id or a
     * description, each with class, id, bounds, flags and clipped text.
     */
    private String buildNodeReport(AccessibilityNodeInfo root) {
        List<AccessibilityNodeInfo> nodes = new ArrayList<>();
        traverse(root, nodes);
        StringBuilder dump = new StringBuilder();
        dump.append(nodes.size()).append(" 个节点\n");
        // Numbers only the listed nodes, so the numbering skips nodes that were left out.
        int useful = 0;
        for (AccessibilityNodeInfo n : nodes) {
            String text = n.getText() == null ? "" : n.getText().toString().trim();
            String viewId = n.getViewIdResourceName();
            CharSequence desc = n.getContentDescription();
            if (text.isEmpty() && (viewId == null || viewId.isEmpty()) && (desc == null || desc.toString().trim().isEmpty()))
                continue;
            Rect r = new Rect();
            n.getBoundsInScreen(r);
            dump.append('#').append(++useful)
                    .append(" class=").append(n.getClassName())
                    .append(" id=").append(viewId == null ? "" : viewId)
                    .append(" bounds=").append(r.left).append(',').append(r.top)
                    .append('-').append(r.right).append(',').append(r.bottom)
                    .append(" editable=").append(n.isEditable())
                    .append(" clickable=").append(n.isClickable())
                    .append(" text=").append(clip(text, 220))
                    .append(" description=").append(clip(desc == null ? "" : desc.toString(), 220))
                    .append('\n');
            // The limits are checked after each line is added, so the report can run slightly past
            // 24,000 characters before the truncation note.
            if (useful >= 900 || dump.length() >= 24_000) {
                dump.append("…报告已截断，重新点击可刷新\n");
                break;
            }
        }
        return dump.toString();
    }

    /**
     * Appends an ellipsis when cutting, so the result can be one character longer than max;
     * clip("abcdef", 3) gives "abc…".
     */
    private static String clip(String text, int max) {
        if (text == null) return "";
        return text.length() <= max ? text : text.substring(0, max) + "…";
    }

    /**
     * Plain panel label with the shared text colour and a 3dp padding; size is in scaled pixels.
     */
    private TextView label(String text, int size) {
        TextView v = new TextView(this);
        v.setText(text);
        v.setTextColor(Color.rgb(40, 47, 55));
        v.setTextSize(size);
        v.setPadding(dp(3), dp(3), dp(3), dp(3));
        return v;
    }

    /**
     * Short engine label for display: one value with no manager, another for non-LLM engines, one
     * of four preset names compared case-insensitively, and "AI" for anything else.
     */
    private String getModelShortTag() {
        if (translationManager == null) return "MLKit";
        TranslationConfig cfg = translationManager.getConfig();
        if (!TranslationConfig.ENGINE_LLM.equals(cfg.getEngineType())) return "本地";
        String preset = cfg.getPreset();
        if (TranslationConfig.PRESET_GEMINI.equalsIgnoreCase(preset)) return "Gemini";
        if (TranslationConfig.PRESET_CLAUDE.equalsIgnoreCase(preset)) return "Claude";
        if (TranslationConfig.PRESET_DEEPSEEK.equalsIgnoreCase(preset)) return "DeepSeek";
        if (TranslationConfig.PRESET_OPENAI.equalsIgnoreCase(preset)) return "OpenAI";
        return "AI";
    }

    private void updateButtons() {
        if (langSwitchBtn != null) {
            // Without a valid licence the pill keeps the 未激活 label that ensureOverlay gave it.
            langSwitchBtn.setText(translationManager != null && !translationManager.isLicenseValid()
                    ? "未激活" : getLangBadge(currentLanguage));
        }
        // Shows the default caption until a chat title is known.
        if (chatStatus != null) {
            chatStatus.setText(currentChat.isEmpty() ? "WhatsApp 对话" : currentChat);
        }
    }

    /**
     * Cached screen size in pixels, refreshed on connect and on each scan; all dp values are
     * compared against these.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Converts dp to pixels with rounding to nearest; at density 2.625, dp(50) gives 131.25 + 0.5,
     * truncated to 131.
     */
    private int dp(float v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Substring match on the lower-cased package, plus an exact match for "android"; short pieces
     * such as "ime" or "latin" match any package that contains them.
     */
    private boolean isImeOrSystemPackage(String pkg) {
        if (pkg == null) return false;
        String p = pkg.toLowerCase(Locale.ROOT);
        return p.contains("inputmethod") || p.contains("ime") || p.contains("keyboard")
                || p.contains("sogou") || p.contains("baidu") || p.contains("xunfei")
                || p.contains("pinyin") || p.contains("gboard") || p.contains("systemui")
                || p.contains("latin") || "android".equals(p);
    }

    /**
     * A package must be one of the supported ones and must not be switched off in the app-scope
     * preferences.
     */
    private boolean isAllowedPackage(String pkg) {
        if (!isSupportedPackage(pkg)) return false;
        SharedPreferences prefs = getSharedPreferences(APP_SCOPE_PREFS, MODE_PRIVATE);
        return prefs.getBoolean("enabled_" + pkg, true);
    }

    /**
     * Builds and attaches the pill once: an icon and a language badge in a rounded capsule. It is
     * skipped while the screen is off, not interactive or locked.
     */
    private void ensureOverlay() {
        if (overlay != null || isScreenOff) return;
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null && !pm.isInteractive()) return;
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (km != null && km.isKeyguardLocked()) return;

        // The capsule is the view that is attached as the window and the one the drag listener
        // moves.
        LinearLayout capsule = new LinearLayout(this);
        capsule.setOrientation(LinearLayout.HORIZONTAL);
        capsule.setGravity(Gravity.CENTER_VERTICAL);
        capsule.setPadding(dp(8), dp(5), dp(8), dp(5));
        GradientDrawable capsuleBg = new GradientDrawable();
        capsuleBg.setColor(Color.argb(235, 15, 23, 42));
        capsuleBg.setCornerRadius(dp(18));
        capsuleBg.setStroke(dp(1), Color.argb(140, 56, 189, 248));
        capsule.setBackground(capsuleBg);
        capsule.setElevation(dp(8));

        // Mascot icon
        ImageView mascotView = new ImageView(this);
        mascotView.setImageResource(R.drawable.xiaobotong_mascot);
        mascotView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mascotView.setClickable(false); // Ensure clicks pass through to the capsule
        capsule.addView(mascotView, new LinearLayout.LayoutParams(dp(22), dp(22)));

        // Without a valid licence the badge says "未激活" in red; updateButtons keeps that label on
        // later updates.
        langSwitchBtn = new TextView(this);
        if (translationManager != null && translationManager.isLicenseValid()) {
            langSwitchBtn.setText(getLangBadge(currentLanguage));
            langSwitchBtn.setTextColor(Color.rgb(56, 189, 248));
        } else {
            langSwitchBtn.setText("未激活");
            langSwitchBtn.setTextColor(Color.rgb(248, 113, 113));
        }
        langSwitchBtn.setTextSize(11);
        langSwitchBtn.setTypeface(null, Typeface.BOLD);
        langSwitchBtn.setGravity(Gravity.CENTER);
        GradientDrawable langBg = new GradientDrawable();
        langBg.setColor(Color.argb(60, 56, 189, 248));
        langBg.setCornerRadius(dp(6));
        langSwitchBtn.setBackground(langBg);
        langSwitchBtn.setPadding(dp(7), dp(3), dp(7), dp(3));
        LinearLayout.LayoutParams langParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        langParams.leftMargin = dp(6);
        langSwitchBtn.setLayoutParams(langParams);
        // A tap on the badge translates when the composer holds a draft; with an empty draft it
        // moves to the next language in the cycle.
        langSwitchBtn.setOnClickListener(v -> {
            AccessibilityNodeInfo root = getWhatsAppRoot();
            AccessibilityNodeInfo composer = root != null ? findComposer(root) : null;
            CharSequence text = composer != null ? composer.getText() : null;
            // Whitespace-only drafts count as empty, so such a tap changes the language instead of
            // translating.
            if (text != null && text.toString().trim().length() > 0) {
                translateComposer();
            } else {
                chooseLanguage(getNextTargetLanguage(currentLanguage));
            }
        });
        // A long press always moves to the next language, whether or not there is a draft.
        View.OnLongClickListener switchLangListener = v -> {
            chooseLanguage(getNextTargetLanguage(currentLanguage));
            return true;
        };
        langSwitchBtn.setOnLongClickListener(switchLangListener);
        capsule.setOnLongClickListener(switchLangListener);
        capsule.addView(langSwitchBtn);

        pillContainer = capsule;
        // The saved horizontal and no-keyboard vertical positions are used here; scanVisibleChat
        // replaces y on its first pass.
        int savedX = getSharedPreferences("floating_pos", MODE_PRIVATE).getInt("pill_x", dp(12));
        int savedY = getSharedPreferences("floating_pos", MODE_PRIVATE).getInt("pill_y", dp(160));
        // Not focusable, and touches outside the pill pass to the app underneath, so the chat
        // stays usable.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
        );
        // With BOTTOM and END gravity, x is measured from the right edge and y from the bottom,
        // which is why dragging subtracts the finger's movement.
        params.gravity = Gravity.BOTTOM | Gravity.END;
        params.x = savedX;
        params.y = savedY;
        pillParams = params;

        // Turns touches on the capsule into drags or taps: movement beyond the touch slop drags,
        // and a release without a drag starts a composer translation. Every handled action returns
        // true, so the capsule consumes the gesture.
        capsule.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            private boolean isDragging = false;
            // The system touch slop sets how far a finger must move before a tap becomes a drag.
            private final int touchSlop = ViewConfiguration.get(ChatTranslatorService.this).getScaledTouchSlop();

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Start positions are read from the same params object that the window
                        // uses.
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        isDragging = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - initialTouchX;
                        float dy = event.getRawY() - initialTouchY;
                        // Once movement passes the slop it stays a drag until release, even if the
                        // finger comes back.
                        if (!isDragging && Math.hypot(dx, dy) > touchSlop) {
                            isDragging = true;
                        }
                        if (isDragging) {
                            // Example: moving the finger 30 pixels right gives dx = 30, which
                            // lowers x by 30, so the pill moves 30 pixels closer to the right
                            // edge.
                            params.x = (int) (initialX - dx);
                            params.y = (int) (initialY - dy);
                            
                            // 边界检测，防止丢出屏幕
                            int sw = getResources().getDisplayMetrics().widthPixels;
                            // The pill is kept between 6dp and the screen width minus 50dp across,
                            // and between 40dp and the screen height minus 80dp up from the
                            // bottom.
                            int sh = getResources().getDisplayMetrics().heightPixels;
                            if (params.x < dp(6)) params.x = dp(6);
                            if (params.x > sw - dp(50)) params.x = sw - dp(50);
                            if (params.y < dp(40)) params.y = dp(40);
                            if (params.y > sh - dp(80)) params.y = sh - dp(80);
                            
                            try {
                                windowManager.updateViewLayout(capsule, params);
                            } catch (Exception ignored) {}
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        // A tap on the capsule body always asks for composer translation.
                        if (!isDragging) {
                            translateComposer();
                        } else {
                            // 吸附到最近的左右边
                            int sw = getResources().getDisplayMetrics().widthPixels;
                            // The release side decides the snap: in the left half, x becomes the
                            // screen width minus the pill width minus 12dp, which puts the pill
                            // 12dp from the left edge; otherwise 12dp from the right edge.
                            if (event.getRawX() < sw / 2f) {
                                params.x = sw - capsule.getWidth() - dp(12);
                            } else {
                                params.x = dp(12);
                            }
                            try {
                                windowManager.updateViewLayout(capsule, params);
                            } catch (Exception ignored) {}
                            
                            // 保存位置偏好
                            int kbHeight = Math.max(0, screenHeight - composerTop);
                            // A keyboard gap over 140dp stores y as the keyboard-mode height and
                            // anything smaller as the normal height, so each mode keeps its own
                            // position; x is always stored.
                            if (kbHeight > dp(140)) {
                                getSharedPreferences("floating_pos", MODE_PRIVATE).edit()
                                        .putInt("pill_x", params.x)
                                        .putInt("keyboard_pill_y", params.y)
                                        .apply();
                            } else {
                                getSharedPreferences("floating_pos", MODE_PRIVATE).edit()
                                        .putInt("pill_x", params.x)
                                        .putInt("pill_y", params.y)
                                        .apply();
                            }
                        }
                        return true;
                }
                return false;
            }
        });

        // overlay is only set after a successful addView, so a failure leaves it null and a later
        // scan tries again.
        try {
            windowManager.addView(capsule, params);
            overlay = capsule;
        } catch (RuntimeException ignored) {
            overlay = null;
        }
    }

    /**
     * Detaches the pill and bubble windows and drops every view reference. It returns quietly when
     * nothing is attached, and it leaves the chat state alone.
     */
    private void removeOverlay() {
        pillParams = null;
        // Resetting the miss counter means a later scan starts counting composer misses from zero.
        composerMissCount = 0;
        if (overlay != null) {
            try {
                windowManager.removeView(overlay);
            } catch (RuntimeException ignored) {
            }
            overlay = null;
        }
        // Bubbles depend on the pill, so they are always removed with it.
        removeBubbleOverlay();
        textInfo = null;
        chatStatus = null;
        frButton = null;
        enButton = null;
        pillStatus = null;
        langSwitchBtn = null;
        panelContainer = null;
        pillContainer = null;
        messageList = null;
        messageScroll = null;
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered before callbacks are removed so no broadcast can post new
        // work after shutdown.
        if (screenStateReceiver != null) {
            try { unregisterReceiver(screenStateReceiver); } catch (Exception ignored) {}
            screenStateReceiver = null;
        }
        main.removeCallbacks(scanRunnable);
        main.removeCallbacks(foregroundLoopRunnable);
        main.removeCallbacks(serviceUpdateCheckRunnable);
        removeOverlay();
        if (translationManager != null) translationManager.close();
        if (identifier != null) identifier.close();
        super.onDestroy();
    }

    /**
     * Logs every uncaught exception and passes it to the previous handler only when it was thrown
     * on the main thread; on other threads the exception is logged and the thread ends without
     * reaching that handler.
     */
    private static final class SafeguardHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler delegate;
        SafeguardHandler(Thread.UncaughtExceptionHandler delegate) {
            this.delegate = delegate;
        }
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            Log.e("ChatTranslator", "Uncaught exception in " + thread.getName(), throwable);
            // Crashes on the main thread still go to the platform's handler, so they are not
            // hidden.
            if (thread == Looper.getMainLooper().getThread()) {
                if (delegate != null) {
                    delegate.uncaughtException(thread, throwable);
                }
            }
        }
    }

    /**
     * A message text paired with its bubble bounds in screen pixels, as widened by
     * resolveMessageBounds.
     */
    private static final class VisibleMessage {
        final String text;
        final Rect bounds;

        VisibleMessage(String text, Rect bounds) {
            this.text = text;
            this.bounds = bounds;
        }
    }
}
