// Plain stand-in for the LLM APIs the app's cloud engines call: OpenAI-style chat completions,
// Gemini generateContent and model list, Claude messages (an LLM is not rebuilt). Each reply is
// computed from the request with simple rules: texts are tagged with the target language the prompt
// names, a language is read from the sample's script or common words. It binds 127.0.0.1 and also
// serves plain-http absolute-URI requests, as an HTTP proxy gets them.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class LlmApiStandIn {
    private static final String DRAFT = "【用户现在的回复内容（需翻译）】：";
    private static final String GEMINI_CONTENT = "【Content/输入文本】:\n";
    private static final Pattern TARGET = Pattern.compile("翻译[为成]地道、[^的]*的([^。\\n]+)");
    private static final Pattern ENGLISH_NAME = Pattern.compile("\\(([^)]+)\\)\\s*$");
    private static final Map<String, String> WORDS = Map.of("hola", "es", "gracias", "es", "bonjour", "fr",
            "merci", "fr", "hallo", "de", "danke", "de", "obrigado", "pt", "você", "pt");

    private final HttpServer server;
    private final String apiKey;
    private final AtomicInteger requests = new AtomicInteger();
    private volatile String lastBody = "";
    private volatile long delayMillis;

    private LlmApiStandIn(HttpServer server, String apiKey) {
        this.server = server;
        this.apiKey = apiKey;
    }

    /** Starts on 127.0.0.1:port (0 for a free port), accepting apiKey. */
    public static LlmApiStandIn start(int port, String apiKey) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        LlmApiStandIn standIn = new LlmApiStandIn(server, apiKey);
        // The server matches contexts by the URI's path, so an absolute URI reaches "/" too.
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return standIn;
    }

    public static void main(String[] args) throws Exception {
        LlmApiStandIn standIn = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("LLM API stand-in at " + standIn.url());
        Thread.currentThread().join();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/v1";
    }

    public int requestCount() {
        return requests.get();
    }

    public String lastRequestBody() {
        return lastBody;
    }

    /** Holds every later request this long before answering. */
    public void delay(long millis) {
        delayMillis = millis;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        requests.incrementAndGet();
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        lastBody = body;
        try {
            Thread.sleep(delayMillis);
            boolean post = "POST".equals(ex.getRequestMethod());
            if (post && path.endsWith("/chat/completions")) openAi(ex, new JSONObject(body));
            else if (post && path.endsWith(":generateContent")) gemini(ex, new JSONObject(body));
            else if (!post && path.endsWith("/models")) models(ex);
            else if (post && path.endsWith("/messages")) claude(ex, new JSONObject(body));
            else reply(ex, 404, new JSONObject().put("error", new JSONObject().put("message", "No route " + path)));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            reply(ex, 400, "{\"error\":{\"message\":" + JSONObject.quote(String.valueOf(e)) + "}}");
        } finally {
            ex.close();
        }
    }

    private void openAi(HttpExchange ex, JSONObject req) throws Exception {
        // Any model name is served, whereas the real OpenAI API rejects an unknown model. The
        // success reply here holds only choices, without the real API's id, usage or
        // finish_reason.
        if (!("Bearer " + apiKey).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            reply(ex, 401, new JSONObject().put("error", new JSONObject()
                    .put("message", "Incorrect API key provided.").put("type", "invalid_request_error")));
            return;
        }
        String system = "", user = "";
        JSONArray messages = req.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            if ("system".equals(m.getString("role"))) system = m.getString("content");
            else user = m.getString("content");
        }
        JSONObject message = new JSONObject().put("role", "assistant").put("content", answer(system, user));
        reply(ex, 200, new JSONObject().put("choices", new JSONArray().put(new JSONObject().put("message", message))));
    }

    private void gemini(HttpExchange ex, JSONObject req) throws Exception {
        if (!geminiKeyOk(ex)) return;
        String prompt = req.getJSONArray("contents").getJSONObject(0)
                .getJSONArray("parts").getJSONObject(0).getString("text");
        int cut = prompt.indexOf(GEMINI_CONTENT);
        String text = cut < 0 ? answer("", prompt) : answer(prompt.substring(0, cut), prompt.substring(cut + GEMINI_CONTENT.length()));
        JSONObject content = new JSONObject().put("role", "model")
                .put("parts", new JSONArray().put(new JSONObject().put("text", text)));
        reply(ex, 200, new JSONObject().put("candidates", new JSONArray().put(new JSONObject().put("content", content))));
    }

    /**
     * Any GET path ending in /models gets these two fixed models, with no paging. An OpenAI-style
     * GET /v1/models with a Bearer key gets the Gemini key error here, unlike the real OpenAI API,
     * which lists its models.
     */
    private void models(HttpExchange ex) throws Exception {
        if (!geminiKeyOk(ex)) return;
        JSONArray models = new JSONArray()
                .put(new JSONObject().put("name", "models/gemini-standin-flash")
                        .put("supportedGenerationMethods", new JSONArray().put("generateContent").put("countTokens")))
                .put(new JSONObject().put("name", "models/text-embedding-standin")
                        .put("supportedGenerationMethods", new JSONArray().put("embedContent")));
        reply(ex, 200, new JSONObject().put("models", models));
    }

    /**
     * The key is read only from the key query parameter. The real Gemini API also accepts it in
     * the x-goog-api-key header.
     */
    private boolean geminiKeyOk(HttpExchange ex) throws Exception {
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("key=") && apiKey.equals(URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8))) return true;
        }
        reply(ex, 400, new JSONObject().put("error", new JSONObject().put("code", 400)
                .put("message", "API key not valid. Please pass a valid API key.").put("status", "INVALID_ARGUMENT")));
        return false;
    }

    private void claude(HttpExchange ex, JSONObject req) throws Exception {
        boolean keyOk = apiKey.equals(ex.getRequestHeaders().getFirst("x-api-key"));
        if (!keyOk || ex.getRequestHeaders().getFirst("anthropic-version") == null) {
            reply(ex, keyOk ? 400 : 401, new JSONObject().put("type", "error").put("error", new JSONObject()
                    .put("type", keyOk ? "invalid_request_error" : "authentication_error")
                    .put("message", keyOk ? "anthropic-version: header is required" : "invalid x-api-key")));
            return;
        }
        // The model, max_tokens and earlier messages are ignored, and only the last message is
        // answered. The real Claude API rejects a request without max_tokens and adds id, model,
        // stop_reason and usage to its reply.
        JSONArray messages = req.getJSONArray("messages");
        String user = messages.getJSONObject(messages.length() - 1).getString("content");
        JSONObject block = new JSONObject().put("type", "text").put("text", answer(req.optString("system"), user));
        reply(ex, 200, new JSONObject().put("type", "message").put("content", new JSONArray().put(block)));
    }

    /** The model's reply text: a language, a batch of translations, or one translation. */
    static String answer(String system, String user) throws Exception {
        if (system.contains("{\"language\"")) return new JSONObject().put("language", detect(user)).toString();
        Matcher target = TARGET.matcher(system);
        String language = target.find() ? target.group(1).trim() : "translated";
        Matcher english = ENGLISH_NAME.matcher(language);
        String tag = "[" + (english.find() ? english.group(1) : language) + "] ";
        if (system.contains("\"id\"")) {
            JSONArray items = new JSONArray(user.trim()), out = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                out.put(new JSONObject().put("id", item.get("id")).put("translation", tag + item.getString("text").trim()));
            }
            return out.toString();
        }
        int draftAt = user.indexOf(DRAFT);
        String draft = (draftAt < 0 ? user : user.substring(draftAt + DRAFT.length())).trim().replaceAll("^\"|\"$", "");
        return new JSONObject().put("translation", tag + draft).put("back_translation", draft).toString();
    }

    private static String detect(String sample) {
        Set<Character.UnicodeScript> scripts = sample.codePoints().mapToObj(Character.UnicodeScript::of).collect(Collectors.toSet());
        if (scripts.contains(Character.UnicodeScript.HIRAGANA) || scripts.contains(Character.UnicodeScript.KATAKANA)) return "ja";
        if (scripts.contains(Character.UnicodeScript.HANGUL)) return "ko";
        if (scripts.contains(Character.UnicodeScript.CYRILLIC)) return "ru";
        if (scripts.contains(Character.UnicodeScript.ARABIC)) return "ar";
        if (scripts.contains(Character.UnicodeScript.HAN)) return "zh";
        for (String word : sample.toLowerCase(Locale.ROOT).split("[^\\p{L}]+")) {
            if (WORDS.containsKey(word)) return WORDS.get(word);
        }
        return "en";
    }

    private static void reply(HttpExchange ex, int status, Object json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
