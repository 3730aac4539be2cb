/*
 * Checks BatchParseUtils: parseBatchTranslations turns an LLM's batch reply into a map from id to
 * translation, and isValidTranslation rejects empty text, JSON fragments and status placeholders.
 */
package com.personal.chattranslator.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Map;

public class BatchParseUtilsTest {
    @Test
    public void readsFencedArraysByIdAndSkipsInvalidItems() {
        // Ids, not array order, decide the keys; the fence is stripped and the placeholder item
        // for id 2 is dropped.
        Map<Integer, String> map = BatchParseUtils.parseBatchTranslations(
                "```json\n[{\"id\": 1, \"translation\": \"二\"}, {\"id\": 0, \"translation\": \"一\"},"
                        + " {\"id\": 2, \"translation\": \"（翻译缺失）\"}]\n```");
        assertEquals(Map.of(0, "一", 1, "二"), map);
    }

    @Test
    public void recoversIdsFromBrokenJsonInEitherFieldOrder() {
        // Escapes are decoded, the id may come before or after the text, and the truncated third
        // item is left out.
        Map<Integer, String> map = BatchParseUtils.parseBatchTranslations(
                "[{\"id\": 0, \"translation\": \"a\\\"b\\nc\"}, {\"translation\": \"\\u4f60\\u597d\", \"id\": 1}, {\"id\": 2, \"transl");
        assertEquals("a\"b\nc", map.get(0));
        assertEquals("你好", map.get(1));
        assertEquals(2, map.size());
        assertTrue(BatchParseUtils.parseBatchTranslations("  ").isEmpty());
    }

    @Test
    public void rejectsFragmentsAndPlaceholdersAsTranslations() {
        for (String bad : new String[]{null, " ", "JSON", "[", "```json", "{\"id\": 3", "\"translation\": \"x\"",
                "翻译失败：超时", "翻译中…", "（未获取到翻译）"}) {
            assertFalse(bad, BatchParseUtils.isValidTranslation(bad));
        }
        assertTrue(BatchParseUtils.isValidTranslation("明天见 {ok}"));
    }
}
