/*
 * Finds a working network route on a background thread and reports one result on the main thread.
 * It first tries a direct TCP connection to a remote API host on port 443, then the JVM
 * http.proxyHost and http.proxyPort properties, then each local port in CANDIDATES on 127.0.0.1.
 * The first successful connect wins and the run stops; if none succeeds, a "no proxy" result is
 * posted. Only a TCP connect is tried, so an open port proves nothing about the protocol behind
 * it.
 */
package com.personal.chattranslator.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ProxyDetector {
    private static final String TAG = "ProxyDetector";
    /**
     * A cached pool creates or reuses a thread per task, so overlapping detect calls run side by
     * side.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Results go to the main looper so callbacks can update the UI.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Each pair is {port, label id}; ports are tried in array order and the first open one wins,
     * and ports 2080 and 2081 share id 6. Worst case, the local scan waits 12 × 200 ms = 2.4 s on
     * top of the earlier probes.
     */
    private static final int[][] CANDIDATES = {
            {7890, 1}, {10809, 2}, {10808, 3}, {20809, 4}, {20808, 5},
            {2080, 6}, {2081, 6}, {9090, 7}, {7893, 8},
            {1080, 9}, {8080, 10}, {8888, 11}
    };

    public interface Callback {
        void onResult(DetectionResult result);
    }

    /**
     * Null strings become "", so callers need no null checks; isDirectAccessible is true only for
     * the direct-connection result.
     */
    public static class DetectionResult {
        public final boolean isDirectAccessible;
        public final String detectedHost;
        public final int detectedPort;
        public final String proxyName;
        public final String message;

        public DetectionResult(boolean isDirectAccessible, String detectedHost, int detectedPort, String proxyName, String message) {
            this.isDirectAccessible = isDirectAccessible;
            this.detectedHost = detectedHost == null ? "" : detectedHost;
            this.detectedPort = detectedPort;
            this.proxyName = proxyName == null ? "" : proxyName;
            this.message = message == null ? "" : message;
        }
    }

    public static void detect(Context context, Callback callback) {
        // With no callback nothing is probed at all.
        if (callback == null) return;
        EXECUTOR.execute(() -> {
            // 1. 测试系统默认是否可以直接访问
            if (testSocketConnect("generativelanguage.googleapis.com", 443, 600)) {
                postResult(callback, new DetectionResult(
                        true, "", 0, "直连",
                        "网络可直接连接 Google API，无需代理"
                ));
                return;
            }

            // 2. 检测系统属性中的 HTTP 代理配置
            String envHost = System.getProperty("http.proxyHost");
            String envPort = System.getProperty("http.proxyPort");
            // Both properties must be set; a port that fails to parse, such as "abc", is caught
            // and the scan moves on to local ports.
            if (envHost != null && !envHost.trim().isEmpty() && envPort != null) {
                try {
                    int port = Integer.parseInt(envPort.trim());
                    if (testSocketConnect(envHost, port, 300)) {
                        postResult(callback, new DetectionResult(
                                false, envHost, port, "系统代理",
                                "检测到系统代理：" + envHost + ":" + port
                        ));
                        return;
                    }
                } catch (Exception ignored) {
                }
            }

            // 3. 扫描本地代理端口
            for (int[] candidate : CANDIDATES) {
                int port = candidate[0];
                int appId = candidate[1];
                // A shorter 200 ms timeout per port because the target is loopback.
                if (testSocketConnect("127.0.0.1", port, 200)) {
                    String appName = getProxyAppName(appId);
                    postResult(callback, new DetectionResult(
                            false, "127.0.0.1", port, appName,
                            "检测到本地代理：" + appName + " (127.0.0.1:" + port + ")"
                    ));
                    return;
                }
            }

            // 4. 均未检测到代理
            postResult(callback, new DetectionResult(
                    false, "", 0, "未检测到代理",
                    "未在本地检测到运行中的 Clash 或 v2rayNG 代理端口"
            ));
        });
    }

    private static boolean testSocketConnect(String host, int port, int timeoutMs) {
        // The socket is closed as soon as the probe ends, so a successful connection is dropped at
        // once.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Ids not in the table get a generic label.
     */
    private static String getProxyAppName(int appId) {
        switch (appId) {
            case 1: return "Clash / Flclash";
            case 2: return "v2rayNG (HTTP)";
            case 3: return "v2rayNG (SOCKS5)";
            case 4: return "NekoBox (HTTP)";
            case 5: return "NekoBox (SOCKS5)";
            case 6: return "Surfboard";
            case 7: return "Clash Meta";
            case 8: return "Clash 备用端口";
            case 9: return "标准 SOCKS5";
            case 10: return "通用 HTTP 代理";
            case 11: return "自定义本地代理";
            default: return "本地代理";
        }
    }

    private static void postResult(Callback callback, DetectionResult result) {
        // Every branch in detect returns right after posting, so each run posts at most one
        // result.
        MAIN_HANDLER.post(() -> callback.onResult(result));
    }
}
