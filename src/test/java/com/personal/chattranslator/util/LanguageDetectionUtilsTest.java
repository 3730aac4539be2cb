/*
 * Plain JUnit checks for LanguageDetectionUtils and LanguageUtils. They cover telling Cyrillic
 * languages apart by distinctive letters, detecting a script only when all lines agree, and
 * resolving a message's source language against the contact's language. They also cover parsing
 * codes from model replies, comparing codes, and naming languages for prompts.
 */
package com.personal.chattranslator.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LanguageDetectionUtilsTest {
    @Test
    public void tellsCyrillicLanguagesApartByTheirOwnLetters() {
        // Each sample holds letters of only one of these languages. Plain Russian has none, so it
        // gives null.
        assertEquals("kk", LanguageDetectionUtils.detectDistinctiveCyrillicLanguage("Сәлем, қалайсың?"));
        assertEquals("be", LanguageDetectionUtils.detectDistinctiveCyrillicLanguage("Добры дзень, як справы ў цябе"));
        assertEquals("sr", LanguageDetectionUtils.detectDistinctiveCyrillicLanguage("Здраво, јутро"));
        assertEquals("uk", LanguageDetectionUtils.detectDistinctiveCyrillicLanguage("Привіт, як справи?"));
        assertNull(LanguageDetectionUtils.detectDistinctiveCyrillicLanguage("Привет, как дела?"));
        // A single distinctive letter with no surrounding text is expected to give null.
        assertNull(LanguageDetectionUtils.detectDistinctiveCyrillicLanguage("ї"));
    }

    @Test
    public void detectsAScriptOnlyWhenEveryLineAgrees() {
        assertEquals("ru", LanguageDetectionUtils.detectUniformObviousScriptLanguage("Привет\n\nКак дела?"));
        // One Latin line among Cyrillic lines breaks agreement and gives null. Blank lines between
        // matching lines do not.
        assertNull(LanguageDetectionUtils.detectUniformObviousScriptLanguage("Привет\nHello there"));
        assertEquals("ko", LanguageDetectionUtils.detectUniformObviousScriptLanguage("안녕하세요"));
        // Kana mixed with Han still gives ja, while Han alone gives zh.
        assertEquals("ja", LanguageDetectionUtils.detectUniformObviousScriptLanguage("こんにちは、元気"));
        assertEquals("ar", LanguageDetectionUtils.detectUniformObviousScriptLanguage("مرحبا"));
        assertEquals("zh", LanguageDetectionUtils.detectUniformObviousScriptLanguage("你好"));
        // Plain Russian is not unambiguous: other Cyrillic languages share its letters.
        assertNull(LanguageDetectionUtils.detectUniformUnambiguousScriptLanguage("Привет, как дела?"));
        // Ukrainian letters in the text make it unambiguous, unlike the plain Russian above.
        assertEquals("uk", LanguageDetectionUtils.detectUniformUnambiguousScriptLanguage("Привіт\nЇжак і кіт"));
    }

    @Test
    public void aMessageKeepsTheContactLanguageWhereItsScriptIsShared() {
        // Han text keeps a ja contact because the script is shared, but resolves to zh for an en
        // contact. Cyrillic keeps uk, yet Kazakh letters override a ru contact. Latin text keeps
        // es.
        assertEquals("ja", LanguageDetectionUtils.resolveMessageSourceLanguage("東京駅", "ja"));
        assertEquals("zh", LanguageDetectionUtils.resolveMessageSourceLanguage("东京站", "en"));
        assertEquals("uk", LanguageDetectionUtils.resolveMessageSourceLanguage("Добрий вечір", "uk"));
        assertEquals("kk", LanguageDetectionUtils.resolveMessageSourceLanguage("Рақмет", "ru"));
        assertEquals("es", LanguageDetectionUtils.resolveMessageSourceLanguage("Hola amigo", "es"));
    }

    @Test
    public void extractsSupportedCodesFromModelReplies() {
        // Code fences, other key names, region suffixes, case and trailing punctuation must be
        // stripped. An unsupported code or an empty reply gives null.
        assertEquals("ru", LanguageDetectionUtils.extractLanguageCode("```json\n{\"language\": \"ru\"}\n```"));
        assertEquals("zh", LanguageDetectionUtils.extractLanguageCode("{\"lang\":\"zh-CN\"}"));
        assertEquals("de", LanguageDetectionUtils.extractLanguageCode(" DE. "));
        assertNull(LanguageDetectionUtils.extractLanguageCode("{\"language\": \"xx\"}"));
        assertNull(LanguageDetectionUtils.extractLanguageCode(""));
    }

    @Test
    public void comparesLanguagesBySimplifiedAndTraditionalChineseAndBaseCode() {
        // zh and zh-CN form one group, and zh-TW and zh-HK another. Other codes compare by base
        // code. Two nulls are not the same.
        assertTrue(LanguageDetectionUtils.isSameLanguage("zh", "ZH-cn"));
        assertFalse(LanguageDetectionUtils.isSameLanguage("zh", "zh-TW"));
        assertTrue(LanguageDetectionUtils.isSameLanguage("zh-HK", "zh-tw"));
        assertTrue(LanguageDetectionUtils.isSameLanguage("en-US", "en"));
        assertFalse(LanguageDetectionUtils.isSameLanguage(null, null));
    }

    @Test
    public void namesLanguagesForPrompts() {
        // Input is trimmed and case-folded. Null is named as generic Chinese, and a code with no
        // entry comes back unchanged.
        assertEquals("繁體中文 (Traditional Chinese)", LanguageUtils.getLanguageName(" ZH-hk "));
        assertEquals("简体中文 (Simplified Chinese)", LanguageUtils.getLanguageName("zh-Hans"));
        assertEquals("中文 (Chinese)", LanguageUtils.getLanguageName(null));
        assertEquals("哈萨克语 (Kazakh)", LanguageUtils.getLanguageName("KK"));
        assertEquals("sw", LanguageUtils.getLanguageName("sw"));
    }
}
