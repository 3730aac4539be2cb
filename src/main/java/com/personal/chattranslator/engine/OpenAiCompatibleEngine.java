/*
 * Sends translation and language-detection requests to a configured chat-completions HTTP endpoint
 * and hands the answers back through callbacks on the Android main thread. Each public operation
 * checks its input and the API key first, builds a system prompt plus a user message as a JSON
 * body, and enqueues the call on a shared OkHttp client. The asynchronous response is unwrapped
 * from the first choice, parsed as loosely as possible, and delivered through one of three post
 * helpers. Only the batch call is kept in a field, so that it alone can be cancelled, and close()
 * also shuts down the client's executor and connection pool.
 */
package com.personal.chattranslator.engine;

import android.os.Handler;
import android.os.Looper;

import com.personal.chattranslator.config.TranslationConfig;
import com.personal.chattranslator.util.LanguageDetectionUtils;
import com.personal.chattranslator.util.LanguageUtils;
import com.personal.chattranslator.util.UrlHealingUtils;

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
 * Every operation reports through its callback rather than by return value or exception, including
 * early exits for blank text or a missing API key.
 */
public final class OpenAiCompatibleEngine implements ITranslatorEngine {

    /**
     * Media type attached to every request body; the same content type is also set as an explicit
     * header on each request.
     */
    private static final MediaType JSON_MEDIA = MediaType.get("application/json; charset=utf-8");

    private final TranslationConfig config;
    private final OkHttpClient httpClient;
    /**
     * Bound to the main looper, so every callback posted through it runs on the UI thread,
     * whatever thread OkHttp finished on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because translateBatch writes it on the calling thread while cancelPendingRequests
     * or close may read and clear it from another thread.
     */
    private volatile Call activeBatchCall;

    public OpenAiCompatibleEngine(TranslationConfig config) {
        this.config = config;
        // One client is shared by all requests: up to five idle connections are kept for five
        // minutes each, and a read that stalls past 25 seconds fails through onFailure.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
            .connectionPool(new ConnectionPool(5, 5, TimeUnit.MINUTES))
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true);

        // Proxy settings are read once here, so a later change in the config does not reach this
        // client; a host with port 0, or an empty host, means a direct connection.
        String host = config.getProxyHost();
        int port = config.getProxyPort();
        if (!host.isEmpty() && port > 0) {
            Proxy proxy = new Proxy(
                Proxy.Type.HTTP,
                new InetSocketAddress(host, port)
            );
            builder.proxy(proxy);
        }
        this.httpClient = builder.build();
    }

    /**
     * The URL is read and normalized on every request rather than stored at construction.
     */
    private String getEndpointUrl() {
        return UrlHealingUtils.normalizeOpenAiEndpoint(config.getApiUrl());
    }

    private String getLanguageName(String code) {
        return LanguageUtils.getLanguageName(code);
    }

    @Override
    public void translateOutgoing(String text,
                                 List<String> incomingMessages,
                                 String sourceLang,
                                 String targetLang,
                                 SingleCallback callback) {
        // A null callback means there is nowhere to report to, so the request is dropped silently.
        if (callback == null) return;
        if (text == null || text.trim().isEmpty()) {
            // Blank input is answered with an empty string and no error, without any network call.
            postSingleResult(callback, "", null, null);
            return;
        }

        // Without conversation context the plain single-message path is used instead.
        if (incomingMessages == null || incomingMessages.isEmpty()) {
            translateSingle(text, sourceLang, targetLang, callback);
            return;
        }

        String apiKey = config.getApiKey();
        if (apiKey.isEmpty()) {
            postSingleResult(callback, null, null, "请先在首页配置大模型 API Key");
            return;
        }

        String sname = getLanguageName(sourceLang);
        String tname = getLanguageName(targetLang);

        // True when the language name contains the traditional-Chinese marker or the code is
        // "zh-tw" in any case; for example "ZH-TW" gives true.
        boolean targetIsTrad = tname.contains("繁體") || "zh-tw".equalsIgnoreCase(targetLang);
        boolean sourceIsTrad = sname.contains("繁體") || "zh-tw".equalsIgnoreCase(sourceLang);

        StringBuilder systemPrompt = new StringBuilder();
        // The prompt asks for a JSON object with translation, back_translation and tone keys,
        // which the response handler below reads.
        systemPrompt.append("你是一名顶尖的即时通讯（WhatsApp）翻译助手与沟通顾问。用户正在用").append(sname).append("起草一条回复消息，准备发送给外语交谈对象。请结合对方最近发来的上下文消息，将用户的回复草稿翻译为地道、得体、自然的").append(tname).append("。\n");
        systemPrompt.append("核心要求：\n");
        systemPrompt.append("1. 请直接输出翻译结果，严禁输出任何思考链、推理过程（如 <think> 等）或额外问候！\n");
        systemPrompt.append("2. 必须根据上下文问题/话题判断人称（你/您/你们）、时态与问答连贯性，避免答非所问或生硬直译。\n");
        systemPrompt.append("3. 保持与对话相符的交谈风格与礼貌度，保留 Emoji 与缩写。\n");
        // The traditional-script rule is only appended when the target or source language needs
        // it, so the same prompt serves every language pair.
        if (targetIsTrad) {
            systemPrompt.append("4. 目标语言为繁体中文，translation 字段必须严格使用正统繁體字输出，严禁夹杂任何简体字！\n");
        }
        if (sourceIsTrad) {
            systemPrompt.append("4. 用户的母语为繁體中文，back_translation 与 tone 字段必须严格使用正统繁體字输出！\n");
        }
        systemPrompt.append("5. 严格按 JSON 格式返回，不要有任何多余文字：\n{\"translation\": \"外文最终回复译文\", \"back_translation\": \"").append(sname).append("回译核对\", \"tone\": \"语气标签(如: 礼貌商务/地道随和)\"}");

        StringBuilder userContent = new StringBuilder();
        userContent.append("【对方刚才发来的消息（上下文）】：\n");
        // Only the last four context messages are sent; with six messages startIdx is 2 and items
        // 2 to 5 are numbered 1 to 4, and with three messages all of them are sent, numbered 1 to
        // 3.
        int startIdx = Math.max(0, incomingMessages.size() - 4);
        for (int i = startIdx; i < incomingMessages.size(); i++) {
            userContent.append(i - startIdx + 1).append(". \"").append(incomingMessages.get(i)).append("\"\n");
        }
        userContent.append("\n【用户现在的回复内容（需翻译）】：\n");
        // The draft is trimmed and quoted so the model can tell it apart from the numbered context
        // lines.
        userContent.append("\"").append(text.trim()).append("\"");

        try {
            JSONObject body = new JSONObject();
            body.put("model", UrlHealingUtils.normalizeModelName(config.getModelName()));
            // A low temperature keeps translations close to the text instead of paraphrasing it.
            body.put("temperature", 0.3);
            // Must run after model and temperature are set, since it only adds extra keys to the
            // same body.
            applyLowLatencyReasoningOptions(body);

            JSONArray messages = new JSONArray();
            JSONObject sysMsg = new JSONObject();
            sysMsg.put("role", "system");
            sysMsg.put("content", systemPrompt.toString());
            messages.put(sysMsg);

            JSONObject userMsg = new JSONObject();
            userMsg.put("role", "user");
            userMsg.put("content", userContent.toString());
            messages.put(userMsg);

            body.put("messages", messages);

            Request req = new Request.Builder()
                .url(getEndpointUrl())
                .addHeader("Authorization", "Bearer " + apiKey)
                .addHeader("Content-Type", "application/json")
                .post(RequestBody.create(body.toString(), JSON_MEDIA))
                .build();

            // The callback runs on an OkHttp worker thread; every outcome is handed back through
            // postSingleResult so the caller is only touched on the main thread.
            httpClient.newCall(req).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException error) {
                    postSingleResult(callback, null, null, "网络请求失败：" + error.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Closes the response on every path, including the early returns below.
                    try (response) {
                        if (!response.isSuccessful()) {
                            // An error body is clipped to 120 characters so a long HTML error page
                            // does not flood the message shown to the user.
                            String err = response.body() != null ? response.body().string() : "";
                            postSingleResult(callback, null, null, "API 错误 (" + response.code() + ")：" + clip(err, 120));
                            return;
                        }

                        String responseText = response.body() != null ? response.body().string() : "";
                        JSONObject obj = new JSONObject(responseText);
                        // getJSONArray throws when "choices" is missing, which ends in the catch
                        // at the bottom with a parse-failure message.
                        JSONArray choices = obj.getJSONArray("choices");

                        if (choices.length() == 0) {
                            postSingleResult(callback, null, null, "大模型未返回译文");
                            return;
                        }

                        String content = choices.getJSONObject(0)
                            .getJSONObject("message")
                            .getString("content")
                            .trim();

                        String finalTrans = null;
                        String backTrans = null;
                        String toneStr = null;
                        // The model may wrap the JSON in prose or code fences, so the outermost
                        // braces are cut out first; if that still does not parse, the whole reply
                        // is used as the translation after fence stripping.
                        try {
                            String jsonContent = extractJsonBlock(content);
                            JSONObject parsed = new JSONObject(jsonContent);
                            if (parsed.has("translation")) finalTrans = parsed.getString("translation");
                            if (parsed.has("back_translation")) backTrans = parsed.getString("back_translation");
                            if (parsed.has("tone")) toneStr = parsed.getString("tone");
                        } catch (Exception e) {
                            finalTrans = cleanMarkdownQuotes(content);
                        }
                        // A parsed object without a usable translation also falls back to the raw
                        // reply text.
                        if (finalTrans == null || finalTrans.isEmpty()) {
                            finalTrans = cleanMarkdownQuotes(content);
                        }

                        // Tone and back-translation are merged into one extra string; tone
                        // "polite" with back-translation "hi" gives "[polite] " followed by the
                        // back-translation label and "hi", and if both are empty the extra is
                        // null.
                        String backTransInfo = "";
                        if (toneStr != null && !toneStr.isEmpty()) {
                            backTransInfo += "[" + toneStr + "] ";
                        }
                        if (backTrans != null && !backTrans.isEmpty()) {
                            backTransInfo += "回译: " + backTrans;
                        }

                        postSingleResult(callback, finalTrans, backTransInfo.isEmpty() ? null : backTransInfo, null);
                    } catch (Exception error) {
                        postSingleResult(callback, null, null, "解析大模型响应失败：" + error.getMessage());
                    }
                }
            });
        } catch (Exception error) {
            postSingleResult(callback, null, null, "构建请求失败：" + error.getMessage());
        }
    }

    @Override
    public void translateSingle(String text, String sourceLang, String targetLang, SingleCallback callback) {
        if (callback == null) return;
        if (text == null || text.trim().isEmpty()) {
            postSingleResult(callback, "", null, null);
            return;
        }

        String apiKey = config.getApiKey();
        if (apiKey.isEmpty()) {
            postSingleResult(callback, null, null, "请先在首页配置大模型 API Key");
            return;
        }

        String sname = getLanguageName(sourceLang);
        String tname = getLanguageName(targetLang);

        // Same traditional-script detection as the context-aware path: the marker in the language
        // name, or the code "zh-tw".
        boolean targetIsTrad = tname.contains("繁體") || "zh-tw".equalsIgnoreCase(targetLang);
        boolean sourceIsTrad = sname.contains("繁體") || "zh-tw".equalsIgnoreCase(sourceLang);

        StringBuilder systemPrompt = new StringBuilder();
        systemPrompt.append("你是一名顶尖的即时通讯（WhatsApp）实时翻译专家。请将用户的").append(sname).append("翻译为地道、自然的").append(tname).append("。要求：\n");
        systemPrompt.append("1. 请直接输出翻译结果，严禁输出任何思考链、推理标记（如 <think> 等）或额外解释！\n");
        systemPrompt.append("2. 专为日常聊天与商务沟通优化，用词自然流畅，保留缩写、语气与 Emoji。\n");
        if (targetIsTrad) {
            systemPrompt.append("3. 目标语言为繁体中文，translation 必须严格使用规范正体/繁體字，严禁夹杂任何简体字！\n");
        }
        if (sourceIsTrad) {
            systemPrompt.append("3. 用户的母语为繁體中文，back_translation 必须严格使用规范正体/繁體字！\n");
        }
        // Unlike the context-aware prompt, no tone key is requested, so the extra value returned
        // is the bare back-translation.
        systemPrompt.append("4. 严格按 JSON 格式输出，不要有任何多余的 Markdown 标记或问候：\n{\"translation\": \"外文译文\", \"back_translation\": \"").append(sname).append("回译\"}");

        try {
            JSONObject body = new JSONObject();
            body.put("model", UrlHealingUtils.normalizeModelName(config.getModelName()));
            body.put("temperature", 0.3);
            applyLowLatencyReasoningOptions(body);

            JSONArray messages = new JSONArray();
            JSONObject sysMsg = new JSONObject();
            sysMsg.put("role", "system");
            sysMsg.put("content", systemPrompt.toString());
            messages.put(sysMsg);

            JSONObject userMsg = new JSONObject();
            userMsg.put("role", "user");
            // The user message is only the trimmed text, with no quoting or context.
            userMsg.put("content", text.trim());
            messages.put(userMsg);

            body.put("messages", messages);

            Request req = new Request.Builder()
                .url(getEndpointUrl())
                .addHeader("Authorization", "Bearer " + apiKey)
                .addHeader("Content-Type", "application/json")
                .post(RequestBody.create(body.toString(), JSON_MEDIA))
                .build();

            httpClient.newCall(req).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException error) {
                    postSingleResult(callback, null, null, "网络请求失败：" + error.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try (response) {
                        if (!response.isSuccessful()) {
                            String err = response.body() != null ? response.body().string() : "";
                            postSingleResult(callback, null, null, "API 错误 (" + response.code() + ")：" + clip(err, 120));
                            return;
                        }

                        String responseText = response.body() != null ? response.body().string() : "";
                        JSONObject obj = new JSONObject(responseText);
                        JSONArray choices = obj.getJSONArray("choices");

                        if (choices.length() == 0) {
                            postSingleResult(callback, null, null, "大模型未返回译文");
                            return;
                        }

                        String content = choices.getJSONObject(0)
                            .getJSONObject("message")
                            .getString("content")
                            .trim();

                        String finalTrans = null;
                        String backTrans = null;
                        try {
                            String jsonContent = extractJsonBlock(content);
                            JSONObject parsed = new JSONObject(jsonContent);
                            if (parsed.has("translation")) finalTrans = parsed.getString("translation");
                            if (parsed.has("back_translation")) backTrans = parsed.getString("back_translation");
                        } catch (Exception e) {
                            finalTrans = cleanMarkdownQuotes(content);
                        }
                        if (finalTrans == null || finalTrans.isEmpty()) {
                            finalTrans = cleanMarkdownQuotes(content);
                        }

                        // The back-translation is passed through as the extra value, or null when
                        // the model did not return one.
                        postSingleResult(callback, finalTrans, backTrans, null);
                    } catch (Exception error) {
                        postSingleResult(callback, null, null, "解析大模型响应失败：" + error.getMessage());
                    }
                }
            });
        } catch (Exception error) {
            postSingleResult(callback, null, null, "构建请求失败：" + error.getMessage());
        }
    }

    @Override
    public void detectLanguage(String text, LanguageCallback callback) {
        if (callback == null) return;
        if (text == null || text.trim().isEmpty()) {
            // Blank input is reported as an error here, unlike the translate methods, which answer
            // with an empty string.
            postLanguageResult(callback, null, "没有可识别的文字");
            return;
        }

        String apiKey = config.getApiKey();
        if (apiKey.isEmpty()) {
            postLanguageResult(callback, null, "请先在首页配置大模型 API Key");
            return;
        }

        try {
            JSONObject body = new JSONObject();
            body.put("model", UrlHealingUtils.normalizeModelName(config.getModelName()));
            // Temperature 0 and a 32-token cap suit a reply that should be one short JSON object
            // with a language code.
            body.put("temperature", 0);
            body.put("max_tokens", 32);
            applyLowLatencyReasoningOptions(body);

            JSONArray messages = new JSONArray();
            JSONObject system = new JSONObject();
            system.put("role", "system");
            system.put("content", "你是 WhatsApp 语言识别器。识别用户提供的聊天原文主要语言。只允许返回一个 JSON 对象，不要解释，不要翻译：{\"language\":\"zh|en|es|fr|ar|ru|uk|kk|be|bg|sr|pt|de|ja|ko\"}。注意区分西里尔文字语种（俄语 ru、乌克兰语 uk、哈萨克语 kk、白俄罗斯语 be、保加利亚语 bg、塞尔维亚语 sr），无法区分时再返回 ru。");
            messages.put(system);

            JSONObject user = new JSONObject();
            user.put("role", "user");
            user.put("content", text.trim());
            messages.put(user);
            body.put("messages", messages);

            Request req = new Request.Builder()
                .url(getEndpointUrl())
                .addHeader("Authorization", "Bearer " + apiKey)
                .addHeader("Content-Type", "application/json")
                .post(RequestBody.create(body.toString(), JSON_MEDIA))
                .build();

            httpClient.newCall(req).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException error) {
                    postLanguageResult(callback, null, "网络请求失败：" + error.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try (response) {
                        if (!response.isSuccessful()) {
                            String err = response.body() != null ? response.body().string() : "";
                            postLanguageResult(callback, null, "API 错误 (" + response.code() + ")：" + clip(err, 120));
                            return;
                        }

                        JSONObject obj = new JSONObject(response.body() == null ? "" : response.body().string());
                        // opt accessors return null instead of throwing, so a reply without
                        // choices is reported as a clear error rather than a parse exception.
                        JSONArray choices = obj.optJSONArray("choices");
                        if (choices == null || choices.length() == 0) {
                            postLanguageResult(callback, null, "大模型未返回语言识别结果");
                            return;
                        }

                        String content = choices.getJSONObject(0).optJSONObject("message").optString("content", "").trim();
                        // The code is pulled out of whatever text the model returned; a null
                        // result is reported as an unrecognised language code.
                        String langCode = LanguageDetectionUtils.extractLanguageCode(content);
                        postLanguageResult(callback, langCode, langCode == null ? "大模型返回了无法识别的语言代码" : null);
                    } catch (Exception error) {
                        postLanguageResult(callback, null, "解析语言识别响应失败：" + error.getMessage());
                    }
                }
            });
        } catch (Exception error) {
            postLanguageResult(callback, null, "构建语言识别请求失败：" + error.getMessage());
        }
    }

    @Override
    public void cancelPendingRequests() {
        // Only the call saved by translateBatch can be cancelled here; single and detection calls
        // run to completion.
        if (activeBatchCall != null) {
            try {
                activeBatchCall.cancel();
            } catch (Exception ignored) {}
            // Cleared so a second cancel or close does not act on a call that is already finished.
            activeBatchCall = null;
        }
    }

    @Override
    public void translateBatch(List<String> texts, String sourceLang, String targetLang, BatchCallback callback) {
        if (callback == null) return;
        if (texts == null || texts.isEmpty()) {
            // An empty input list gives an empty result list with no error.
            postBatchResult(callback, Collections.emptyList(), null);
            return;
        }

        String apiKey = config.getApiKey();
        if (apiKey.isEmpty()) {
            postBatchResult(callback, null, "请先在首页配置大模型 API Key");
            return;
        }

        // Only the target language matters here, since the prompt has no back-translation.
        String tname = getLanguageName(targetLang);
        boolean targetIsTrad = tname.contains("繁體") || "zh-tw".equalsIgnoreCase(targetLang);

        StringBuilder systemPrompt = new StringBuilder();
        systemPrompt.append("你是一名顶尖的即时通讯（WhatsApp）翻译助手。以下是当前聊天界面中对方发来的消息列表（每条均带有唯一 id）。请结合上下文语境（包括指代、对话连贯性、口语俚语、网络缩写），将它们逐条翻译成地道、通俗易懂的").append(tname).append("。\n");
        systemPrompt.append("严格要求：\n");
        systemPrompt.append("1. 请直接输出翻译结果，严禁输出任何思考链、推理过程（如 <think> 等）或额外解释！\n");
        systemPrompt.append("2. 必须返回纯 JSON 数组，每个元素包含相同的 \"id\" 和翻译后的 \"translation\"。\n");
        systemPrompt.append("3. 即使原文较短或包含 Emoji，也必须为每个 id 生成对应的条目，严禁合并或漏掉任何 id！\n");
        if (targetIsTrad) {
            systemPrompt.append("4. 特别注意：目标语言为繁體中文，必须严格使用规范正体/繁體字与港澳台习惯用语，绝对严禁输出任何简体中文字符！\n");
        }
        systemPrompt.append("示例输出格式：\n[{\"id\": 0, \"translation\": \"译文0\"}, {\"id\": 1, \"translation\": \"译文1\"}]\n只输出纯 JSON 数组，严禁包含任何 Markdown 格式或额外文字！");

        try {
            JSONArray itemsArray = new JSONArray();
            // Each text is sent as an object whose id is its list index, which is how replies are
            // matched back to positions below.
            for (int i = 0; i < texts.size(); i++) {
                try {
                    JSONObject item = new JSONObject();
                    item.put("id", i);
                    item.put("text", texts.get(i));
                    itemsArray.put(item);
                } catch (Exception ignored) {}
            }

            JSONObject body = new JSONObject();
            body.put("model", UrlHealingUtils.normalizeModelName(config.getModelName()));
            body.put("temperature", 0.2);
            // The 4096-token cap applies to the whole reply, so it bounds the combined length of
            // all translations in one batch.
            body.put("max_tokens", 4096);
            applyLowLatencyReasoningOptions(body);

            JSONArray messages = new JSONArray();
            JSONObject sysMsg = new JSONObject();
            sysMsg.put("role", "system");
            sysMsg.put("content", systemPrompt.toString());
            messages.put(sysMsg);

            JSONObject userMsg = new JSONObject();
            userMsg.put("role", "user");
            userMsg.put("content", itemsArray.toString());
            messages.put(userMsg);

            body.put("messages", messages);

            // The new call is stored in activeBatchCall as it is enqueued just below, replacing
            // any earlier reference, so cancelPendingRequests acts on the most recent batch.
            Request req = new Request.Builder()
                .url(getEndpointUrl())
                .addHeader("Authorization", "Bearer " + apiKey)
                .addHeader("Content-Type", "application/json")
                .post(RequestBody.create(body.toString(), JSON_MEDIA))
                .build();

            (activeBatchCall = httpClient.newCall(req)).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException error) {
                    // Cancelling a call makes OkHttp fail it with an IOException; that case is
                    // skipped so a cancelled batch reports nothing.
                    if (call.isCanceled()) return;
                    postBatchResult(callback, null, "网络请求失败：" + error.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try (response) {
                        // A call cancelled after its response arrived is also silenced.
                        if (call.isCanceled()) return;
                        if (!response.isSuccessful()) {
                            String err = response.body() != null ? response.body().string() : "";
                            postBatchResult(callback, null, "API 错误 (" + response.code() + ")：" + clip(err, 120));
                            return;
                        }

                        String responseText = response.body() != null ? response.body().string() : "";
                        JSONObject obj = new JSONObject(responseText);
                        JSONArray choices = obj.getJSONArray("choices");
                        if (choices.length() == 0) {
                            postBatchResult(callback, null, "大模型未返回译文");
                            return;
                        }

                        String content = choices.getJSONObject(0).getJSONObject("message").getString("content").trim();
                        // The parsed reply maps each id to its translation.
                        Map<Integer, String> map = BatchParseUtils.parseBatchTranslations(content);
                        List<String> out = new ArrayList<>();
                        // The output always has one slot per input text in input order; ids the
                        // model skipped or answers rejected as invalid become null, so three texts
                        // with only id 1 answered give [null, text, null].
                        for (int i = 0; i < texts.size(); i++) {
                            String t = map.get(i);
                            if (t == null || !BatchParseUtils.isValidTranslation(t)) {
                                out.add(null);
                            } else {
                                out.add(t);
                            }
                        }
                        postBatchResult(callback, out, null);
                    } catch (Exception error) {
                        postBatchResult(callback, null, "解析响应失败：" + error.getMessage());
                    }
                }
            });
        } catch (Exception error) {
            postBatchResult(callback, null, "构建请求失败：" + error.getMessage());
        }
    }

    @Override
    public void testConnection(SingleCallback callback) {
        if (callback == null) return;
        // Checked before anything else so the test reports a missing key without a network call.
        if (config.getApiKey().isEmpty()) {
            postSingleResult(callback, null, null, "未配置 API Key");
            return;
        }
        String primary = config.getPrimaryLanguage();
        // The sample sentence is French, so French or an empty primary language falls back to
        // "zh"; for example a primary "en" tests French to English and "fr" tests French to
        // Chinese.
        String targetLang = (primary == null || primary.isEmpty() || "fr".equalsIgnoreCase(primary)) ? "zh" : primary;
        // Timing starts before the request is enqueued and ends when the inner callback runs on
        // the main thread, so the reported cost includes network time and the hop to the main
        // looper.
        long startTime = System.currentTimeMillis();
        translateSingle("Bonjour ! Ravi de faire votre connaissance, bonne journée !", "fr", targetLang, (result, extra, err) -> {
            long cost = System.currentTimeMillis() - startTime;
            if (err != null) {
                // The inner result has already been posted once; it is posted again so the outer
                // callback also runs on the main thread.
                postSingleResult(callback, null, null, err);
            } else {
                postSingleResult(callback, result, "耗时 " + cost + "ms", null);
            }
        });
    }

    /**
     * Results are always posted, never called inline, so even the early synchronous returns reach
     * the callback only after the calling method has returned.
     */
    private void postSingleResult(SingleCallback callback, String result, String extra, String error) {
        mainHandler.post(() -> callback.onComplete(result, extra, error));
    }

    private void postLanguageResult(LanguageCallback callback, String languageCode, String error) {
        mainHandler.post(() -> callback.onComplete(languageCode, error));
    }

    private void postBatchResult(BatchCallback callback, List<String> translations, String error) {
        mainHandler.post(() -> callback.onComplete(translations, error));
    }

    /**
     * Cuts from the first '{' to the last '}'; "Sure: {\"a\":1} ok" becomes "{\"a\":1}", while
     * text without braces, or with '}' only before '{', is returned unchanged and then fails JSON
     * parsing.
     */
    private static String extractJsonBlock(String content) {
        int start = content.indexOf('{');
        int end = content.lastIndexOf('}');
        if (start >= 0 && end > start) {
            return content.substring(start, end + 1);
        }
        return content;
    }

    /**
     * Same cut-out as extractJsonBlock but for a JSON array, from the first '[' to the last ']'.
     */
    private static String extractJsonArrayBlock(String content) {
        int start = content.indexOf('[');
        int end = content.lastIndexOf(']');
        if (start >= 0 && end > start) {
            return content.substring(start, end + 1);
        }
        return content;
    }

    private static String cleanMarkdownQuotes(String content) {
        if (content == null) return "";
        // Without the multiline flag, ^ and $ anchor to the whole string, so only a leading fence
        // with an optional language tag and a trailing fence are removed; "```json\nHola\n```"
        // becomes "Hola".
        return content.replaceAll("^```[a-zA-Z]*", "").replaceAll("```$", "").trim();
    }

    /**
     * Returns at most max characters plus an ellipsis; a 200-character body with max 120 keeps the
     * first 120 characters.
     */
    private static String clip(String text, int max) {
        if (text == null) return "";
        if (text.length() <= max) return text;
        return text.substring(0, max) + "…";
    }

    // Turns off or lowers model-side reasoning for providers/models known to support it, to cut latency.
    private void applyLowLatencyReasoningOptions(JSONObject body) {
        try {
            // Lower-casing makes the substring checks case-insensitive, and a null name or URL
            // becomes "" so no check matches it.
            String modelName = config.getModelName() != null ? config.getModelName().toLowerCase() : "";
            String apiUrl = config.getApiUrl() != null ? config.getApiUrl().toLowerCase() : "";

            // Both the endpoint URL and the model name are checked, so a model served from a
            // matching host gets the option even when its name does not match.
            boolean isDoubaoOrSeed = apiUrl.contains("volces.com")
                    || apiUrl.contains("volcengine")
                    || modelName.contains("doubao")
                    || modelName.contains("seed")
                    || modelName.contains("r1");

            if (isDoubaoOrSeed) {
                // Sent as "thinking": {"type": "disabled"} alongside the usual body fields.
                JSONObject thinking = new JSONObject();
                thinking.put("type", "disabled");
                body.put("thinking", thinking);
            }

            // This check is independent of the one above, so a model name matching both groups
            // gets both the thinking object and reasoning_effort.
            boolean isOpenAiReasoning = modelName.contains("o1")
                    || modelName.contains("o3-mini")
                    || modelName.contains("o3")
                    || modelName.contains("gpt-5")
                    || modelName.contains("gpt-6");

            if (isOpenAiReasoning) {
                // Asks matching models for low reasoning effort instead of disabling reasoning.
                body.put("reasoning_effort", "low");
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void close() {
        // Cancels the batch call first so it cannot post a result after close.
        cancelPendingRequests();
        try {
            // Shutting down the dispatcher's executor stops it from running further queued calls,
            // and evictAll closes the idle pooled connections.
            httpClient.dispatcher().executorService().shutdown();
            httpClient.connectionPool().evictAll();
        } catch (Exception ignored) {}
    }
}
