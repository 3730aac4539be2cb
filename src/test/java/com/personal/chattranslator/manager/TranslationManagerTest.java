/*
 * Drives TranslationManager against an LlmApiStandIn HTTP server on a free local port, with a
 * lifetime licence saved and the custom LLM preset pointed at that server. Each test reaches the
 * manager's callback API through call. The server's request count tells cache hits from network
 * calls. Covered are batch, outgoing, single and detection requests for each engine, connection
 * tests with their error texts, Gemini model listing, local fallback, cache upgrade and clearing,
 * cancellation and proxy routing.
 */
package com.personal.chattranslator.manager;

import static com.personal.chattranslator.TestSupport.await;
import static com.personal.chattranslator.TestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.personal.chattranslator.TestSupport;
import com.personal.chattranslator.config.TranslationConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.LlmApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class TranslationManagerTest {
    private static final String KEY = "sk-standin";
    private LlmApiStandIn api;
    private TranslationManager manager;
    private TranslationConfig config;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        Context context = RuntimeEnvironment.getApplication();
        LicenseManager.getInstance(context).saveLicense("TEST-KEY", "t@example.com", LicenseManager.TIER_LIFETIME, 0L);
        // Port 0 lets the server pick a free port. KEY is the only key the server accepts, so
        // setting any other key makes each engine fail its auth check.
        api = LlmApiStandIn.start(0, KEY);
        manager = TranslationManager.getInstance(context);
        config = manager.getConfig();
        config.setEngineType("llm");
        config.setPreset("custom");
        config.setApiUrl(api.url());
        config.setApiKey(KEY);
        // Only the model name changes between engines. The gpt-, gemini- and claude- names reach
        // the server's OpenAI, Gemini and Claude routes, as the per-engine error texts below show.
        use("gpt-standin");
    }

    @After
    public void tearDown() {
        manager.close();
        api.stop();
    }

    private void use(String model) {
        config.setModelName(model);
        // A model change only counts after reloadConfig. Key changes in these tests take effect
        // without it.
        manager.reloadConfig();
    }

    private Object[] batch(String... texts) {
        // Index 0 holds the translations list and index 1 the error.
        return call(out -> manager.translateBatch(Arrays.asList(texts), "en", "zh", (r, e) -> out.set(new Object[]{r, e})));
    }

    private Object[] testConnection() {
        return call(out -> manager.testLlmConnection((r, x, e) -> out.set(new Object[]{r, x, e})));
    }

    @Test
    public void eachEngineTranslatesBatchOutgoingDetectsAndTestsTheConnection() {
        // Per engine: the model name, then two fragments the wrong-key error must contain. These
        // match the status and error type the server sends on that route.
        String[][] engines = {{"gpt-standin", "(401)", "invalid_request_error"},
                {"gemini-standin", "HTTP 400", "INVALID_ARGUMENT"}, {"claude-standin", "(401)", "authentication_error"}};
        for (String[] engine : engines) {
            use(engine[0]);
            int before = api.requestCount();
            List<String> expected = Arrays.asList("[Simplified Chinese] Hi " + engine[0], "[Simplified Chinese] Bye");
            assertEquals(expected, batch("Hi " + engine[0], "Bye")[0]);
            assertEquals(expected, batch("Hi " + engine[0], "Bye")[0]);
            // Two identical batches must cost one request, so the repeat is served from cache.
            assertEquals(before + 1, api.requestCount());

            // The context messages must reach the server in the request body. The second value
            // must end with the draft itself.
            Object[] out = call(o -> manager.translateOutgoing("明天见", Arrays.asList("Are you free?", "Dinner at 8?"),
                    "zh", "en", (r, x, e) -> o.set(new Object[]{r, x, e})));
            assertEquals("[English] 明天见", out[0]);
            assertTrue((String) out[1], ((String) out[1]).endsWith("明天见"));
            assertTrue(api.lastRequestBody().contains("Dinner at 8?"));

            assertEquals("ru", call(o -> manager.detectLanguage("Привет, как дела?", (l, e) -> o.set(new Object[]{l, e})))[0]);

            out = testConnection();
            assertTrue(((String) out[0]).startsWith("[Simplified Chinese] Bonjour"));
            assertTrue(((String) out[1]).startsWith("耗时"));
            // The wrong key is restored at the end of each pass so the next engine starts
            // authenticated.
            config.setApiKey("wrong");
            String error = (String) testConnection()[2];
            assertTrue(error, error.contains(engine[1]) && error.contains(engine[2]));
            config.setApiKey(KEY);
        }
    }

    @Test
    public void fetchGeminiModelsListsOnlyGenerateContentModels() {
        Object[] out = call(o -> manager.fetchGeminiModels((m, e) -> o.set(new Object[]{m, e})));
        assertEquals(List.of("gemini-standin-flash"), out[0]);
    }

    @Test
    public void fallsBackOnDeviceOnlyWhenEnabledAndCountsAndClearsTheCache() {
        // The first batch fills the cache through the LLM. Once the key is wrong, "Goodbye" is
        // expected from the local engine with a "[zh]" tag, giving one LLM entry and one local
        // entry.
        batch("Hello");
        config.setApiKey("wrong");
        assertEquals(List.of("[zh] Goodbye"), batch("Goodbye")[0]);
        await(() -> manager.getCacheStats().llmCount == 1 && manager.getCacheStats().localCount == 1);

        config.setFallbackToLocalEnabled(false);
        // With fallback off, the auth failure must surface: no result, and an error carrying the
        // server's 401.
        Object[] out = batch("Later");
        assertNull(out[0]);
        assertTrue((String) out[1], ((String) out[1]).contains("(401)"));

        manager.clearAllCache();
        await(() -> manager.getCacheStats().total == 0);
    }

    @Test
    public void entriesMarkedForUpgradeAreTranslatedAgainByTheLlm() {
        batch("Hello");
        // Marking is expected to count the LLM entry as local. The next batch then asks the LLM
        // again, so requests go from 1 to 2 and the entry counts as LLM once more.
        manager.markAllCacheForUpgrade();
        await(() -> manager.getCacheStats().localCount == 1);
        assertEquals(List.of("[Simplified Chinese] Hello"), batch("Hello")[0]);
        assertEquals(2, api.requestCount());
        await(() -> manager.getCacheStats().llmCount == 1);
    }

    @Test
    public void cancelPendingRequestsDropsThePendingBatchCallback() throws Exception {
        // Each reply is held 500 ms. The test cancels once the server has the request, waits 900
        // ms and drains the main looper, so a late callback would have run before out is checked.
        api.delay(500);
        AtomicReference<Object> out = new AtomicReference<>();
        manager.translateBatch(List.of("Hello"), "en", "zh", (r, e) -> out.set(r != null ? r : e));
        await(() -> api.requestCount() == 1);
        manager.cancelPendingRequests();
        Thread.sleep(900);
        ShadowLooper.idleMainLooper();
        assertNull(out.get());
    }

    @Test
    public void requestsForAnUnresolvableHostGoThroughTheConfiguredProxy() {
        // A .invalid host never resolves, so success within one request shows the batch went to
        // the proxy, which is the server itself.
        config.setApiUrl("http://llm.invalid/v1");
        config.setProxyHost("127.0.0.1");
        config.setProxyPort(api.port());
        manager.reloadConfig();
        assertEquals(List.of("[Simplified Chinese] Hello"), batch("Hello")[0]);
        assertEquals(1, api.requestCount());
    }

    @Test
    public void translateSingleAsksTheLlmOnceThenServesTheCacheAndSkipsBlankText() {
        // The request count stays 1 across all three calls. So the repeat comes from cache, and
        // the blank text gives "" without a call.
        for (String text : new String[]{"Good night", "Good night", "  "}) {
            Object[] out = call(o -> manager.translateSingle(text, "en", "zh", (r, x, e) -> o.set(new Object[]{r, e})));
            assertEquals(text.isBlank() ? "" : "[Simplified Chinese] Good night", out[0]);
            assertEquals(1, api.requestCount());
        }
    }
}
