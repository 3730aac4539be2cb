/*
 * Cleans user-typed settings text with two static, stateless string methods. The endpoint method
 * removes quotes, fragment and query, adds a scheme and strips trailing slashes. It then applies
 * host-specific rules and falls back to a generic rule, so the result ends in /chat/completions.
 * The model-name method only trims whitespace and surrounding quote characters.
 */
package com.personal.chattranslator.util;

/**
 * 纯 Java URL 校验与拼接联想工具类 (支持火山引擎等网关)
 */
public final class UrlHealingUtils {
    
    /**
     * The private constructor blocks instantiation, since every member is static.
     */
    private UrlHealingUtils() {
    }

    /**
     * 将用户输入的各种形态 Endpoint 自动修复,拼接成唯一的标准 OpenAI Chat Completions 接口!
     */
    public static String normalizeOpenAiEndpoint(String raw) {
        // Null input returns the default endpoint instead of throwing; so does input that is empty
        // once quotes are removed.
        if (raw == null) return "https://api.deepseek.com/chat/completions";
        String res = raw.trim();
        
        // 1. Clean up quotes
        while (res.startsWith("\"") || res.startsWith("'") || res.startsWith("`")) {
            // Each quote removal re-trims, so mixed wrapping such as ` "'x' ` is fully peeled.
            res = res.substring(1).trim();
        }
        while (res.endsWith("\"") || res.endsWith("'") || res.endsWith("`")) {
            res = res.substring(0, res.length() - 1).trim();
        }
        
        if (res.isEmpty()) return "https://api.deepseek.com/chat/completions";
        
        // 2. Remove any trailing comments or parameters
        int comment = res.indexOf('#');
        // The '#' cut runs before the '?' cut, so "h/p?a#b" becomes "h/p?a" and then "h/p".
        if (comment >= 0) res = res.substring(0, comment).trim();
        int query = res.indexOf('?');
        if (query >= 0) res = res.substring(0, query).trim();
        
        // 3. Ensure http/https scheme
        if (!res.startsWith("http://") && !res.startsWith("https://")) {
            if (res.startsWith("localhost") || res.startsWith("127.0.0.1") || res.startsWith("192.168.") || res.startsWith("10.")) {
                res = "http://" + res;
            } else {
                res = "https://" + res;
            }
        }
        
        // 4. Remove trailing slashes
        while (res.endsWith("/")) {
            // Slashes go first so that input like ".../chat/completions/" still matches the check
            // below.
            res = res.substring(0, res.length() - 1).trim();
        }
        
        // 5. Smart Rule-based Endpoint Completion
        // 如果已经是以 /chat/completions 结尾,直接返回,不拼接额外后缀
        if (res.endsWith("/chat/completions")) {
            // A URL that is already complete is returned as is, whatever its host.
            return res;
        }
        if (res.contains("volces.com")) {
            if (res.endsWith("/responses")) {
                res = res.substring(0, res.length() - "/responses".length()).trim();
            }
            while (res.endsWith("/")) res = res.substring(0, res.length() - 1).trim();
            if (!res.contains("/api/v3")) {
                res = res + "/api/v3";
            }
            if (res.endsWith("/chat/completions")) {
                return res;
            }
            return res + "/chat/completions";
        }
        if (res.contains("api.deepseek.com")) {
            if (res.endsWith("/v1")) {
                // For this host, any remaining path simply gets "/chat/completions" appended.
                return res + "/chat/completions";
            }
            if (res.endsWith("/chat/completions")) {
                return res;
            }
            return res + "/chat/completions";
        }
        if (res.contains("dashscope.aliyuncs.com")) {
            if (!res.contains("compatible-mode")) {
                // Without the compatible-mode segment, the input path is discarded and a fixed URL
                // is returned.
                return "https://dashscope.aliyuncs.com/compatible-mode/v1/chat/completions";
            }
            if (res.endsWith("/chat/completions")) {
                return res;
            }
            return res + "/chat/completions";
        }
        if (res.contains("api.siliconflow.cn")) {
            if (!res.contains("/v1")) {
                // "/v1" is added only when it appears nowhere in the URL.
                res = res + "/v1";
            }
            if (res.endsWith("/chat/completions")) {
                return res;
            }
            return res + "/chat/completions";
        }
        if (res.contains("open.bigmodel.cn")) {
            if (!res.contains("/api/paas/v4")) {
                // As above, a fixed URL replaces the input when the expected path is absent.
                return "https://open.bigmodel.cn/api/paas/v4/chat/completions";
            }
            if (res.endsWith("/chat/completions")) {
                return res;
            }
            return res + "/chat/completions";
        }

        // Remove non-OpenAI-Compatible suffixes if present
        if (res.endsWith("/responses")) {
            // Only one suffix is stripped. For example, ".../v1/completions" becomes ".../v1" and
            // is returned as ".../v1/chat/completions".
            res = res.substring(0, res.length() - "/responses".length()).trim();
        } else if (res.endsWith("/completions")) {
            res = res.substring(0, res.length() - "/completions".length()).trim();
        } else if (res.endsWith("/chat")) {
            res = res.substring(0, res.length() - "/chat".length()).trim();
        }
        
        // Remove trailing slashes again
        while (res.endsWith("/")) res = res.substring(0, res.length() - 1).trim();
        
        // This is reached when stripping exposes a complete path, as with
        // ".../chat/completions/responses".
        if (res.endsWith("/chat/completions")) {
            return res;
        }
        return res + "/chat/completions";
    }

    /**
     * 标准化用户输入的模型名，去掉多余空格和首尾引号
     */
    public static String normalizeModelName(String raw) {
        // Null becomes an empty string, so callers never receive null.
        if (raw == null) return "";
        String res = raw.trim();
        // This uses the same quote peeling as the endpoint method: "' my-model '" becomes
        // "my-model".
        while (res.startsWith("\"") || res.startsWith("'") || res.startsWith("`")) {
            res = res.substring(1).trim();
        }
        while (res.endsWith("\"") || res.endsWith("'") || res.endsWith("`")) {
            res = res.substring(0, res.length() - 1).trim();
        }
        return res;
    }

}
