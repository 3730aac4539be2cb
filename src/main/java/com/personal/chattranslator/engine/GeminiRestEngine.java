/*
 * Translates chat text through the Gemini generateContent REST API using one shared OkHttp client,
 * and hands every public callback its result on the Android main thread. Each translation or
 * detection entry point builds a prompt and passes it to sendGeminiRequestInternal. That method
 * resolves the endpoint from config, posts the JSON payload asynchronously and gives the extracted
 * answer text, or an error string, to a RawCallback. The entry point then parses that text and
 * posts the outcome through mainHandler. Only batch calls are recorded in activeBatchCall, so
 * cancelPendingRequests and close can stop just the latest batch. A 404 on a /v1/ or /v1beta/ URL
 * gets one retry on the other version.
 */
package com.personal.chattranslator.engine;

import android.os.Handler;
import android.os.Looper;

import com.personal.chattranslator.config.TranslationConfig;
import com.personal.chattranslator.util.LanguageDetectionUtils;
import com.personal.chattranslator.util.LanguageUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Google Gemini 接口实现器。
 * <p>
 * - 接口系：Google Generative Language API（generateContent）。
 * - 复用 OkHttp + 自带 org.json。
 * - 内置连接池，复用连接以降低握手开销。
 * - Gemini 3/4 思考模型使用 thinkingLevel=low。
 * - 批量翻译：要求 JSON 数组响应，并逐条校验结果。
 */
public final class GeminiRestEngine implements ITranslatorEngine {

    /**
     * Content type given to every request body built in sendGeminiRequestInternal.
     */
    private static final MediaType JSON_MEDIA = MediaType.get("application/json; charset=utf-8");

    /**
     * Built once in the constructor, so the proxy and timeout settings are fixed for the life of
     * this engine.
     */
    private final OkHttpClient httpClient;
    /**
     * Bound to the main looper. OkHttp runs its callbacks on worker threads, so every
     * caller-facing callback is posted through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read again on each request for key, base URL and model name. Proxy settings are read only in
     * the constructor.
     */
    private final TranslationConfig config;

    /**
     * Holds only the most recent batch call, including a 404 retry, which overwrites it. Volatile
     * so a cancel issued on another thread sees the latest call.
     */
    private volatile Call activeBatchCall;

    /**
     * Builds the HTTP client immediately, so the proxy host and port must already be set in
     * config. The host is dereferenced here, so it must not be null.
     */
    public GeminiRestEngine(TranslationConfig config) {
        this.config = config;
        // 启用长效连接池复用，大幅降低重复连接握手开销。
        ConnectionPool connectionPool = new ConnectionPool(5, 5, TimeUnit.MINUTES);
        // Connect 15s, read 25s, write 20s. retryOnConnectionFailure lets OkHttp silently retry
        // some connection-level failures before onFailure fires.
        OkHttpClient.Builder b = new OkHttpClient.Builder()
                .connectionPool(connectionPool)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(25, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true);
        String host = config.getProxyHost();
        int port = config.getProxyPort();
        // The proxy is applied only when both values are usable. For example, an empty host or
        // port 0 means a direct connection.
        if (!host.isEmpty() && port > 0) {
            b.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port)));
        }
        httpClient = b.build();
    }

    /**
     * Builds the full generateContent URL with the key as a query parameter. For example, base
     * "…/openai/" with model "models/My Model" becomes
     * "…/v1beta/models/my-model:generateContent?key=<encoded key>".
     */
    private String getEndpointUrl() {
        String model = config.getModelName().trim();
        // Removes a "models/" prefix so a name copied from the model list is not inserted as
        // models/models/….
        if (model.startsWith("models/")) model = model.substring("models/".length()).trim();
        // 防呆
        model = model.replaceAll("\\s+", "-").toLowerCase(Locale.ROOT);
        // A name that ends up empty falls back to the configured default model.
        if (model.isEmpty()) model = TranslationConfig.DEFAULT_GEMINI_MODEL;

        String key = config.getApiKey().trim();
        try {
            // Encodes characters such as '+' or '/' so they cannot corrupt the query string. If
            // encoding throws, the trimmed raw key is kept.
            key = URLEncoder.encode(key, StandardCharsets.UTF_8.name());
        } catch (Exception ignored) {}

        String apiUrl = config.getApiUrl().trim();
        // Strips every trailing slash so the suffix checks below match and concatenation never
        // produces "//".
        while (apiUrl.endsWith("/")) {
            apiUrl = apiUrl.substring(0, apiUrl.length() - 1);
        }

        // 如果用户直接在中转站 URL 里填了完整路径并且带了 :generateContent，直接返回
        if (apiUrl.contains(":generateContent")) {
            // A full generateContent URL is used as given, so the configured model name is
            // ignored. The key is added only if no key parameter is already present, joined with
            // '&' or '?' depending on whether a query exists.
            if (apiUrl.contains("?key=") || apiUrl.contains("&key=")) {
                return apiUrl;
            }
            return apiUrl + (apiUrl.contains("?") ? "&key=" : "?key=") + key;
        }

        // 若填入的是以 /openai 结尾的 OpenAI 兼容路径，去除 /openai 后缀，转为 Gemini 标准根路径。
        if (apiUrl.endsWith("/openai")) {
            apiUrl = apiUrl.substring(0, apiUrl.length() - "/openai".length());
        }

        // An empty base or the bare API host maps to the default URL. Any other base without a /v1
        // or /v1beta ending gets /v1beta appended, which the 404 fallback may later swap.
        if (apiUrl.isEmpty() || "https://generativelanguage.googleapis.com".equals(apiUrl)) {
            apiUrl = TranslationConfig.DEFAULT_GEMINI_URL;
        } else if (!apiUrl.endsWith("/v1") && !apiUrl.endsWith("/v1beta")) {
            apiUrl += "/v1beta";
        }

        // When the base already ends in /models, only the model segment is added so that path part
        // is not repeated.
        if (apiUrl.endsWith("/models")) {
            return apiUrl + "/" + model + ":generateContent?key=" + key;
        }
        return apiUrl + "/models/" + model + ":generateContent?key=" + key;
    }

    /**
     * The returned name is checked below for "繁體" to detect Traditional Chinese targets.
     */
    private String getLanguageName(String code) {
        return LanguageUtils.getLanguageName(code);
    }

    // ---- 出境发信极智分析：消除直译、提供语气、智能切换单复数 ----
    @Override
    public void translateOutgoing(String textToSend, List<String> historicalContext,
                                  String userLang, String partnerLang, SingleCallback callback) {
        // Without a callback nothing is sent and nothing is reported.
        if (callback == null) return;
        // Blank input completes with an empty translation and no error, without any network call.
        if (textToSend == null || textToSend.trim().isEmpty()) {
            postSingleResult(callback, "", null, null);
            return;
        }
        // A missing key is reported before any request is built.
        if (config.getApiKey().trim().isEmpty()) {
            postSingleResult(callback, null, null, "请先在首页填入 Google AI Studio API Key");
            return;
        }

        String userLangName = getLanguageName(userLang);
        String partnerLangName = getLanguageName(partnerLang);
        // Traditional Chinese is detected either from the display name or from the code zh-tw,
        // case-insensitively. Each flag adds its own extra rule line to the prompt.
        boolean isTargetTraditional = partnerLangName.contains("繁體") || "zh-tw".equalsIgnoreCase(partnerLang);
        boolean isSourceTraditional = userLangName.contains("繁體") || "zh-tw".equalsIgnoreCase(userLang);

        // Asks for a JSON object with translation, back_translation and tone fields, which the
        // response handler below reads by those exact keys.
        String systemInstruction = "你是一名顶尖的即时通讯（WhatsApp）翻译助手与沟通顾问。"
                + "用户正在用" + userLangName + "起草一条回复消息，准备发送给外语交谈对象。"
                + "请结合对方最近发来的上下文消息，将用户的回复草稿翻译为地道、得体、自然的" + partnerLangName + "。\n"
                + "核心要求：\n"
                + "1. 必须根据上下文问题/话题判断人称（你/您/你们）、时态与问答连贯性，避免答非所问或生硬直译。\n"
                + "2. 保持与对话相符的交谈风格与礼貌度，保留 Emoji 与缩写。\n"
                + (isTargetTraditional ? "3. 目标语言为繁體中文，translation 字段必须严格使用正统繁體字输出，严禁夹杂任何简体字！\n" : "")
                + (isSourceTraditional ? "3. 用户母语为繁體中文，back_translation 与 tone 字段必须严格使用正统繁體字输出！\n" : "")
                + "4. 严格按纯 JSON 格式返回，不要有任何多余文字或 Markdown 标记：\n"
                + "{\"translation\": \"外文最终回复译文\", \"back_translation\": \"" + userLangName + "回译核对\", \"tone\": \"语气标签(如: 礼貌商务/地道随和)\"}";

        StringBuilder msgBuilder = new StringBuilder();
        if (historicalContext != null && !historicalContext.isEmpty()) {
            msgBuilder.append("【对方刚才发来的消息（上下文）】：\n");
            // Only the last four context messages are included. For example, six messages give
            // indices 2 to 5, numbered 1 to 4 in the prompt.
            int start = Math.max(0, historicalContext.size() - 4);
            for (int i = start; i < historicalContext.size(); i++) {
                msgBuilder.append((i - start + 1)).append(". \"").append(historicalContext.get(i)).append("\"\n");
            }
            msgBuilder.append("\n");
        }
        // The draft is trimmed and quoted so the model can separate it from the context block.
        msgBuilder.append("【用户现在的回复内容（需翻译）】：\n\"").append(textToSend.trim()).append("\"");

        // This lambda runs on an OkHttp worker thread, or synchronously if payload building fails.
        // Its outcome always goes through postSingleResult.
        sendGeminiRequest(systemInstruction, msgBuilder.toString(), (result, error) -> {
            if (error != null) {
                postSingleResult(callback, null, null, error);
                return;
            }
            // 1. 截取 JSON 对象块后安全解析
            String transCore = null;
            String backTrans = null;
            String tone = null;
            try {
                // Cuts from the first '{' to the last '}' so code fences or chatter around the
                // object are dropped before parsing.
                String cleaned = extractJsonBlock(result);
                JSONObject jsonObj = new JSONObject(cleaned);
                // Absent fields stay null rather than failing the parse.
                transCore = jsonObj.has("translation") ? jsonObj.getString("translation") : null;
                backTrans = jsonObj.has("back_translation") ? jsonObj.getString("back_translation") : null;
                tone = jsonObj.has("tone") ? jsonObj.getString("tone") : null;
            } catch (Exception e) {
                // 若解析异常，按去除 Markdown 标记后的原样返回兜底
                transCore = cleanMarkdownQuotes(result);
            }

            // Also falls back to the raw fence-stripped reply when the JSON parsed but had no
            // usable translation.
            if (transCore == null || transCore.isEmpty()) {
                transCore = cleanMarkdownQuotes(result);
            }

            // 2. 构造附注：[语气标签] 回译: 回译核对文本
            String details = "";
            // Builds the detail line. For example, tone "casual" with back translation "hi" gives
            // "[casual] 回译: hi".
            if (tone != null && !tone.isEmpty()) {
                details += "[" + tone + "] ";
            }
            if (backTrans != null && !backTrans.isEmpty()) {
                details += "回译: " + backTrans;
            }

            // With neither tone nor back translation, details is passed as null rather than an
            // empty string.
            postSingleResult(callback, transCore, details.isEmpty() ? null : details, null);
        });
    }

    @Override
    public void translateSingle(String textToTranslate, String sourceLang, String targetLang, SingleCallback callback) {
        // Reuses the outgoing prompt with no context, so the text is treated as the user's draft
        // and may also return tone and back translation.
        translateOutgoing(textToTranslate, null, sourceLang, targetLang, callback);
    }

    @Override
    public void detectLanguage(String text, LanguageCallback callback) {
        // Same guard order as translateOutgoing: callback, then empty text, then key.
        if (callback == null) return;
        if (text == null || text.trim().isEmpty()) {
            postLanguageResult(callback, null, "没有可识别的文字");
            return;
        }
        if (config.getApiKey().trim().isEmpty()) {
            postLanguageResult(callback, null, "请先在首页填入 Google AI Studio API Key");
            return;
        }

        // Restricts the answer to the listed codes in a one-field JSON object. Extraction is left
        // to LanguageDetectionUtils.
        String system = "你是 WhatsApp 语言识别器。识别输入聊天原文的主要语言。"
                + "只返回一个 JSON 对象，不要解释，不要翻译："
                + "{\"language\":\"zh|en|es|fr|ar|ru|uk|kk|be|bg|sr|pt|de|ja|ko\"}。"
                + "注意区分西里尔文字语种（俄语 ru、乌克兰语 uk、哈萨克语 kk、白俄罗斯语 be、"
                + "保加利亚语 bg、塞尔维亚语 sr），无法区分时再返回 ru。";
        sendGeminiRequest(system, text.trim(), (result, error) -> {
            if (error != null) {
                postLanguageResult(callback, null, error);
                return;
            }
            String detected = LanguageDetectionUtils.extractLanguageCode(result);
            // A null code from the extractor becomes an error, so the callback gets either a code
            // or an error message.
            postLanguageResult(callback, detected, detected == null ? "大模型返回了无法识别的语言代码" : null);
        });
    }

    @Override
    public void cancelPendingRequests() {
        // Reads the volatile field once so the null check and the cancel act on the same call. A
        // cancelled call triggers neither callback branch below, so the batch callback is never
        // invoked.
        Call active = activeBatchCall;
        if (active != null) {
            try { active.cancel(); } catch (Exception ignored) {}
            // Clearing the field means a second cancel does nothing until the next batch starts.
            activeBatchCall = null;
        }
    }

    // ---- 批量翻译（JSON 解析） ----
    @Override
    public void translateBatch(List<String> items, String sourceLang, String targetLang, BatchCallback callback) {
        if (callback == null) return;
        if (items == null || items.isEmpty()) {
            // An empty list completes at once with an empty result list and no error.
            postBatchResult(callback, Collections.emptyList(), null);
            return;
        }
        if (config.getApiKey().trim().isEmpty()) {
            postBatchResult(callback, null, "请先在首页填入 Google AI Studio API Key");
            return;
        }

        String targetLangName = getLanguageName(targetLang);
        // Uses the same Traditional Chinese test as the outgoing path, but only for the target
        // language.
        boolean isTraditional = targetLangName.contains("繁體") || "zh-tw".equalsIgnoreCase(targetLang);

        // Requests a JSON array of {id, translation} objects. The ids are the list positions
        // assigned below.
        String system = "你是一名顶尖的即时通讯（WhatsApp）翻译助手。以下是当前聊天界面中对方发来的消息列表（每条均带有唯一 id）。"
                + "请结合上下文语境（包括指代、对话连贯性、口语俚语、网络缩写），将它们逐条翻译成地道、通俗易懂的" + targetLangName + "。\n"
                + "严格要求：\n"
                + "1. 必须返回纯 JSON 数组，每个元素包含相同的 \"id\" 和翻译后的 \"translation\"。\n"
                + "2. 即使原文较短或包含 Emoji，也必须为每个 id 生成对应的条目，严禁合并或漏掉任何 id！\n"
                + (isTraditional ? "3. 特别注意：目标语言为繁體中文，必须严格使用规范正体/繁體字与港澳台习惯用语，绝对严禁输出任何简体中文字符！\n" : "")
                + "示例输出格式：\n"
                + "[{\"id\": 0, \"translation\": \"译文0\"}, {\"id\": 1, \"translation\": \"译文1\"}]\n"
                + "严禁包含任何 Markdown 格式或额外解释，只输出 JSON 数组！";

        JSONArray jsonArr = new JSONArray();
        // Each item's index becomes its id. For example, ["hi","ok"] is sent as
        // [{"id":0,"text":"hi"},{"id":1,"text":"ok"}].
        for (int i = 0; i < items.size(); i++) {
            try {
                JSONObject item = new JSONObject();
                item.put("id", i);
                item.put("text", items.get(i));
                jsonArr.put(item);
            } catch (Exception ignored) {}
        }

        // The batch flag makes the request ask for a JSON response type and registers the call for
        // cancellation.
        sendGeminiRequest(system, jsonArr.toString(), true, (result, error) -> {
            if (error != null) {
                postBatchResult(callback, null, error);
                return;
            }
            
            // 解析精确的 JSON 映射
            Map<Integer, String> translationMap = BatchParseUtils.parseBatchTranslations(result);
            
            // The output has the same length and order as items, with null wherever an id is
            // missing or its text fails validation. For example, three items with a reply holding
            // ids 0 and 2 give [t0, null, t2], and the error stays null.
            List<String> results = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                String transVal = translationMap.get(i);
                // 没有解析到对应 id，或结果未通过校验，即视为缺失
                if (transVal != null && BatchParseUtils.isValidTranslation(transVal)) {
                    results.add(transVal);
                } else {
                    results.add(null);
                }
            }
            postBatchResult(callback, results, null);
        });
    }

    // ---- 核心请求实现 ----
    private void sendGeminiRequest(String systemInstruction, String userMessage, RawCallback rawCallback) {
        // Non-batch overload, used by single translation and language detection.
        sendGeminiRequest(systemInstruction, userMessage, false, rawCallback);
    }

    private void sendGeminiRequest(String systemInstruction, String userMessage, boolean isBatch, RawCallback rawCallback) {
        // The URL is resolved at send time, and the first attempt is the only one allowed to
        // trigger the 404 version fallback.
        sendGeminiRequestInternal(systemInstruction, userMessage, getEndpointUrl(), true, isBatch, rawCallback);
    }

    /**
     * Sends one generateContent request whose contents hold a single user turn with one text part.
     */
    private void sendGeminiRequestInternal(String systemInstruction, String userMessage, String targetUrl, boolean allowAutoRetry, boolean isBatch, RawCallback rawCallback) {
        try {
            JSONObject payload = new JSONObject();

            String promptText = userMessage;
            // 将系统指令合入用户 prompt 中，而不使用单独的 systemInstruction 字段。
            if (systemInstruction != null && !systemInstruction.isEmpty()) {
                // Wraps the instruction and the input under labelled headings in that single text
                // part.
                promptText = "【Instructions/系统指令】:\n" + systemInstruction + "\n\n【Content/输入文本】:\n" + userMessage;
            }

            // Content 数据结构
            JSONArray contentsArr = new JSONArray();
            JSONObject contentObj = new JSONObject();
            JSONArray partsArr = new JSONArray();
            JSONObject partObj = new JSONObject();
            partObj.put("text", promptText);
            partsArr.put(partObj);
            contentObj.put("parts", partsArr);
            contentsArr.put(contentObj);

            payload.put("contents", contentsArr);

            // 生成参数：非思考模型将 temperature 设低为 0.1
            JSONObject genConfig = new JSONObject();
            
            // Gemini 3 及 4 系列视为思考模型
            String modelName = config.getModelName() == null ? "" : config.getModelName().trim().toLowerCase(Locale.ROOT);
            // Thinking models are recognised only by the gemini-3 or gemini-4 prefix on the
            // trimmed, lowercased configured name.
            boolean isThinkingModel = modelName.startsWith("gemini-3") || modelName.startsWith("gemini-4");
            
            if (!isThinkingModel) {
                // Temperature 0.1 is set only for non-thinking models, so thinking models keep the
                // server default.
                genConfig.put("temperature", 0.1);
            }
            // 最大生成 Token 上限 4096
            genConfig.put("maxOutputTokens", 4096);

            // Gemini 3/4 思考模型使用 thinkingLevel 控制推理。
            if (isThinkingModel) {
                JSONObject thinkingConfig = new JSONObject();
                // Thinking models get a low thinking level, set inside generationConfig.
                thinkingConfig.put("thinkingLevel", "low");
                genConfig.put("thinkingConfig", thinkingConfig);
            }

            // 若为批量翻译，要求原生 JSON 响应格式
            if (isBatch) {
                // Only batch requests ask for a JSON response type.
                genConfig.put("responseMimeType", "application/json");
            }

            payload.put("generationConfig", genConfig);

            RequestBody requestBody = RequestBody.create(payload.toString(), JSON_MEDIA);
            Request request = new Request.Builder()
                    .url(targetUrl)
                    .addHeader("Content-Type", "application/json")
                    .post(requestBody)
                    .build();

            // The call is stored before enqueue so cancelPendingRequests can reach it while it is
            // in flight.
            Call call = httpClient.newCall(request);
            if (isBatch) activeBatchCall = call;

            // Both callbacks run on OkHttp worker threads, and their results go to rawCallback
            // without posting.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A cancelled call reports nothing, so cancellation stays silent for the
                    // caller.
                    if (call.isCanceled()) return;
                    rawCallback.onResult(null, "网络连接失败/超时：" + e.getMessage() + "（提示：Google API 服务器在海外，OpenAI 能通说明代理生效，若 Gemini 超时通常是节点不支持 Google 或规则漏掉了 googleapis.com）");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Try-with-resources closes the response on every path, including the early
                    // retry return.
                    try (response) {
                        if (call.isCanceled()) return;
                        // The body is read once, before any status check, so both the error path
                        // and the success path can use it.
                        String resStr = response.body() != null ? response.body().string() : "";
                        // Swaps the version path segment on a 404. For example,
                        // "…/v1beta/models/x:generateContent" becomes
                        // "…/v1/models/x:generateContent". The retry passes allowAutoRetry false,
                        // so there is at most one extra attempt, and it reports to the same
                        // rawCallback.
                        if (response.code() == 404 && allowAutoRetry) {
                            // 版本交替：如果 v1beta 404，自动降级到 v1；如果 v1 404，自动升级到 v1beta
                            String fallbackUrl = null;
                            if (targetUrl.contains("/v1/")) {
                                fallbackUrl = targetUrl.replace("/v1/", "/v1beta/");
                            } else if (targetUrl.contains("/v1beta/")) {
                                fallbackUrl = targetUrl.replace("/v1beta/", "/v1/");
                            }
                            
                            // If neither segment is present, no retry happens and the 404 falls
                            // through to the HTTP error report.
                            if (fallbackUrl != null && !fallbackUrl.equals(targetUrl)) {
                                // 触发一次无容错的递归自动重试（不再设 allowAutoRetry 权限），避免无限调用死循环
                                sendGeminiRequestInternal(systemInstruction, userMessage, fallbackUrl, false, isBatch, rawCallback);
                                return;
                            }
                        }

                        if (!response.isSuccessful()) {
                            String msg = parseErrorMessage(resStr);
                            rawCallback.onResult(null, "Google API HTTP " + response.code() + "：" + msg);
                            return;
                        }
                        
                        // Only the first candidate is read.
                        JSONObject resObj = new JSONObject(resStr);
                        JSONArray candidates = resObj.optJSONArray("candidates");
                        if (candidates == null || candidates.length() == 0) {
                            rawCallback.onResult(null, "Gemini 未返回任何候选结果");
                            return;
                        }
                        JSONObject firstCand = candidates.getJSONObject(0);
                        JSONObject contentObject = firstCand.optJSONObject("content");
                        if (contentObject == null) {
                            rawCallback.onResult(null, "Gemini 响应格式异常 (content null)");
                            return;
                        }
                        JSONArray parts = contentObject.optJSONArray("parts");
                        if (parts == null || parts.length() == 0) {
                            rawCallback.onResult(null, "Gemini 响应格式异常 (parts empty)");
                            return;
                        }
                        // Parts flagged thought:true are kept out of answer. For example, [thought
                        // "a", "b"] gives "b", but if only thought parts had text, all texts
                        // joined by newlines are used instead.
                        StringBuilder answer = new StringBuilder();
                        StringBuilder allTexts = new StringBuilder();
                        for (int i = 0; i < parts.length(); i++) {
                            JSONObject part = parts.optJSONObject(i);
                            if (part == null) continue;
                            String text = part.optString("text", "").trim();
                            if (text.isEmpty()) continue;
                            if (allTexts.length() > 0) allTexts.append('\n');
                            allTexts.append(text);
                            if (!part.optBoolean("thought", false)) {
                                if (answer.length() > 0) answer.append('\n');
                                answer.append(text);
                            }
                        }
                        String finalStr = answer.length() > 0 ? answer.toString() : allTexts.toString();
                        rawCallback.onResult(finalStr.trim(), null);
                    } catch (Exception e) {
                        // Malformed JSON or a missing expected type is reported as a parse failure
                        // rather than thrown.
                        rawCallback.onResult(null, "解析 Gemini 返回数据失败：" + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            // Failures while building the payload are reported synchronously on the caller's
            // thread.
            rawCallback.onResult(null, "构建 Gemini 请求失败：" + e.getMessage());
        }
    }

    /**
     * Turns an error body into a short message. For example,
     * {"error":{"status":"INVALID_ARGUMENT","message":"bad"}} gives "[INVALID_ARGUMENT] bad". A
     * body that is not JSON, or has no error key, is clipped to 240 characters, and an empty
     * message field returns the whole body.
     */
    private String parseErrorMessage(String body) {
        try {
            JSONObject obj = new JSONObject(body);
            if (obj.has("error")) {
                JSONObject err = obj.getJSONObject("error");
                String msg = err.optString("message", "");
                String status = err.optString("status", "");
                return (status.isEmpty()?"":"["+status+"] ") + (msg.isEmpty()?body:msg);
            }
        } catch (Exception ignored) {}
        return clip(body, 240);
    }

    // ---- 获取可用模型列表 ----
    public void fetchAvailableModels(ModelsCallback callback) {
        if (callback == null) return;
        String rawKey = config.getApiKey().trim();
        if (rawKey.isEmpty()) {
            mainHandler.post(() -> callback.onResult(null, "请先填入 API Key"));
            return;
        }
        
        String apiUrl = config.getApiUrl().trim();
        while (apiUrl.endsWith("/")) {
            apiUrl = apiUrl.substring(0, apiUrl.length() - 1);
        }
        if (apiUrl.isEmpty() || "https://generativelanguage.googleapis.com".equals(apiUrl)) {
            apiUrl = TranslationConfig.DEFAULT_GEMINI_URL;
        } else if (!apiUrl.endsWith("/v1") && !apiUrl.endsWith("/v1beta")) {
            apiUrl += "/v1beta";
        }
        
        String safeKey = rawKey;
        try {
            safeKey = URLEncoder.encode(rawKey, "UTF-8");
        } catch (Exception ignored) {}
        
        // A GET on the models collection, and it is never stored in activeBatchCall, so it cannot
        // be cancelled through this engine.
        String endpoint = apiUrl + "/models?key=" + safeKey;
        Request req = new Request.Builder().url(endpoint).get().build();
        
        httpClient.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> callback.onResult(null, "获取模型列表失败: " + e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (response) {
                    String resStr = response.body() != null ? response.body().string() : "";
                    if (!response.isSuccessful()) {
                        mainHandler.post(() -> callback.onResult(null, "Google API HTTP " + response.code() + ": " + parseErrorMessage(resStr)));
                        return;
                    }
                    JSONObject resObj = new JSONObject(resStr);
                    JSONArray modelsArr = resObj.optJSONArray("models");
                    List<String> modelNames = new ArrayList<>();
                    if (modelsArr != null) {
                        for (int i = 0; i < modelsArr.length(); i++) {
                            // Keeps only models whose supportedGenerationMethods contains
                            // generateContent. Entries without that array are skipped, the
                            // "models/" prefix is stripped, and empty or repeated names are
                            // dropped while response order is kept.
                            JSONObject mObj = modelsArr.getJSONObject(i);
                            JSONArray supportedMethods = mObj.optJSONArray("supportedGenerationMethods");
                            if (supportedMethods != null) {
                                boolean canGenerate = false;
                                for (int j = 0; j < supportedMethods.length(); j++) {
                                    if ("generateContent".equals(supportedMethods.optString(j))) {
                                        canGenerate = true;
                                        break;
                                    }
                                }
                                if (canGenerate) {
                                    String name = mObj.optString("name", "");
                                    if (name.startsWith("models/")) {
                                        name = name.substring("models/".length());
                                    }
                                    if (!name.isEmpty() && !modelNames.contains(name)) {
                                        modelNames.add(name);
                                    }
                                }
                            }
                        }
                    }
                    mainHandler.post(() -> callback.onResult(modelNames, null));
                } catch (Exception e) {
                    mainHandler.post(() -> callback.onResult(null, "解析失败: " + e.getMessage()));
                }
            }
        });
    }

    // ---- 连通性测试 ----
    @Override
    public void testConnection(SingleCallback callback) {
        if (callback == null) return;
        if (config.getApiKey().trim().isEmpty()) {
            postSingleResult(callback, null, null, "未配置 Google AI Studio API Key");
            return;
        }
        // 安全剔除 API Key 展现以防敏感信息泄漏在气泡上
        String maskedUrl = getEndpointUrl().replaceAll("key=[^&]+", "key=AIzaSy***");
        
        // Defaults the target to zh when it is unset or French, so the French test phrase is
        // always translated into some other language.
        String partner = config.getPrimaryLanguage();
        if (partner == null || partner.isEmpty() || "fr".equalsIgnoreCase(partner)) {
            partner = "zh";
        }
        // The elapsed time spans the request, the response parsing and the main-thread post of the
        // inner callback.
        long startTime = System.currentTimeMillis();
        translateSingle("Bonjour ! Ravi de faire votre connaissance, bonne journée !", "fr", partner, 
            (result, details, error) -> {
                long cost = System.currentTimeMillis() - startTime;
                if (error != null) {
                    // Appends the endpoint with the key value replaced, so a failing test shows
                    // which URL was tried.
                    postSingleResult(callback, null, null, error + "\n[实际请求端点]: " + maskedUrl);
                } else {
                    postSingleResult(callback, result, "耗时 " + cost + "ms", null);
                }
            });
    }

    // ---- 回调组件 ----
    private void postSingleResult(SingleCallback cb, String res, String det, String err) {
        // The three post helpers move every caller-facing result onto the main thread.
        mainHandler.post(() -> cb.onComplete(res, det, err));
    }
    private void postLanguageResult(LanguageCallback cb, String locale, String err) {
        mainHandler.post(() -> cb.onComplete(locale, err));
    }
    private void postBatchResult(BatchCallback cb, List<String> res, String err) {
        mainHandler.post(() -> cb.onComplete(res, err));
    }

    /**
     * Returns the span from the first '{' to the last '}'. For example, "```json {\"a\":1} ```"
     * gives "{\"a\":1}". Input without a proper pair is returned unchanged.
     */
    private static String extractJsonBlock(String res) {
        int start = res.indexOf('{');
        int end = res.lastIndexOf('}');
        if (start >= 0 && end > start) {
            return res.substring(start, end + 1);
        }
        return res;
    }

    /**
     * Same slicing rule as extractJsonBlock, using '[' and ']'.
     */
    private static String extractJsonArrayBlock(String res) {
        int start = res.indexOf('[');
        int end = res.lastIndexOf(']');
        if (start >= 0 && end > start) {
            return res.substring(start, end + 1);
        }
        return res;
    }

    /**
     * Strips a leading ``` with an optional language tag and a trailing ```, then trims. For
     * example, "```json\nhi\n```" becomes "hi", and null becomes "".
     */
    private static String cleanMarkdownQuotes(String s) {
        if (s == null) return "";
        return s.replaceAll("^```[a-zA-Z]*", "").replaceAll("```$", "").trim();
    }

    /**
     * For example, a 300-character string with max 240 returns its first 240 characters plus "…".
     */
    private static String clip(String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }

    @Override
    public void close() {
        // Cancels the stored batch, shuts down the dispatcher's executor and evicts pooled
        // connections. Errors during shutdown are ignored.
        cancelPendingRequests();
        try {
            httpClient.dispatcher().executorService().shutdown();
            httpClient.connectionPool().evictAll();
        } catch (Exception ignored) {}
    }

    /**
     * Receives either the answer text or an error message, on an OkHttp worker thread or on the
     * calling thread.
     */
    private interface RawCallback {
        void onResult(String resultJson, String error);
    }

    /**
     * Invoked on the main thread with either the filtered model names or an error message.
     */
    public interface ModelsCallback {
        void onResult(List<String> models, String error);
    }
}
