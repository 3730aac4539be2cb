/*
 * Checks UrlHealingUtils.normalizeOpenAiEndpoint and normalizeModelName with input and expected
 * output pairs. heals passes the raw input as the assertion message, so a failure names its case.
 */
package com.personal.chattranslator.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UrlHealingUtilsTest {
    private static void heals(String raw, String expected) {
        assertEquals(raw, expected, UrlHealingUtils.normalizeOpenAiEndpoint(raw));
    }

    @Test
    public void completesEndpointsToChatCompletions() {
        // Null, and input made only of spaces, quotes and backticks, both give the default
        // endpoint.
        heals(null, "https://api.deepseek.com/chat/completions");
        heals(" `\"' ", "https://api.deepseek.com/chat/completions");
        // Without a scheme, IP hosts get http and named hosts get https. Quotes, fragments and
        // queries are dropped, and a trailing slash does not double.
        heals("'127.0.0.1:8080/v1/'", "http://127.0.0.1:8080/v1/chat/completions");
        heals("192.168.1.5:11434/v1#local?x=1", "http://192.168.1.5:11434/v1/chat/completions");
        heals("api.example.com/v1?key=1", "https://api.example.com/v1/chat/completions");
        heals("https://api.example.com/v1/chat/completions/", "https://api.example.com/v1/chat/completions");
        // Other OpenAI-style paths (responses, completions, bare chat) are rewritten to
        // chat/completions.
        heals("https://api.example.com/v1/responses", "https://api.example.com/v1/chat/completions");
        heals("https://api.example.com/v1/completions", "https://api.example.com/v1/chat/completions");
        heals("https://api.example.com/v1/chat", "https://api.example.com/v1/chat/completions");
    }

    @Test
    public void knowsEachProvidersPath() {
        // Known provider hosts get their own API path. Any prefix of that path, or none, is
        // expected to be completed.
        heals("https://ark.cn-beijing.volces.com/responses", "https://ark.cn-beijing.volces.com/api/v3/chat/completions");
        heals("https://api.deepseek.com/v1", "https://api.deepseek.com/v1/chat/completions");
        heals("https://dashscope.aliyuncs.com/api/v1", "https://dashscope.aliyuncs.com/compatible-mode/v1/chat/completions");
        heals("https://dashscope.aliyuncs.com/compatible-mode/v1", "https://dashscope.aliyuncs.com/compatible-mode/v1/chat/completions");
        heals("https://api.siliconflow.cn", "https://api.siliconflow.cn/v1/chat/completions");
        heals("https://open.bigmodel.cn/api", "https://open.bigmodel.cn/api/paas/v4/chat/completions");
        heals("https://open.bigmodel.cn/api/paas/v4", "https://open.bigmodel.cn/api/paas/v4/chat/completions");
    }

    @Test
    public void stripsQuotesFromModelNames() {
        // Surrounding whitespace and any mix of quotes and backticks are stripped. Null gives an
        // empty string.
        assertEquals("gpt-x", UrlHealingUtils.normalizeModelName(" \"`gpt-x'` "));
        assertEquals("", UrlHealingUtils.normalizeModelName(null));
    }
}
