package com.personal.chattranslator.util;

import static com.personal.chattranslator.TestSupport.await;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ProxyDetectorTest {
    private ProxyDetector.DetectionResult detect() {
        // detect answers through a callback, so the result is captured and awaited before it is
        // returned.
        AtomicReference<ProxyDetector.DetectionResult> out = new AtomicReference<>();
        ProxyDetector.detect(RuntimeEnvironment.getApplication(), out::set);
        await(() -> out.get() != null);
        return out.get();
    }

    @Test
    public void namesTheAppListeningOnALocalProxyPortAndNoneWithoutOne() throws Exception {
        assertEquals("未检测到代理", detect().proxyName);
        // The try block closes the listener so the port is free again after the test.
        try (ServerSocket clash = new ServerSocket(7890, 1, InetAddress.getByName("127.0.0.1"))) {
            ProxyDetector.DetectionResult result = detect();
            assertEquals("Clash / Flclash", result.proxyName);
            assertEquals(7890, result.detectedPort);
        }
    }
}
