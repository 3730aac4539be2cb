package com.personal.chattranslator.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.LruCache;

import com.personal.chattranslator.engine.BatchParseUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 持久化翻译磁盘缓存。
 * <p>
 * 在内存 LRU 缓存基础上增加 SQLite 持久化层，
 * 应用重启后仍然保留翻译记录。
 * </p>
 */
public final class PersistentTranslationCache {

    private static final String TAG = "TranslationCache";
    private static final String DB_NAME = "chat_translation_cache.db";
    private static final int DB_VERSION = 3;
    private static final String TABLE_NAME = "translations";

    private final DbHelper dbHelper;
    private final LruCache<String, CacheEntry> memCache;
    private final ExecutorService diskIoExecutor = Executors.newSingleThreadExecutor();

    public PersistentTranslationCache(Context context) {
        dbHelper = new DbHelper(context.getApplicationContext());
        memCache = new LruCache<>(1024);
        pruneOldRecords();
    }

    public static String normalizeText(String text) {
        if (text == null) return "";
        return text.trim().replaceAll("\\s+", " ").toLowerCase();
    }

    private static String buildKey(String srcLang, String dstLang, String cleanText) {
        String src = srcLang != null ? srcLang.toLowerCase() : "";
        String dst = dstLang != null ? dstLang.toLowerCase() : "zh";
        return src + "->" + dst + "|" + cleanText;
    }

    /**
     * 查询翻译缓存。优先查内存，再查磁盘。
     *
     * @return 如果命中，返回 CacheEntry；缺失返回 null
     */
    public CacheEntry get(String srcLang, String dstLang, String rawText) {
        if (rawText == null || rawText.trim().isEmpty()) return null;
        String cleanText = normalizeText(rawText);
        String key = buildKey(srcLang, dstLang, cleanText);

        synchronized (memCache) {
            CacheEntry memResult = memCache.get(key);
            if (memResult != null) {
                // 再次验证翻译是否合法，脏数据直接丢弃
                if (BatchParseUtils.isValidTranslation(memResult.translation)) {
                    return memResult;
                }
                return null;
            }
        }

        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // 统一转换为小写查询，这样无论缓存的是什么大小写，都能可靠命中
            String dst = dstLang != null && !dstLang.isEmpty() ? dstLang.toLowerCase() : "zh";
            String src = srcLang != null && !srcLang.isEmpty() ? srcLang.toLowerCase() : null;

            if (src != null) {
                // 优先尝试精确匹配源语言和目标语言
                cursor = db.query(TABLE_NAME,
                        new String[]{"translation", "engine"},
                        "clean_text = ? AND dst_lang = ? AND src_lang = ?",
                        new String[]{cleanText, dst, src},
                        null, null, "created_at DESC", "1");
            }

            // 如果精确匹配没找到，或者源语言为 null，则只匹配目标语言。
            // 这会忽略源语言差异，只要目标语言对且文本相同，就复用历史翻译结果。
            if (cursor == null || !cursor.moveToFirst()) {
                if (cursor != null) cursor.close();
                cursor = db.query(TABLE_NAME,
                        new String[]{"translation", "engine"},
                        "clean_text = ? AND dst_lang = ?",
                        new String[]{cleanText, dst},
                        null, null, "created_at DESC", "1");
            }

            if (cursor != null && cursor.moveToFirst()) {
                String translation = cursor.getString(0);
                String engine = cursor.getString(1);
                if (BatchParseUtils.isValidTranslation(translation)) {
                    CacheEntry entry = new CacheEntry(translation, engine);
                    synchronized (memCache) {
                        memCache.put(key, entry);
                    }
                    return entry;
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "Error querying SQLite cache", t);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * 保存翻译到缓存。
     */
    public void put(String srcLang, String dstLang, String rawText, String translation, String engine) {
        if (rawText == null || rawText.trim().isEmpty()) return;
        if (!BatchParseUtils.isValidTranslation(translation)) return;

        String cleanText = normalizeText(rawText);
        final String key = buildKey(srcLang, dstLang, cleanText);
        final String finalEngine = (engine == null || engine.isEmpty()) ? "llm" : engine;
        final CacheEntry entry = new CacheEntry(translation, finalEngine);

        synchronized (memCache) {
            memCache.put(key, entry);
        }

        diskIoExecutor.execute(() -> {
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("clean_text", cleanText);
                values.put("src_lang", srcLang != null ? srcLang.toLowerCase() : "");
                values.put("dst_lang", dstLang != null && !dstLang.isEmpty() ? dstLang.toLowerCase() : "zh");
                values.put("raw_text", rawText);
                values.put("translation", translation);
                values.put("engine", finalEngine);
                values.put("created_at", System.currentTimeMillis());
                db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            } catch (Throwable t) {
                Log.w(TAG, "Error writing translation to SQLite", t);
            }
        });
    }

    /**
     * 清理过期或超过总量限制的旧记录。
     */
    public void pruneOldRecords() {
        diskIoExecutor.execute(() -> {
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // 删除 7 天前的数据
                long sevenDaysAgo = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000;
                int deletedOld = db.delete(TABLE_NAME, "created_at < ?", new String[]{String.valueOf(sevenDaysAgo)});

                // 限制总记录数 5000 条
                db.execSQL("DELETE FROM " + TABLE_NAME +
                        " WHERE id NOT IN (SELECT id FROM " + TABLE_NAME +
                        " ORDER BY created_at DESC LIMIT 5000)");
                
                if (deletedOld > 0) {
                    Log.d(TAG, "Pruned " + deletedOld + " expired records from SQLite cache.");
                }
            } catch (Throwable t) {
                Log.w(TAG, "Error pruning SQLite cache", t);
            }
        });
    }

    public void clearMemory() {
        synchronized (memCache) {
            memCache.evictAll();
        }
    }

    public static final class CacheEntry {
        public final String translation;
        public final String engine;

        public CacheEntry(String translation, String engine) {
            this.translation = translation;
            this.engine = (engine == null || engine.isEmpty()) ? "llm" : engine;
        }

        public boolean isLocal() {
            return "local".equalsIgnoreCase(engine);
        }
    }

    public static class CacheStats {
        public final int total;
        public final int llmCount;
        public final int localCount;

        public CacheStats(int total, int llmCount, int localCount) {
            this.total = total;
            this.llmCount = llmCount;
            this.localCount = localCount;
        }
    }

    public CacheStats getStats() {
        int total = 0, llm = 0, local = 0;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            try (Cursor cursor = db.rawQuery("SELECT engine, COUNT(*) FROM " + TABLE_NAME + " GROUP BY engine", null)) {
                while (cursor.moveToNext()) {
                    String engine = cursor.getString(0);
                    int count = cursor.getInt(1);
                    total += count;
                    if ("local".equalsIgnoreCase(engine)) {
                        local += count;
                    } else {
                        llm += count;
                    }
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "Error querying cache stats", t);
        }
        return new CacheStats(total, llm, local);
    }

    public void clearAllCache() {
        clearMemory();
        diskIoExecutor.execute(() -> {
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.delete(TABLE_NAME, null, null);
            } catch (Throwable t) {
                Log.w(TAG, "Error clearing cache", t);
            }
        });
    }

    public void markAllAsLocal() {
        clearMemory();
        diskIoExecutor.execute(() -> {
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.execSQL("UPDATE " + TABLE_NAME + " SET engine = 'local'");
            } catch (Throwable t) {
                Log.w(TAG, "Error marking all as local", t);
            }
        });
    }

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                            + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + "clean_text TEXT NOT NULL,"
                            + "src_lang TEXT NOT NULL,"
                            + "dst_lang TEXT NOT NULL,"
                            + "raw_text TEXT,"
                            + "translation TEXT NOT NULL,"
                            + "engine TEXT NOT NULL DEFAULT 'local',"
                            + "created_at INTEGER NOT NULL,"
                            + "UNIQUE(clean_text, dst_lang, src_lang) ON CONFLICT REPLACE"
                            + ")"
            );
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_text_dst ON " + TABLE_NAME + " (clean_text, dst_lang)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 2) {
                try {
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN engine TEXT NOT NULL DEFAULT 'local'");
                } catch (Exception ignored) {
                }
            }
            if (oldVersion < 3) {
                try {
                    db.execSQL("UPDATE " + TABLE_NAME + " SET engine = 'local'");
                } catch (Exception ignored) {
                }
            }
        }
    }
}
