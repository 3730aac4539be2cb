/*
 * Sends chat text to the Anthropic Messages API over OkHttp and returns translations, a detected
 * language code or a connection-test result. Each public method first checks its input and the API
 * key on the calling thread. It then builds a system prompt and one user message into a JSON body
 * and enqueues an asynchronous POST to the URL from getEndpointUrl. Reply bodies pass through
 * extractContentText and then parsing specific to each method. Every outcome, success or error,
 * reaches the caller through mainHandler on the main looper. Only the batch call is kept in
 * activeBatchCall, so cancelPendingRequests and close reach that request alone.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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
 * Anthropic Claude 翻译引擎。
 *
 * <p>通过 OkHttp 发起 POST 请求，调用 Messages API 端点。</p>
 *
 * <p>支持单条翻译、上下文增强翻译、语言识别以及批量翻译。</p>
 */
public final class ClaudeRestEngine implements ITranslatorEngine {

    /**
     * Sent unchanged as the anthropic-version header on every request this class builds.
     */
    private static final String ANTHROPIC_VERSION = "2023-06-01";
    /**
     * Content type for every request body; RequestBody.create pairs it with the serialized
     * JSONObject.
     */
    private static final MediaType JSON_MEDIA = MediaType.get("application/json; charset=utf-8");

    /**
     * API key, model name and URL are read from it on each call, while proxy host and port are
     * read only once, in the constructor.
     */
    private final TranslationConfig config;
    /**
     * One client serves all requests so its connection pool is reused (up to 5 idle connections,
     * each kept for 5 minutes); OkHttp runs enqueued callbacks on its own worker threads, not the
     * main thread.
     */
    private final OkHttpClient httpClient;
    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever OkHttp thread produced
     * the result.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the latest batch Call so that cancelPendingRequests can reach it; volatile so a write
     * made on one thread is seen by a read on another. A new translateBatch overwrites it and does
     * not cancel the earlier call.
     */
    private volatile Call activeBatchCall;

    public ClaudeRestEngine(TranslationConfig config) {
        this.config = config;

        // Timeouts are 15 s to connect, 20 s to write the body and 25 s to read the reply;
        // retryOnConnectionFailure lets OkHttp retry after a connection-level failure.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectionPool(new ConnectionPool(5, 5, TimeUnit.MINUTES))
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(25, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true);

        String proxyHost = config.getProxyHost();
        int proxyPort = config.getProxyPort();
        // A proxy is set only when the host is non-empty and the port is positive, so a host with
        // port 0 means a direct connection; getProxyHost must not return null, because isEmpty is
        // called on it.
        if (!proxyHost.isEmpty() && proxyPort > 0) {
            builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
        }

        this.httpClient = builder.build();
    }

    /**
     * Makes the trimmed base URL end in /messages. A base ending in /v1 gains /messages, one
     * ending in /v1/ gains messages, and one already ending in /messages is returned as it is.
     */
    private String getEndpointUrl() {
        String url = config.getApiUrl().trim();
        if (url.endsWith("/messages")) {
            return url;
        }
        if (url.endsWith("/")) {
            return url + "messages";
        }
        return url + "/messages";
    }

    // ---------------------------------------------------------------
    // 上下文增强型单条翻译（Context-Aware Single Translation）
    // ---------------------------------------------------------------

    @Override
    public void translateOutgoing(
            String userText,
            List<String> recentIncomingMessages,
            String userLanguage,
            String foreignLanguage,
            SingleCallback callback) {

        // With no callback there is nowhere to deliver a result, so no request is sent.
        if (callback == null) return;

        // 降级条件 1：无上下文列表或为空
        if (recentIncomingMessages == null || recentIncomingMessages.isEmpty()) {
            // With no incoming context the context prompt adds nothing, so the plain single
            // translation runs instead; this check comes before the empty-text check because
            // translateSingle handles empty text itself.
            translateSingle(userText, userLanguage, foreignLanguage, callback);
            return;
        }

        // 降级条件 2：待翻译原文为空
        if (userText == null || userText.trim().isEmpty()) {
            // An empty or whitespace-only draft succeeds at once with an empty translation and
            // makes no network call.
            postSingleResult(callback, "", null, null);
            return;
        }

        String apiKey = config.getApiKey();
        // getApiKey must not return null here; an empty key is reported through the callback and
        // no request is sent.
        if (apiKey.isEmpty()) {
            postSingleResult(callback, null, null, "请先在首页配置 Claude API Key");
            return;
        }

        // 动态适配语言名称
        String userLangName = LanguageUtils.getLanguageName(userLanguage);
        // Readable language names go into the prompt. The traditional-Chinese flags below are true
        // when a name contains 繁體 or the code equals zh-tw, ignoring case.
        String foreignLangName = LanguageUtils.getLanguageName(foreignLanguage);

        // When true, an extra rule asks for traditional characters in translation; the source flag
        // adds a similar rule for back_translation and tone.
        boolean isTargetTradChinese = foreignLangName.contains("繁體") || "zh-tw".equalsIgnoreCase(foreignLanguage);
        boolean isSourceTradChinese = userLangName.contains("繁體") || "zh-tw".equalsIgnoreCase(userLanguage);

        // 构建针对 WhatsApp 交互的高质量 prompt
        String systemPrompt = "你是一名顶尖的即时通讯（WhatsApp）翻译助手与沟通顾问。用户正在用"
                + userLangName + "起草一条回复消息，准备发送给外语交谈对象。请结合对方最近发来的上下文消息，"
                + "将用户的回复草稿翻译为地道、得体、自然的" + foreignLangName + "。\n"
                + "核心要求：\n"
                + "1. 必须根据上下文话题判断人称、时态与问答连贯性，避免答非所问或生硬直译。\n"
                + "2. 保持与对话相符的交谈风格与礼貌度，保留 Emoji 与缩写。\n"
                + (isTargetTradChinese ? "3. 目标语言为繁體中文，translation 必须严格使用正统繁體字输出，严禁夹杂任何简体字！\n" : "")
                + (isSourceTradChinese ? "3. 用户母语为繁體中文，back_translation 与 tone 必须严格使用正统繁體字输出！\n" : "")
                + "4. 严格按 JSON 格式返回，不要有任何多余文字：\n"
                + "{\"translation\": \"外文最终回复译文\", \"back_translation\": \"" + userLangName + "回译核对\", \"tone\": \"语气标签(如: 礼貌商务/地道随和)\"}";

        // 构建用户消息上下文
        StringBuilder userPromptBuilder = new StringBuilder();
        userPromptBuilder.append("【对方刚才发来的消息（上下文）】：\n");
        // Only the last four incoming messages are sent, numbered from 1 in list order. With 6
        // messages startIdx is 2, so items 2 to 5 appear as 1 to 4; with 2 messages startIdx is 0
        // and both appear.
        int startIdx = Math.max(0, recentIncomingMessages.size() - 4);
        int counter = 0;
        for (int i = startIdx; i < recentIncomingMessages.size(); i++) {
            counter++;
            userPromptBuilder.append(counter).append(". \"").append(recentIncomingMessages.get(i)).append("\"\n");
        }
        // JSONObject escapes the whole assembled prompt when the body is serialized, so quotes in
        // the user text cannot break the request JSON.
        userPromptBuilder.append("\n【用户现在的回复内容（需翻译）】：\n\"").append(userText.trim()).append("\"");

        // A JSONException from put, or an invalid URL rejected by Request.Builder, lands in the
        // outer catch and is reported through the callback, not thrown.
        try {
            // 构建 Anthropic Messages 请求体
            JSONObject bodyObj = new JSONObject();
            bodyObj.put("model", config.getModelName());
            // 2048 output tokens leaves room for translation, back-translation and tone in one
            // JSON reply.
            bodyObj.put("max_tokens", 2048);
            bodyObj.put("system", systemPrompt);

            JSONArray messagesArray = new JSONArray();
            JSONObject userMsg = new JSONObject();
            userMsg.put("role", "user");
            userMsg.put("content", userPromptBuilder.toString());
            messagesArray.put(userMsg);
            bodyObj.put("messages", messagesArray);

            Request request = new Request.Builder()
                    .url(getEndpointUrl())
                    .addHeader("x-api-key", apiKey)
                    .addHeader("anthropic-version", ANTHROPIC_VERSION)
                    .addHeader("Content-Type", "application/json")
                    .post(RequestBody.create(bodyObj.toString(), JSON_MEDIA))
                    .build();

            // enqueue returns at once. Later, one of onFailure or onResponse runs on an OkHttp
            // thread, and each path posts exactly one result.
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Covers connection errors and timeouts; the message text comes from the
                    // IOException.
                    postSingleResult(callback, null, null, "Claude 网络请求失败：" + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // try-with-resources closes the response on every path, early returns
                    // included, which releases its connection.
                    try (response) {
                        if (!response.isSuccessful()) {
                            // The error body is read in full, but clip passes on only its first
                            // 120 characters.
                            String errBody = response.body() != null ? response.body().string() : "";
                            postSingleResult(callback, null, null,
                                    "Claude API 错误 (" + response.code() + ")：" + clip(errBody, 120));
                            return;
                        }
                        String json = response.body() != null ? response.body().string() : "";
                        // extractContentText throws on a body that is not JSON, and the outer
                        // catch reports that as a parse failure.
                        String content = extractContentText(json);
                        String translation = null;
                        String backTranslation = null;
                        try {
                            // The model may wrap its JSON in prose or code fences, so
                            // extractJsonBlock keeps the text from the first { to the last }.
                            String cleanJson = extractJsonBlock(content);
                            JSONObject resObj = new JSONObject(cleanJson);
                            if (resObj.has("translation")) {
                                translation = resObj.getString("translation");
                            }
                            if (resObj.has("back_translation")) {
                                backTranslation = resObj.getString("back_translation");
                            }
                        } catch (Exception parseError) {
                            // When the reply is not valid JSON, the whole reply, with fences and
                            // quotes stripped, becomes the translation and no back-translation is
                            // returned.
                            translation = cleanMarkdownQuotes(content);
                        }
                        // Also covers valid JSON that lacks a translation key or has an empty one;
                        // backTranslation keeps whatever was parsed.
                        if (translation == null || translation.isEmpty()) {
                            translation = cleanMarkdownQuotes(content);
                        }
                        postSingleResult(callback, translation, backTranslation, null);
                    } catch (Exception e) {
                        postSingleResult(callback, null, null, "解析 Claude 响应失败：" + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            postSingleResult(callback, null, null, "构建请求失败：" + e.getMessage());
        }
    }

    // ---------------------------------------------------------------
    // 标准单条翻译（Single Translation）
    // ---------------------------------------------------------------

    @Override
    public void translateSingle(
            String text,
            String sourceLang,
            String targetLang,
            SingleCallback callback) {

        if (callback == null) return;
        // Empty input is a success with an empty translation, not an error, which differs from
        // detectLanguage.
        if (text == null || text.trim().isEmpty()) {
            postSingleResult(callback, "", null, null);
            return;
        }

        String apiKey = config.getApiKey();
        if (apiKey.isEmpty()) {
            postSingleResult(callback, null, null, "请先在首页配置 Claude API Key");
            return;
        }

        String sourceLangName = LanguageUtils.getLanguageName(sourceLang);
        String targetLangName = LanguageUtils.getLanguageName(targetLang);

        boolean isTargetTradChinese = targetLangName.contains("繁體") || "zh-tw".equalsIgnoreCase(targetLang);
        boolean isSourceTradChinese = sourceLangName.contains("繁體") || "zh-tw".equalsIgnoreCase(sourceLang);

        // This prompt asks only for translation and back_translation, with no tone, so the parsing
        // below reads the same two keys as translateOutgoing.
        String systemPrompt = "你是一名顶尖的即时通讯（WhatsApp）实时翻译专家。请将用户的"
                + sourceLangName + "翻译为地道、自然的" + targetLangName + "。要求：\n"
                + "1. 专为日常聊天与商务沟通优化，用词自然流畅，保留缩写、语气与 Emoji。\n"
                + (isTargetTradChinese ? "2. 目标语言为繁體中文，translation 必须严格使用规范正体/繁體字，严禁夹杂任何简体字！\n" : "")
                + (isSourceTradChinese ? "2. 用户母语为繁體中文，back_translation 必须严格使用规范正体/繁體字！\n" : "")
                + "3. 严格按 JSON 格式输出，不要有任何多余的 Markdown 标记或问候：\n"
                + "{\"translation\": \"外文译文\", \"back_translation\": \"" + sourceLangName + "回译（核对原意）\"}";

        try {
            JSONObject bodyObj = new JSONObject();
            bodyObj.put("model", config.getModelName());
            // Half the outgoing budget, since no context or tone field is requested.
            bodyObj.put("max_tokens", 1024);
            bodyObj.put("system", systemPrompt);

            JSONArray messagesArray = new JSONArray();
            JSONObject userMsg = new JSONObject();
            userMsg.put("role", "user");
            // Only the trimmed text is sent as the message; source and target languages travel in
            // the system prompt.
            userMsg.put("content", text.trim());
            messagesArray.put(userMsg);
            bodyObj.put("messages", messagesArray);

            Request request = new Request.Builder()
                    .url(getEndpointUrl())
                    .addHeader("x-api-key", apiKey)
                    .addHeader("anthropic-version", ANTHROPIC_VERSION)
                    .addHeader("Content-Type", "application/json")
                    .post(RequestBody.create(bodyObj.toString(), JSON_MEDIA))
                    .build();

            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    postSingleResult(callback, null, null, "Claude 网络请求失败：" + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try (response) {
                        if (!response.isSuccessful()) {
                            String errBody = response.body() != null ? response.body().string() : "";
                            postSingleResult(callback, null, null,
                                    "Claude 错误 (" + response.code() + ")：" + clip(errBody, 120));
                            return;
                        }
                        String json = response.body() != null ? response.body().string() : "";
                        String content = extractContentText(json);
                        String translation = null;
                        String backTranslation = null;
                        try {
                            String cleanJson = extractJsonBlock(content);
                            JSONObject resObj = new JSONObject(cleanJson);
                            if (resObj.has("translation")) {
                                translation = resObj.getString("translation");
                            }
                            if (resObj.has("back_translation")) {
                                backTranslation = resObj.getString("back_translation");
                            }
                        } catch (Exception parseError) {
                            translation = cleanMarkdownQuotes(content);
                        }
                        if (translation == null || translation.isEmpty()) {
                            translation = cleanMarkdownQuotes(content);
                        }
                        postSingleResult(callback, translation, backTranslation, null);
                    } catch (Exception e) {
                        postSingleResult(callback, null, null, "解析 Claude 响应失败：" + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            postSingleResult(callback, null, null, "构建请求失败：" + e.getMessage());
        }
    }

    // ---------------------------------------------------------------
    // 语种精准识别（Language Detection）
    // ---------------------------------------------------------------

    @Override
    public void detectLanguage(String sampleText, LanguageCallback callback) {
        if (callback == null) return;
        // Empty input is reported as an error here, unlike in the translate methods, because there
        // is nothing to classify.
        if (sampleText == null || sampleText.trim().isEmpty()) {
            postLanguageResult(callback, null, "没有可识别的文字");
            return;
        }

        String apiKey = config.getApiKey();
        if (apiKey.isEmpty()) {
            postLanguageResult(callback, null, "请先在首页配置 Claude API Key");
            return;
        }

        try {
            JSONObject bodyObj = new JSONObject();
            bodyObj.put("model", config.getModelName());
            // 32 tokens keep the reply to a short object such as {"language":"uk"}, and
            // temperature 0 keeps sampling randomness as low as possible.
            bodyObj.put("max_tokens", 32);
            bodyObj.put("temperature", 0);

            // The prompt lists fifteen allowed codes and asks for ru when a Cyrillic language
            // cannot be told apart.
            String systemPrompt = "你是 WhatsApp 语言识别器。识别用户提供的聊天原文主要语言。"
                    + "只允许返回一个 JSON 对象，不要解释，不要翻译："
                    + "{\"language\":\"zh|en|es|fr|ar|ru|uk|kk|be|bg|sr|pt|de|ja|ko\"}。"
                    + "注意区分西里尔文字语种（俄语 ru、乌克兰语 uk、哈萨克语 kk、白俄罗斯语 be、保加利亚语 bg、塞尔维亚语 sr），无法区分时再返回 ru。";
            bodyObj.put("system", systemPrompt);

            JSONArray messagesArray = new JSONArray();
            JSONObject userMsg = new JSONObject();
            userMsg.put("role", "user");
            userMsg.put("content", sampleText.trim());
            messagesArray.put(userMsg);
            bodyObj.put("messages", messagesArray);

            Request request = new Request.Builder()
                    .url(getEndpointUrl())
                    .addHeader("x-api-key", apiKey)
                    .addHeader("anthropic-version", ANTHROPIC_VERSION)
                    .addHeader("Content-Type", "application/json")
                    .post(RequestBody.create(bodyObj.toString(), JSON_MEDIA))
                    .build();

            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    postLanguageResult(callback, null, "Claude 网络请求失败：" + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try (response) {
                        if (!response.isSuccessful()) {
                            String errBody = response.body() != null ? response.body().string() : "";
                            postLanguageResult(callback, null,
                                    "Claude 错误 (" + response.code() + ")：" + clip(errBody, 120));
                            return;
                        }
                        String json = response.body() != null ? response.body().string() : "";
                        String content = extractContentText(json);
                        // A null code, not an exception, means the reply held no usable code, and
                        // that is reported as an error.
                        String langCode = LanguageDetectionUtils.extractLanguageCode(content);
                        if (langCode != null) {
                            postLanguageResult(callback, langCode, null);
                        } else {
                            postLanguageResult(callback, null, "大模型返回了无法识别的语言代码");
                        }
                    } catch (Exception e) {
                        postLanguageResult(callback, null, "解析 Claude 语言识别响应失败：" + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            postLanguageResult(callback, null, "构建 Claude 语言识别请求失败：" + e.getMessage());
        }
    }

    /**
     * Cancels only the call stored by translateBatch; outgoing, single and detection requests are
     * not tracked and keep running. With nothing pending it does nothing, and clearing the field
     * makes a repeat call a no-op.
     */
    @Override
    public void cancelPendingRequests() {
        if (activeBatchCall != null) {
            try {
                // Cancellation is wrapped so that nothing it throws reaches the caller.
                activeBatchCall.cancel();
            } catch (Exception ignored) {}
            activeBatchCall = null;
        }
    }

    // ---------------------------------------------------------------
    // 结构化 JSON 批量翻译（Batch Translation）
    // ---------------------------------------------------------------

    /**
     * 批量翻译（对方消息批量翻译）。
     * 入参 texts 为待翻译原始文本集合，targetLang 为用户目标语言（如中文）。
     */
    @Override
    public void translateBatch(
            List<String> texts,
            String sourceLang,
            String targetLang,
            BatchCallback callback) {

        if (callback == null) return;

        // A null or empty list completes at once with an empty list and sends nothing.
        if (texts == null || texts.isEmpty()) {
            postBatchResult(callback, Collections.emptyList(), null);
            return;
        }

        String apiKey = config.getApiKey();
        if (apiKey.isEmpty()) {
            postBatchResult(callback, null, "请先在首页配置 Claude API Key");
            return;
        }

        String targetLangName = LanguageUtils.getLanguageName(targetLang);
        boolean isTargetTradChinese = targetLangName.contains("繁體") || "zh-tw".equalsIgnoreCase(targetLang);
        String systemPrompt = "你是一名顶尖的即时通讯（WhatsApp）翻译助手。以下是当前聊天界面中对方发来的消息列表（每条均带有唯一 id）。"
                + "请结合上下文语境（包括指代、对话连贯性、口语俚语、网络缩写）"
                + "，将它们逐条翻译成地道、通俗易懂的" + targetLangName + "。\n"
                + "严格要求：\n"
                + "1. 必须返回纯 JSON 数组，每个元素包含相同的 \"id\" 和翻译后的 \"translation\"。\n"
                + "2. 即使原文较短或包含 Emoji，也必须为每个 id 生成对应的条目，严禁合并或漏掉任何 id！\n"
                + (isTargetTradChinese ? "3. 特别注意：目标语言为繁體中文，必须严格使用规范正体/繁體字与港澳台习惯用语，绝对严禁输出任何简体中文字符！\n" : "")
                + "示例输出格式：\n"
                + "[{\"id\": 0, \"translation\": \"译文0\"}, {\"id\": 1, \"translation\": \"译文1\"}]\n"
                + "严禁包含任何 Markdown 格式或额外解释，只输出 JSON 数组！";

        try {
            // 构建批量输入内容
            JSONArray itemsJson = new JSONArray();
            // Each text gets its list index as id, so replies can be mapped back by position;
            // ["hi", "ok"] becomes [{"id":0,"text":"hi"},{"id":1,"text":"ok"}].
            for (int i = 0; i < texts.size(); i++) {
                try {
                    JSONObject item = new JSONObject();
                    item.put("id", i);
                    item.put("text", texts.get(i));
                    itemsJson.put(item);
                } catch (Exception ignored) {}
            }

            JSONObject bodyObj = new JSONObject();
            bodyObj.put("model", config.getModelName());
            bodyObj.put("max_tokens", 2048);
            bodyObj.put("system", systemPrompt);

            JSONArray messagesArray = new JSONArray();
            JSONObject userMsg = new JSONObject();
            userMsg.put("role", "user");
            // The item array is sent as a JSON string inside the user message, so the model sees
            // serialized JSON rather than plain lines.
            userMsg.put("content", itemsJson.toString());
            messagesArray.put(userMsg);
            bodyObj.put("messages", messagesArray);

            Request request = new Request.Builder()
                    .url(getEndpointUrl())
                    .addHeader("x-api-key", apiKey)
                    .addHeader("anthropic-version", ANTHROPIC_VERSION)
                    .addHeader("Content-Type", "application/json")
                    .post(RequestBody.create(bodyObj.toString(), JSON_MEDIA))
                    .build();

            (activeBatchCall = httpClient.newCall(request)).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A cancelled batch reports nothing, so a caller that cancels gets no error
                    // callback.
                    if (call.isCanceled()) return;
                    postBatchResult(callback, null, "Claude 网络请求失败：" + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try (response) {
                        // Checked again here because cancellation can arrive after the response
                        // has already been received.
                        if (call.isCanceled()) return;
                        if (!response.isSuccessful()) {
                            String errBody = response.body() != null ? response.body().string() : "";
                            postBatchResult(callback, null,
                                    "Claude 错误 (" + response.code() + ")：" + clip(errBody, 120));
                            return;
                        }
                        String json = response.body() != null ? response.body().string() : "";
                        String content = extractContentText(json);

                        // BatchParseUtils maps ids to translations, and missing ids become empty
                        // strings, so results always hold one entry per input in input order.
                        // Three texts with a reply for ids 0 and 2 yield [t0, "", t2].
                        Map<Integer, String> parsedMap = BatchParseUtils.parseBatchTranslations(content);
                        List<String> results = new ArrayList<>(texts.size());
                        for (int i = 0; i < texts.size(); i++) {
                            String t = parsedMap.get(i);
                            results.add(t != null ? t : "");
                        }
                        postBatchResult(callback, results, null);
                    } catch (Exception e) {
                        // Errors raised after a cancel are dropped, which keeps cancellation
                        // silent.
                        if (!call.isCanceled()) {
                            postBatchResult(callback, null, "解析 Claude 响应失败：" + e.getMessage());
                        }
                    }
                }
            });
        } catch (Exception e) {
            postBatchResult(callback, null, "构建请求失败：" + e.getMessage());
        }
    }

    // ---------------------------------------------------------------
    // 连接测试（Connectivity Test）
    // ---------------------------------------------------------------

    @Override
    public void testConnection(SingleCallback callback) {
        if (callback == null) return;
        if (config.getApiKey().isEmpty()) {
            postSingleResult(callback, null, null, "未配置 Claude API Key");
            return;
        }
        // Translates a fixed French greeting to time a round trip. The target is the primary
        // language unless that is missing or French, in which case zh is used so that source and
        // target differ.
        String sourceLang = "fr";
        String targetLang = config.getPrimaryLanguage();
        if (targetLang == null || targetLang.isEmpty() || "fr".equalsIgnoreCase(targetLang)) {
            targetLang = "zh";
        }
        String text = "Bonjour ! Ravi de faire votre connaissance, bonne journée !";
        long startTime = System.currentTimeMillis();
        // The inner callback already runs on the main thread, and its result is posted again
        // through mainHandler. The elapsed time is measured up to that delivery, so it includes
        // main-looper queueing, and its label goes in the back-translation slot.
        translateSingle(text, sourceLang, targetLang, (trans, back, err) -> {
            long elapsed = System.currentTimeMillis() - startTime;
            if (err != null) {
                postSingleResult(callback, null, null, err);
            } else {
                postSingleResult(callback, trans, "耗时 " + elapsed + "ms", null);
            }
        });
    }

    // ---------------------------------------------------------------
    // 辅助方法
    // ---------------------------------------------------------------

    /**
     * 从 Anthropic Messages API 响应中提取文本内容。
     * A body that is not JSON throws, so each caller reports it as a parse failure.
     */
    private String extractContentText(String json) throws Exception {
        // Joins the text of every block whose type is text, skipping other block types, and trims
        // the result; a missing or empty content array gives an empty string.
        JSONObject obj = new JSONObject(json);
        JSONArray content = obj.optJSONArray("content");
        if (content == null || content.length() == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < content.length(); i++) {
            JSONObject block = content.optJSONObject(i);
            if (block != null && "text".equals(block.optString("type"))) {
                sb.append(block.optString("text"));
            }
        }
        return sb.toString().trim();
    }

    /**
     * The three post helpers all deliver on the main thread. None checks callback for null, so
     * each public method returns early on a null callback before reaching them.
     */
    private void postSingleResult(SingleCallback callback, String translation, String backTranslation, String errorMessage) {
        mainHandler.post(() -> callback.onComplete(translation, backTranslation, errorMessage));
    }

    private void postLanguageResult(LanguageCallback callback, String languageCode, String errorMessage) {
        mainHandler.post(() -> callback.onComplete(languageCode, errorMessage));
    }

    private void postBatchResult(BatchCallback callback, List<String> translations, String errorMessage) {
        mainHandler.post(() -> callback.onComplete(translations, errorMessage));
    }

    /** 从完整响应文本中提取 JSON 块。兼容大模型可能的 Markdown 输出。 */
    private static String extractJsonBlock(String text) {
        // For Sure: {"translation":"hola"} done, the substring from { to } is kept. Text with no
        // {, or with no } after it, is returned unchanged, and the JSON parse that follows then
        // falls into the fallback.
        int start = text.indexOf('{');
        int end = text.lastIndexOf('}');
        if (start >= 0 && end > start) {
            return text.substring(start, end + 1);
        }
        return text;
    }

    /** 清理大模型响应中可能携带的 Markdown 代码块标记与包裹引号。 */
    private static String cleanMarkdownQuotes(String text) {
        if (text == null) return "";
        // Removes, in order, a leading run of three backticks with an optional language tag, a
        // trailing run of three backticks, and then any quote marks or whitespace at either end.
        // With no MULTILINE flag, ^ and $ match only the ends of the whole string, so a fenced,
        // quoted "hola" comes out as hola.
        return text.replaceAll("^```[a-zA-Z]*\\s*", "")
                   .replaceAll("\\s*```$", "")
                   .replaceAll("^[\\\"\\'\\s]+|[\\\"\\'\\s]+$", "")
                   .trim();
    }

    /**
     * A 200-character body with max 120 returns its first 120 characters plus an ellipsis; a body
     * of 120 or fewer characters is returned as it is.
     */
    private static String clip(String body, int max) {
        if (body == null) return "";
        if (body.length() <= max) return body;
        return body.substring(0, max) + "…";
    }

    /**
     * Closing goes through cancelPendingRequests, so it reaches only the tracked batch call.
     */
    @Override
    public void close() {
        cancelPendingRequests();
    }
}
