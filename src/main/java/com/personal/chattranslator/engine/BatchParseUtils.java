package com.personal.chattranslator.engine;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BatchParseUtils {

    private static final Pattern PATTERN_ID_THEN_TRANS = Pattern.compile(
            "\"id\"\\s*:\\s*(\\d+)[^}]*?\"translation\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"",
            Pattern.DOTALL
    );

    private static final Pattern PATTERN_TRANS_THEN_ID = Pattern.compile(
            "\"translation\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"[^}]*?\"id\"\\s*:\\s*(\\d+)",
            Pattern.DOTALL
    );

    private BatchParseUtils() {
    }

    public static Map<Integer, String> parseBatchTranslations(String raw) {
        Map<Integer, String> map = new HashMap<>();
        if (raw == null || raw.trim().isEmpty()) {
            return map;
        }
        String cleaned = raw.trim();

        if (cleaned.startsWith("```")) {
            int firstNewline = cleaned.indexOf('\n');
            if (firstNewline != -1) {
                cleaned = cleaned.substring(firstNewline + 1);
            } else {
                cleaned = cleaned.replaceFirst("^```[a-zA-Z]*", "");
            }
        }
        if (cleaned.endsWith("```")) {
            cleaned = cleaned.substring(0, cleaned.length() - 3);
        }
        cleaned = cleaned.trim();

        final String fallbackText = cleaned;

        int startIndex = cleaned.indexOf('[');
        int endIndex = cleaned.lastIndexOf(']');
        if (startIndex >= 0 && endIndex > startIndex) {
            try {
                String jsonArrayStr = cleaned.substring(startIndex, endIndex + 1);
                JSONArray array = new JSONArray(jsonArrayStr);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.optJSONObject(i);
                    if (obj != null) {
                        int id = obj.optInt("id", -1);
                        String translation = obj.optString("translation", "").trim();
                        if (id >= 0 && isValidTranslation(translation)) {
                            map.put(id, translation);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }

        // Regex pass fills in ids the JSON parse missed
        try {
            Matcher matcher1 = PATTERN_ID_THEN_TRANS.matcher(fallbackText);
            while (matcher1.find()) {
                try {
                    int id = Integer.parseInt(matcher1.group(1));
                    String translation = unescapeJson(matcher1.group(2)).trim();
                    if (id >= 0 && isValidTranslation(translation) && !map.containsKey(id)) {
                        map.put(id, translation);
                    }
                } catch (Exception ignored) {
                }
            }

            Matcher matcher2 = PATTERN_TRANS_THEN_ID.matcher(fallbackText);
            while (matcher2.find()) {
                try {
                    int id = Integer.parseInt(matcher2.group(2));
                    String translation = unescapeJson(matcher2.group(1)).trim();
                    if (id >= 0 && isValidTranslation(translation) && !map.containsKey(id)) {
                        map.put(id, translation);
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }

        return map;
    }

    public static boolean isValidTranslation(String text) {
        if (text == null) {
            return false;
        }
        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return false;
        }
        if (trimmed.equalsIgnoreCase("json") || trimmed.equals("[") || trimmed.equals("]") || trimmed.equals("{") || trimmed.equals("}")) {
            return false;
        }
        if (trimmed.startsWith("```") || trimmed.endsWith("```")) {
            return false;
        }
        if (trimmed.startsWith("{\"id\":") || trimmed.startsWith("{\"translation\":") || trimmed.startsWith("\"translation\":")) {
            return false;
        }
        if (trimmed.contains("（翻译缺失）") || trimmed.contains("(翻译缺失)") || trimmed.contains("（未获取到翻译）")) {
            return false;
        }
        if (trimmed.startsWith("翻译失败：") || trimmed.startsWith("翻译中…")) {
            return false;
        }
        return true;
    }

    public static String unescapeJson(String text) {
        if (text == null || !text.contains("\\")) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                char next = text.charAt(i + 1);
                switch (next) {
                    case '"': sb.append('"'); i++; break;
                    case '\\': sb.append('\\'); i++; break;
                    case '/': sb.append('/'); i++; break;
                    case 'b': sb.append('\b'); i++; break;
                    case 'f': sb.append('\f'); i++; break;
                    case 'n': sb.append('\n'); i++; break;
                    case 'r': sb.append('\r'); i++; break;
                    case 't': sb.append('\t'); i++; break;
                    case 'u':
                        if (i + 5 < text.length()) {
                            String hex = text.substring(i + 2, i + 6);
                            try {
                                int code = Integer.parseInt(hex, 16);
                                sb.append((char) code);
                                i += 5;
                            } catch (Exception e) {
                                sb.append(c);
                            }
                        } else {
                            sb.append(c);
                        }
                        break;
                    default:
                        sb.append(c);
                        break;
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
