/*
 * Runs each cloud engine against a local HttpServer that records request paths and answers with an
 * HTML body, after an optional delay and with a chosen status. It checks the error each engine
 * reports: a missing key without any request, an unparsable body as a parse failure, a Gemini 404
 * after one retry on the other API version, and a cancelled Gemini or Claude batch that never
 * reaches its callback. Calls are awaited through TestSupport.call, which idles the main looper
 * until the callback stores its arguments.
 */
package com.personal.chattranslator.engine;

import static com.personal.chattranslator.TestSupport.await;
import static com.personal.chattranslator.TestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.personal.chattranslator.config.TranslationConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** The cloud engines against a throwaway server on 127.0.0.1 that answers with a non-JSON body. */
@RunWith(RobolectricTestRunner.class)
public class EngineErrorPathsTest {
    private final TranslationConfig config = new TranslationConfig(RuntimeEnvironment.getApplication());
    /**
     * Written on the server's handler thread and read by the test, hence a concurrent list; status
     * and holdMillis are volatile for the same reason.
     */
    private final List<String> paths = new CopyOnWriteArrayList<>();
    private volatile int status = 200;
    private volatile long holdMillis;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            paths.add(ex.getRequestURI().getPath());
            try {
                Thread.sleep(holdMillis);
            } catch (InterruptedException ignored) {
            }
            byte[] body = "<html>502 Bad Gateway</html>".getBytes();
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // The engines read this URL and model; no key is set here, so tests that need requests set
        // one.
        config.setPreset(TranslationConfig.PRESET_CUSTOM);
        config.setApiUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/v1");
        config.setModelName("model-x");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * The order matches the message and prefix arrays used in the tests.
     */
    private ITranslatorEngine[] engines() {
        return new ITranslatorEngine[]{new OpenAiCompatibleEngine(config), new GeminiRestEngine(config),
                new ClaudeRestEngine(config)};
    }

    private static String singleError(ITranslatorEngine engine) {
        // The error is the third callback argument; call waits until it is stored.
        return (String) call(o -> engine.translateSingle("Hello", "en", "zh", (r, x, e) -> o.set(new Object[]{e})))[0];
    }

    private static String batchError(ITranslatorEngine engine) {
        return (String) call(o -> engine.translateBatch(List.of("Hello"), "en", "zh", (r, e) -> o.set(new Object[]{e})))[0];
    }

    @Test
    public void withoutAKeyEachEngineReportsItsOwnMessageAndSendsNothing() {
        String[] messages = {"请先在首页配置大模型 API Key", "请先在首页填入 Google AI Studio API Key", "请先在首页配置 Claude API Key"};
        ITranslatorEngine[] engines = engines();
        for (int i = 0; i < engines.length; i++) {
            ITranslatorEngine engine = engines[i];
            assertEquals(messages[i], singleError(engine));
            assertEquals(messages[i], batchError(engine));
            assertEquals(messages[i], call(o -> engine.detectLanguage("Hello", (l, e) -> o.set(new Object[]{e})))[0]);
        }
        // None of the nine calls reached the server.
        assertEquals(List.of(), paths);
    }

    @Test
    public void anUnparsableReplyIsReportedAsAParseFailure() {
        config.setApiKey("k");
        // Only OpenAiCompatibleEngine words its single and batch parse errors differently.
        String[][] prefixes = {{"解析响应失败：", "解析大模型响应失败："},
                {"解析 Gemini 返回数据失败：", "解析 Gemini 返回数据失败："}, {"解析 Claude 响应失败：", "解析 Claude 响应失败："}};
        ITranslatorEngine[] engines = engines();
        for (int i = 0; i < engines.length; i++) {
            String batch = batchError(engines[i]);
            String single = singleError(engines[i]);
            assertTrue(i + ": " + batch, batch != null && batch.startsWith(prefixes[i][0]));
            assertTrue(i + ": " + single, single != null && single.startsWith(prefixes[i][1]));
        }
        // One batch and one single request for each of the three engines.
        assertEquals(6, paths.size());
    }

    @Test
    public void geminiRetriesA404OnceOnTheOtherApiVersionThenReportsIt() {
        config.setApiKey("k");
        // Appending beta turns /v1 into /v1beta; after a 404 there the engine retries once on /v1
        // and then reports the 404.
        config.setApiUrl(config.getApiUrl() + "beta");
        status = 404;
        String error = batchError(new GeminiRestEngine(config));
        assertTrue(error, error.startsWith("Google API HTTP 404："));
        assertEquals(List.of("/v1beta/models/model-x:generateContent", "/v1/models/model-x:generateContent"), paths);
    }

    @Test
    public void geminiAndClaudeCancelDropsThePendingBatchCallback() throws Exception {
        config.setApiKey("k");
        // The server holds each reply 400 ms; cancel comes once the request has arrived, and the
        // 700 ms sleep outlasts the hold so the reply is back before the looper idles.
        holdMillis = 400;
        for (ITranslatorEngine engine : new ITranslatorEngine[]{new GeminiRestEngine(config), new ClaudeRestEngine(config)}) {
            AtomicReference<String> out = new AtomicReference<>();
            int before = paths.size();
            engine.translateBatch(List.of("Hello"), "en", "zh", (r, e) -> out.set("called: " + e));
            await(() -> paths.size() == before + 1);
            engine.cancelPendingRequests();
            Thread.sleep(700);
            ShadowLooper.idleMainLooper();
            assertNull(out.get());
        }
    }
}
