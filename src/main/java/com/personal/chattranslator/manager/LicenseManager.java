/*
 * Manages license and trial state. It derives a device identifier and picks one of two server base
 * URLs. It sends JSON requests through one shared OkHttp client and keeps the results in a private
 * SharedPreferences file. The singleton from getInstance owns that client, whose interceptor sets
 * a User-Agent, records the last host that answered with a 2xx, and retries a failed call once on
 * the other host. Most network methods run asynchronously and deliver results on the main thread
 * through the callback interfaces; a successful license response goes through saveLicense, and a
 * successful unbind goes through clearLicense. Getters such as isLicenseValid and getRemainingDays
 * read only the stored preferences and the clock, so they reflect the last successful exchange.
 */
package com.personal.chattranslator.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.personal.chattranslator.util.I18n;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public final class LicenseManager {
    private static final String TAG = "LicenseManager";
    /**
     * Marked volatile so the double-checked locking in getInstance works: without it, another
     * thread could see a reference to a partly built instance.
     */
    private static volatile LicenseManager instance;
    /**
     * Holds the application context rather than the caller's, so the long-lived singleton keeps no
     * Activity alive.
     */
    private final Context appContext;
    private final SharedPreferences prefs;
    private final OkHttpClient httpClient;
    /**
     * Bound to the main looper; every result to a LicenseCallback, SimpleCallback, UpdateCallback
     * or onUpdated runnable is posted through it, so receivers may touch UI directly.
     */
    private final Handler mainHandler;

    /**
     * The interceptor's failover table, getServerUrl and checkUpdate compare hosts against these
     * same names as string literals, so changing a host here means changing those literals too.
     */
    public static final String DEFAULT_SERVER_URL = "https://global.example";
    public static final String DOMESTIC_SERVER_URL = "https://domestic.example";
    public static final String GLOBAL_SERVER_URL = "https://global.example";
    public static final String DOMESTIC_WEB_URL = "https://domestic.example";
    public static final String GLOBAL_WEB_URL = "https://global.example";

    /**
     * The same version string is written into the User-Agent built in the constructor, so both
     * must change together.
     */
    public String getAppVersion() {
        return "1.3.0";
    }

    public int getAppVersionCode() {
        return 130;
    }

    /**
     * Every key read or written in this class lives in this one preferences file.
     */
    private static final String PREFS_NAME = "xiaoboton_license";

    /**
     * Stored tiers are compared with equals, so any stored value other than trial or lifetime
     * behaves like none in isLicenseValid, getRemainingDays and getRemainingFormatted.
     */
    public static final String TIER_TRIAL = "trial";
    public static final String TIER_LIFETIME = "lifetime";
    public static final String TIER_NONE = "none";

    private LicenseManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Each attempt has its own 10-second connect and read limits, so a call that fails over
        // can wait roughly twice as long before onFailure runs.
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    Request original = chain.request();
                    // Replaces any User-Agent header on every request with the app version plus
                    // the Android release and device model.
                    Request request = original.newBuilder()
                            .header("User-Agent", "XiaoBoTon/1.3.0 (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")")
                            .build();
                    
                    try {
                        Response response = chain.proceed(request);
                        // Only a 2xx response records its host. A 4xx or 5xx still returns
                        // normally with no failover, because only an IOException reaches the catch
                        // branch.
                        if (response.isSuccessful()) {
                            String host = request.url().host();
                            onHostSuccess(host);
                        }
                        return response;
                    } catch (IOException e) {
                        // 执行双节点自动灾备切换
                        HttpUrl url = request.url();
                        String originalHost = url.host();
                        String alternateHost = null;
                        if ("domestic.example".equalsIgnoreCase(originalHost)) {
                            alternateHost = "global.example";
                        } else if ("global.example".equalsIgnoreCase(originalHost) || "www.global.example".equalsIgnoreCase(originalHost)) {
                            alternateHost = "domestic.example";
                        }

                        if (alternateHost != null) {
                            Log.w(TAG, "Primary host [" + originalHost + "] failed (" + e.getMessage() + "), failing over to alternate host [" + alternateHost + "]");
                            HttpUrl newUrl = url.newBuilder().host(alternateHost).build();
                            Request newRequest = request.newBuilder().url(newUrl).build();
                            try {
                                Response altResponse = chain.proceed(newRequest);
                                if (altResponse.isSuccessful()) {
                                    onHostSuccess(alternateHost);
                                }
                                return altResponse;
                            } catch (IOException e2) {
                                // 若备用节点也失败，则抛出原始异常以供上层处理
                            }
                        }
                        // Rethrows the first host's exception, so onFailure reports the original
                        // failure even when the retry also failed.
                        throw e;
                    }
                })
                .build();
    }

    /**
     * The context is used only by the call that builds the instance; later calls ignore their
     * argument and return the same object.
     */
    public static LicenseManager getInstance(Context context) {
        if (instance == null) {
            synchronized (LicenseManager.class) {
                if (instance == null) {
                    instance = new LicenseManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    // -----------------------------------------------------------------------
    // 设备绑定与信息
    // -----------------------------------------------------------------------

    public String getDeviceId() {
        // Prefers the system ANDROID_ID and falls back to a generated id stored in preferences.
        String androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Treats as unusable a null or blank id, one listed constant, and any id made only of
        // zeros and dashes. For example, "0000-0000" matches the second pattern, which also covers
        // every string matched by "^0+$".
        if (androidId == null || androidId.trim().isEmpty() || "9774d56d682e549c".equalsIgnoreCase(androidId) 
                || androidId.matches("^0+$") || androidId.matches("^[0-]+$")) {
            // android_id 不可用时，获取或持久化一个随机 UUID 作为设备标识
            String savedUuid = prefs.getString("fallback_device_uuid", "");
            if (savedUuid.isEmpty()) {
                // A dashless random UUID is 32 hex characters, so the result looks like "uuid-"
                // plus 32 characters. It is saved once and reused, and clearLicense does not
                // remove it, so the id survives an unbind.
                savedUuid = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("fallback_device_uuid", savedUuid).apply();
            }
            return "uuid-" + savedUuid;
        }
        return androidId;
    }

    /**
     * Plain manufacturer and model joined by a space; it is sent to the server as device_name only
     * as a label.
     */
    public String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * 判断是否为国内使用环境（多层检测）。
     * 依次检查：SIM卡国家码、注册网络国家码、运营商 MCC、系统默认区域/语言设置、时区。
     */
    public boolean isDomesticEnvironment() {
        // Any exception from the telephony checks is swallowed, so a missing or failing
        // TelephonyManager just moves on to the locale and time-zone checks.
        try {
            TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // 1. SIM 卡 ISO 国家码
                String simCountry = tm.getSimCountryIso();
                if (simCountry != null && simCountry.equalsIgnoreCase("cn")) {
                    return true;
                }

                // 2. 注册网络国家码
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.equalsIgnoreCase("cn")) {
                    return true;
                }

                // 3. SIM 运营商代码 (MCC 460/461)
                String netOperator = tm.getSimOperator();
                // The SIM operator string begins with the three-digit MCC, so "46000" matches the
                // 460 prefix.
                if (netOperator != null && (netOperator.startsWith("460") || netOperator.startsWith("461"))) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }

        try {
            // 4. 操作系统 Locale 检查
            Locale locale = Locale.getDefault();
            if (locale != null) {
                String country = locale.getCountry();
                // Either the country part is CN or the whole locale string is exactly zh_CN.
                if ("CN".equalsIgnoreCase(country) || "zh_CN".equalsIgnoreCase(locale.toString())) {
                    return true;
                }
            }

            // 5. 时区检查 (指向中国时区)
            TimeZone tz = TimeZone.getDefault();
            if (tz != null) {
                String timeZoneId = tz.getID();
                // Substring match on the zone ID, so "Asia/Shanghai" or "Asia/Urumqi" returns true
                // whatever the language.
                if (timeZoneId != null && (timeZoneId.contains("Shanghai") || timeZoneId.contains("Chongqing") || timeZoneId.contains("Harbin") || timeZoneId.contains("Urumqi") || timeZoneId.contains("Beijing"))) {
                    return true;
                }
                // 8 × 3600 × 1000 = 28,800,000 ms, which is a UTC+8 raw offset. It counts only
                // together with a zh language, so zh with Asia/Taipei returns true here while en
                // with Asia/Singapore does not.
                if (tz.getRawOffset() == 8 * 3600 * 1000) {
                    if (locale != null && "zh".equalsIgnoreCase(locale.getLanguage())) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        // Reached only when no SIM, network, operator, locale or time-zone check matched.
        return false;
    }

    /**
     * Called from the interceptor on OkHttp worker threads. It writes the lowercased host only
     * when it differs, ignoring case, from the stored one, which avoids a preferences write on
     * every successful call.
     */
    private void onHostSuccess(String host) {
        if (host != null && !host.isEmpty()) {
            String current = prefs.getString("active_working_host", "");
            if (!host.equalsIgnoreCase(current)) {
                prefs.edit().putString("active_working_host", host.toLowerCase()).apply();
            }
        }
    }

    /**
     * Precedence is a non-blank override, then a domestic environment, then the host that last
     * succeeded, then global. For example, outside a domestic environment, once a failover
     * succeeds on domestic.example, later calls start at the domestic URL.
     */
    public String getServerUrl() {
        String override = prefs.getString("server_url_override", "");
        if (override != null && !override.trim().isEmpty()) {
            return override.trim();
        }
        // 国内环境直接走国内节点
        if (isDomesticEnvironment()) {
            return DOMESTIC_SERVER_URL;
        }
        String active = prefs.getString("active_working_host", "");
        if ("global.example".equalsIgnoreCase(active)) {
            return GLOBAL_SERVER_URL;
        }
        if ("domestic.example".equalsIgnoreCase(active)) {
            return DOMESTIC_SERVER_URL;
        }
        // 尚无可用节点记录时默认走国际节点
        return GLOBAL_SERVER_URL;
    }

    /**
     * Chooses the domestic site if the current server URL mentions the domestic host or the
     * environment is domestic; an override on any other host therefore gets the global site unless
     * the environment check passes.
     */
    public String getWebsiteUrl() {
        String currentServer = getServerUrl();
        if (currentServer.contains("domestic.example") || isDomesticEnvironment()) {
            return DOMESTIC_WEB_URL;
        }
        return GLOBAL_WEB_URL;
    }

    public void setServerUrl(String url) {
        if (url != null && !url.trim().isEmpty()) {
            String clean = url.trim();
            if (clean.endsWith("/")) clean = clean.substring(0, clean.length() - 1);
            prefs.edit().putString("server_url_override", clean).apply();
        } else {
            prefs.edit().remove("server_url_override").apply();
        }
    }

    // -----------------------------------------------------------------------
    // 授权状态获取
    // -----------------------------------------------------------------------

    public String getLicenseKey() {
        // Empty string when nothing is stored; isActivated and the key-based network calls rely on
        // that empty value to mean "no license".
        return prefs.getString("license_key", "");
    }

    public String getLicenseEmail() {
        return prefs.getString("license_email", "");
    }

    public String getTier() {
        return prefs.getString("license_tier", TIER_NONE);
    }

    public String getInviteCode() {
        return prefs.getString("invite_code", "");
    }

    public int getReferralCount() {
        return prefs.getInt("referral_count", 0);
    }

    public int getBonusMonths() {
        return prefs.getInt("bonus_months", 0);
    }

    public long getExpiresAtMillis() {
        // 0 means no expiry is known; a trial with 0 is never valid.
        return prefs.getLong("expires_at_millis", 0);
    }

    /**
     * Checks only that a key is stored, not its tier or expiry; use isLicenseValid for that.
     */
    public boolean isActivated() {
        return !getLicenseKey().isEmpty();
    }

    /**
     * Lifetime is valid regardless of stored expiry. Trial is valid only with a positive expiry
     * still in the future. Every other tier is invalid.
     */
    public boolean isLicenseValid() {
        String tier = getTier();
        if (TIER_LIFETIME.equals(tier)) {
            return true;
        }
        if (TIER_TRIAL.equals(tier)) {
            long expires = getExpiresAtMillis();
            return expires > 0 && System.currentTimeMillis() < expires;
        }
        return false;
    }

    public int getRemainingDays() {
        if (TIER_LIFETIME.equals(getTier())) {
            // 9999 is a fixed value returned for lifetime, not a computed count.
            return 9999;
        }
        if (TIER_TRIAL.equals(getTier())) {
            long remaining = getExpiresAtMillis() - System.currentTimeMillis();
            if (remaining <= 0) return 0;
            // 24 × 3600 × 1000 = 86,400,000 fits in an int, and the integer division floors. So 36
            // hours left gives 1, and 12 hours gives 0, which is raised to 1; only an expired
            // trial returns 0.
            int days = (int) (remaining / (24 * 3600 * 1000));
            return days <= 0 ? 1 : days;
        }
        return 0;
    }

    public String getRemainingFormatted() {
        String tier = getTier();
        if (TIER_LIFETIME.equals(tier)) {
            return I18n.get("status_lifetime_active");
        }
        if (TIER_TRIAL.equals(tier)) {
            int days = getRemainingDays();
            if (days <= 0) return I18n.get("trial_expired");
            // The localized template receives the day count from getRemainingDays, so a trial in
            // its last partial day shows 1.
            return String.format(I18n.get("trial_active_title"), days);
        }
        return I18n.get("status_unactivated");
    }

    // -----------------------------------------------------------------------
    // 远端接口调用
    // -----------------------------------------------------------------------

    /**
     * 发送验证码到邮箱（试用激活第一步，异步）
     */
    public void sendTrialCode(String email, SimpleCallback callback) {
        // The email is trimmed and lowercased. The only validation is that it is non-empty and
        // contains "@".
        String cleanEmail = email == null ? "" : email.trim().toLowerCase();
        if (cleanEmail.isEmpty() || !cleanEmail.contains("@")) {
            if (callback != null) {
                // Even the synchronous validation error is posted to the main thread, so a caller
                // always gets its result later, never inside this call.
                mainHandler.post(() -> callback.onError("请输入有效的邮箱地址"));
            }
            return;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("email", cleanEmail);
            json.put("lang", I18n.getAppLanguage());

            Request request = new Request.Builder()
                    .url(getServerUrl() + "/api/trial/send-code")
                    .post(RequestBody.create(MediaType.parse("application/json"), json.toString()))
                    .build();

            // enqueue runs the request on an OkHttp thread; each outcome is re-posted through
            // mainHandler before touching the callback.
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (callback != null) {
                        mainHandler.post(() -> callback.onError("网络连接失败，请检查网络通畅"));
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read on the worker thread; an empty or non-JSON body makes the
                    // JSONObject constructor throw, which goes to the parse-error branch below.
                    String body = response.body() != null ? response.body().string() : "";
                    try {
                        JSONObject resp = new JSONObject(body);
                        boolean success = resp.optBoolean("success", false);
                        // A server message wins; otherwise the default text depends on the success
                        // flag.
                        String msg = resp.optString("message", success ? "验证码已发送" : "发送失败");
                        // Both a 2xx status and success=true are needed; a 2xx with success=false
                        // is reported as an error carrying the server message.
                        if (response.isSuccessful() && success) {
                            if (callback != null) mainHandler.post(() -> callback.onSuccess(msg));
                        } else {
                            if (callback != null) mainHandler.post(() -> callback.onError(msg));
                        }
                    } catch (Exception e) {
                        if (callback != null) mainHandler.post(() -> callback.onError("解析响应失败: " + e.getMessage()));
                    }
                }
            });
        } catch (Exception e) {
            // Covers JSON building and URL building; for example, a malformed override URL makes
            // Request.Builder.url throw, and that error reaches the callback here.
            if (callback != null) mainHandler.post(() -> callback.onError("构建请求失败: " + e.getMessage()));
        }
    }

    /**
     * 验证用户输入的验证码并开启试用（异步）
     */
    public void verifyTrialCode(String email, String code, String inviteCode, LicenseCallback callback) {
        // The email gets the same normalization as sendTrialCode, so the address verified matches
        // the one the code was sent to.
        String cleanEmail = email == null ? "" : email.trim().toLowerCase();
        String cleanCode = code == null ? "" : code.trim();
        if (cleanEmail.isEmpty() || !cleanEmail.contains("@")) {
            postError(callback, "请输入有效的邮箱地址");
            return;
        }
        if (cleanCode.isEmpty()) {
            postError(callback, "请输入验证码");
            return;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("email", cleanEmail);
            json.put("code", cleanCode);
            json.put("device_id", getDeviceId());
            json.put("device_name", getDeviceName());
            json.put("app_version", getAppVersion());
            json.put("lang", I18n.getAppLanguage());
            if (inviteCode != null && !inviteCode.trim().isEmpty()) {
                // An invite code is sent only when non-blank, trimmed and uppercased, so " ab12 "
                // is sent as "AB12".
                json.put("invite_code", inviteCode.trim().toUpperCase());
            }

            Request request = new Request.Builder()
                    .url(getServerUrl() + "/api/trial/verify")
                    .post(RequestBody.create(MediaType.parse("application/json"), json.toString()))
                    .build();

            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    postError(callback, "网络连接失败: " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String body = response.body() != null ? response.body().string() : "";
                    try {
                        JSONObject resp = new JSONObject(body);
                        if (response.isSuccessful() && resp.optBoolean("success", false)) {
                            // optString returns "" when license_key is absent, and that empty key
                            // would leave isActivated false after saving.
                            String licKey = resp.optString("license_key");
                            String tier = resp.optString("tier", TIER_TRIAL);
                            String expStr = resp.optString("expires_at");
                            String respInviteCode = resp.optString("invite_code", "");
                            int resRefCount = resp.optInt("referral_count", 0);
                            int resBonusMonths = resp.optInt("bonus_months", 0);
                            // parseIsoDate returns 0 for a missing or unreadable expires_at. The
                            // fallback is then now + 30 × 86,400,000 = 2,592,000,000 ms; the L
                            // suffixes are needed because that exceeds the int maximum of
                            // 2,147,483,647.
                            long expiresAtMillis = parseIsoDate(expStr);
                            if (expiresAtMillis == 0) {
                                expiresAtMillis = System.currentTimeMillis() + 30L * 86400000L;
                            }

                            // Stores the email from the request, not any email in the response.
                            saveLicense(licKey, cleanEmail, tier, expiresAtMillis, respInviteCode, resRefCount, resBonusMonths);
                            String msg = resp.optString("message", "验证成功，30 天试用已开启");
                            postSuccess(callback, msg, tier, expiresAtMillis);
                        } else {
                            String errMsg = resp.optString("message", "验证失败，请核对验证码");
                            postError(callback, errMsg);
                        }
                    } catch (Exception e) {
                        postError(callback, "解析响应异常: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            postError(callback, "构建请求异常: " + e.getMessage());
        }
    }

    /**
     * 请求 30 天免费试用（携带设备 ID，异步）
     */
    public void requestTrial(String email, LicenseCallback callback) {
        // An empty invite code is left out of the request JSON entirely.
        requestTrial(email, "", callback);
    }

    /**
     * Same response handling as verifyTrialCode, but without a verification code or lang field,
     * and it posts to a separate endpoint.
     */
    public void requestTrial(String email, String inviteCode, LicenseCallback callback) {
        String cleanEmail = email == null ? "" : email.trim().toLowerCase();
        if (cleanEmail.isEmpty() || !cleanEmail.contains("@")) {
            postError(callback, "请输入有效的邮箱地址");
            return;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("email", cleanEmail);
            json.put("device_id", getDeviceId());
            json.put("device_name", getDeviceName());
            json.put("app_version", getAppVersion());
            if (inviteCode != null && !inviteCode.trim().isEmpty()) {
                json.put("invite_code", inviteCode.trim().toUpperCase());
            }

            Request request = new Request.Builder()
                    .url(getServerUrl() + "/api/license/request-trial")
                    .post(RequestBody.create(MediaType.parse("application/json"), json.toString()))
                    .build();

            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    postError(callback, "网络连接失败: " + e.getMessage() + "，请确保网络通畅");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String body = response.body() != null ? response.body().string() : "";
                    try {
                        JSONObject resp = new JSONObject(body);
                        if (response.isSuccessful() && resp.optBoolean("success", false)) {
                            String licKey = resp.optString("license_key");
                            String tier = resp.optString("tier", TIER_TRIAL);
                            String expStr = resp.optString("expires_at");
                            String respInviteCode = resp.optString("invite_code", "");
                            int resRefCount = resp.optInt("referral_count", 0);
                            int resBonusMonths = resp.optInt("bonus_months", 0);
                            long expiresAtMillis = parseIsoDate(expStr);
                            if (expiresAtMillis == 0) {
                                expiresAtMillis = System.currentTimeMillis() + 30L * 86400000L;
                            }

                            saveLicense(licKey, cleanEmail, tier, expiresAtMillis, respInviteCode, resRefCount, resBonusMonths);
                            String msg = resp.optString("message", "30天免费试用已开启！");
                            postSuccess(callback, msg, tier, expiresAtMillis);
                        } else {
                            // With no server message, the fallback text carries the HTTP status
                            // code, such as 403.
                            String msg = resp.optString("message", "领取试用失败(" + response.code() + ")");
                            postError(callback, msg);
                        }
                    } catch (Exception e) {
                        postError(callback, "解析响应失败: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            postError(callback, "构建请求异常: " + e.getMessage());
        }
    }

    /**
     * 激活授权码（异步）
     */
    public void activate(String licenseKey, LicenseCallback callback) {
        // The key is trimmed and uppercased both for the request and for saving, so the stored key
        // matches what the server was sent.
        String cleanKey = licenseKey == null ? "" : licenseKey.trim().toUpperCase();
        if (cleanKey.isEmpty()) {
            postError(callback, "激活码不能为空");
            return;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("license_key", cleanKey);
            json.put("device_id", getDeviceId());
            json.put("device_name", getDeviceName());
            json.put("app_version", getAppVersion());

            Request request = new Request.Builder()
                    .url(getServerUrl() + "/api/license/activate")
                    .post(RequestBody.create(MediaType.parse("application/json"), json.toString()))
                    .build();

            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    postError(callback, "网络连接失败: " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String body = response.body() != null ? response.body().string() : "";
                    try {
                        JSONObject resp = new JSONObject(body);
                        if (response.isSuccessful() && resp.optBoolean("success", false)) {
                            // License details come nested under "license". Tier defaults to
                            // lifetime, email to "", and expiry to 0 when the field is missing or
                            // JSON null; a 0 expiry does not affect a lifetime license in
                            // isLicenseValid.
                            JSONObject licObj = resp.optJSONObject("license");
                            String tier = licObj != null ? licObj.optString("tier", TIER_LIFETIME) : TIER_LIFETIME;
                            String email = licObj != null ? licObj.optString("email") : "";
                            long expiresAtMillis = (licObj != null && licObj.has("expires_at") && !licObj.isNull("expires_at"))
                                    ? parseIsoDate(licObj.optString("expires_at"))
                                    : 0L;

                            String respInviteCode = licObj != null ? licObj.optString("invite_code", "") : "";
                            int resRefCount = licObj != null ? licObj.optInt("referral_count", 0) : 0;
                            int resBonusMonths = licObj != null ? licObj.optInt("bonus_months", 0) : 0;

                            // Saves the locally cleaned key rather than any key in the response.
                            saveLicense(cleanKey, email, tier, expiresAtMillis, respInviteCode, resRefCount, resBonusMonths);
                            String msg = resp.optString("message", "激活成功！");
                            postSuccess(callback, msg, tier, expiresAtMillis);
                        } else {
                            String msg = resp.optString("message", "激活失败(" + response.code() + ")");
                            postError(callback, msg);
                        }
                    } catch (Exception e) {
                        postError(callback, "解析响应失败: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            postError(callback, "构建请求异常: " + e.getMessage());
        }
    }

    /**
     * 通过设备 ID 恢复授权（异步）
     */
    public void recoverByDevice(LicenseCallback callback) {
        // Sends only device details; the server decides which license, if any, belongs to this
        // device id.
        try {
            JSONObject json = new JSONObject();
            json.put("device_id", getDeviceId());
            json.put("device_name", getDeviceName());
            json.put("app_version", getAppVersion());

            Request request = new Request.Builder()
                    .url(getServerUrl() + "/api/license/recover-by-device")
                    .post(RequestBody.create(MediaType.parse("application/json"), json.toString()))
                    .build();

            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    postError(callback, "网络连接失败: " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String body = response.body() != null ? response.body().string() : "";
                    try {
                        JSONObject resp = new JSONObject(body);
                        if (response.isSuccessful() && resp.optBoolean("success", false)) {
                            JSONObject licObj = resp.optJSONObject("license");
                            // Key, tier, expiry, invite code and counts are read from the top
                            // level of the response, but the email is read from the nested
                            // "license" object.
                            String licKey = resp.optString("license_key");
                            String tier = resp.optString("tier", TIER_LIFETIME);
                            String expStr = resp.optString("expires_at");
                            String inviteCode = resp.optString("invite_code", "");
                            int refCount = resp.optInt("referral_count", 0);
                            int bonusMonths = resp.optInt("bonus_months", 0);
                            String email = licObj != null ? licObj.optString("email") : "";
                            // Unlike the trial flows, there is no 30-day fallback here: a missing
                            // expiry is stored as 0, which leaves a trial tier invalid.
                            long expiresAtMillis = parseIsoDate(expStr);

                            saveLicense(licKey, email, tier, expiresAtMillis, inviteCode, refCount, bonusMonths);
                            String msg = resp.optString("message", "已成功通过设备找回授权！");
                            postSuccess(callback, msg, tier, expiresAtMillis);
                        } else {
                            String msg = resp.optString("message", "未查询到本设备的激活记录");
                            postError(callback, msg);
                        }
                    } catch (Exception e) {
                        postError(callback, "解析响应失败: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            postError(callback, "构建请求异常: " + e.getMessage());
        }
    }

    /**
     * 授权状态心跳校验 (异步静默执行)
     */
    public void verifyAsync() {
        // Runs the heartbeat with no completion callback.
        verifyAsync(null);
    }

    public void verifyAsync(final Runnable onUpdated) {
        String licKey = getLicenseKey();
        // Without a stored key there is nothing to check, so it returns without any request or
        // callback.
        if (licKey.isEmpty()) return;

        try {
            JSONObject json = new JSONObject();
            json.put("license_key", licKey);
            json.put("device_id", getDeviceId());
            json.put("device_name", getDeviceName());
            json.put("app_version", getAppVersion());

            Request request = new Request.Builder()
                    .url(getServerUrl() + "/api/license/verify")
                    .post(RequestBody.create(MediaType.parse("application/json"), json.toString()))
                    .build();

            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A network failure is only logged; stored state is untouched, so the cached
                    // license keeps working offline.
                    Log.w(TAG, "Heartbeat verify failed: " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Non-2xx responses, a missing body and valid=false all leave the preferences
                    // unchanged; valid=false does not clear the license.
                    if (response.isSuccessful()) {
                        try {
                            JSONObject resp = new JSONObject(response.body().string());
                            if (resp.optBoolean("valid", false)) {
                                // A missing tier keeps the currently stored one.
                                String newTier = resp.optString("tier", getTier());
                                if (resp.has("expires_at") && !resp.isNull("expires_at")) {
                                    long newExpires = parseIsoDate(resp.optString("expires_at"));
                                    // Only a positive parsed expiry is written, so an unreadable
                                    // date keeps the old expiry instead of storing 0. It is
                                    // committed by its own apply, separate from the editor below.
                                    if (newExpires > 0) {
                                        prefs.edit().putLong("expires_at_millis", newExpires).apply();
                                    }
                                }
                                SharedPreferences.Editor editor = prefs.edit().putString("license_tier", newTier);
                                // Each of these fields is overwritten only when the key is present
                                // in the response; absent keys keep their stored values.
                                if (resp.has("invite_code")) {
                                    editor.putString("invite_code", resp.optString("invite_code"));
                                }
                                if (resp.has("referral_count")) {
                                    editor.putInt("referral_count", resp.optInt("referral_count", 0));
                                }
                                if (resp.has("bonus_months")) {
                                    editor.putInt("bonus_months", resp.optInt("bonus_months", 0));
                                }
                                editor.apply();

                                if (onUpdated != null) {
                                    // Runs only after a valid=true response has been written to
                                    // preferences, so onUpdated sees the new values.
                                    mainHandler.post(onUpdated);
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * 解绑当前设备 (异步)
     */
    public void unbind(LicenseCallback callback) {
        // Unbinding needs a stored key; without one the error is posted and no request is sent.
        String licKey = getLicenseKey();
        if (licKey.isEmpty()) {
            postError(callback, "当前尚未激活任何授权码");
            return;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("license_key", licKey);
            json.put("device_id", getDeviceId());
            json.put("device_name", getDeviceName());
            json.put("app_version", getAppVersion());

            Request request = new Request.Builder()
                    .url(getServerUrl() + "/api/license/unbind")
                    .post(RequestBody.create(MediaType.parse("application/json"), json.toString()))
                    .build();

            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    postError(callback, "网络连接失败: " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseBody = response.body() != null ? response.body().string() : "";
                    try {
                        JSONObject resp = new JSONObject(responseBody);
                        if (response.isSuccessful() && resp.optBoolean("success", false)) {
                            // Local state is cleared only after the server confirms, so a network
                            // or server failure leaves the license on this device.
                            clearLicense();
                            String msg = resp.optString("message", "解绑成功！此激活码可立即在新手机上使用。");
                            // Reports none and 0 so the caller's view matches the just-cleared
                            // preferences.
                            postSuccess(callback, msg, TIER_NONE, 0L);
                        } else {
                            String msg = resp.optString("message", "解绑失败(" + response.code() + ")");
                            postError(callback, msg);
                        }
                    } catch (Exception e) {
                        postError(callback, "解析响应失败: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            postError(callback, "构建请求异常: " + e.getMessage());
        }
    }

    // -----------------------------------------------------------------------
    // 持久化凭据保存
    // -----------------------------------------------------------------------

    public void saveLicense(String key, String email, String tier, long expiresAtMillis) {
        // Shorter form that stores no invite code and resets both counts to 0.
        saveLicense(key, email, tier, expiresAtMillis, "", 0, 0);
    }

    public void saveLicense(String key, String email, String tier, long expiresAtMillis, String inviteCode, int referralCount, int bonusMonths) {
        SharedPreferences.Editor edit = prefs.edit()
                .putString("license_key", key)
                .putString("license_email", email)
                .putString("license_tier", tier)
                .putLong("expires_at_millis", expiresAtMillis);
        // An empty or null invite code does not overwrite an earlier one, while referral count and
        // bonus months are always overwritten.
        if (inviteCode != null && !inviteCode.isEmpty()) {
            edit.putString("invite_code", inviteCode);
        }
        edit.putInt("referral_count", referralCount);
        edit.putInt("bonus_months", bonusMonths);
        // apply writes to disk in the background, but getters on the same preferences see the new
        // values at once.
        edit.apply();
    }

    public void clearLicense() {
        // Removes only license fields; the server override, the last working host and the fallback
        // device id stay.
        prefs.edit().remove("license_key")
                .remove("license_email")
                .remove("license_tier")
                .remove("expires_at_millis")
                .remove("invite_code")
                .remove("referral_count")
                .remove("bonus_months")
                .apply();
    }

    // -----------------------------------------------------------------------
    // 内部工具
    // -----------------------------------------------------------------------

    private void postSuccess(LicenseCallback callback, String message, String tier, long expiresAtMillis) {
        // Both helpers skip a null callback and always deliver on the main thread.
        if (callback != null) {
            mainHandler.post(() -> callback.onSuccess(message, tier, expiresAtMillis));
        }
    }

    private void postError(LicenseCallback callback, String message) {
        if (callback != null) {
            mainHandler.post(() -> callback.onError(message));
        }
    }

    /**
     * Returns epoch milliseconds, or 0 for null, blank or unparseable input. Callers treat 0 as
     * "no expiry known".
     */
    private static long parseIsoDate(String isoDate) {
        if (isoDate == null || isoDate.trim().isEmpty()) return 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Cuts everything from the first dot, which drops fractional seconds. Because parse
            // reads only a leading match, a trailing Z or offset after the seconds is also
            // ignored, and the time is read as UTC.
            String clean = isoDate.split("\\.")[0];
            Date date = sdf.parse(clean);
            return date != null ? date.getTime() : 0;
        } catch (Exception ignored) {
            try {
                // Fallback for a space-separated form; no time zone is set on this formatter, so
                // it uses the device's default zone rather than UTC.
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                Date d2 = sdf2.parse(isoDate);
                return d2 != null ? d2.getTime() : 0;
            } catch (Exception ignored2) {
                return 0;
            }
        }
    }

    /**
     * 远程检测是否有应用新版本（异步）。
     */
    public void checkUpdate(int currentVersionCode, UpdateCallback callback) {
        // The region sent to the server and the host chosen for the download URL both come from
        // this one environment check.
        try {
            boolean isDomestic = isDomesticEnvironment();
            String region = isDomestic ? "cn" : "global";

            // Version code and region are appended as-is, while every string value is URL-encoded
            // as UTF-8 so spaces or symbols in a device name stay in one parameter.
            String apiUrl = getServerUrl() + "/api/app/check-update?version_code=" + currentVersionCode 
                    + "&region=" + region
                    + "&lang=" + URLEncoder.encode(I18n.getAppLanguage(), "UTF-8")
                    + "&version_name=" + URLEncoder.encode(getAppVersion(), "UTF-8")
                    + "&device_id=" + URLEncoder.encode(getDeviceId(), "UTF-8")
                    + "&device_name=" + URLEncoder.encode(getDeviceName(), "UTF-8");

            Request request = new Request.Builder()
                    .url(apiUrl)
                    .get()
                    .build();

            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (callback != null) {
                        mainHandler.post(() -> callback.onError("检查更新失败: " + e.getMessage()));
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String body = response.body() != null ? response.body().string() : "";
                    try {
                        JSONObject resp = new JSONObject(body);
                        if (response.isSuccessful() && resp.optBoolean("success", false)) {
                            if (resp.optBoolean("has_update", false)) {
                                if (callback != null) {
                                    // These defaults apply only when the server says has_update
                                    // but omits the fields.
                                    String latestVersion = resp.optString("latest_version_name", "1.1.7");
                                    int latestCode = resp.optInt("latest_version_code", 117);
                                    String downloadUrl = resp.optString("download_url", "");

                                    boolean isDefaultFit2 = false;
                                    boolean isDefaultXiaoboton = false;

                                    try {
                                        // A host matches if it equals the region's host or is a
                                        // subdomain of it. An empty or unparseable URL leaves both
                                        // flags false, which forces the rewrite below.
                                        Uri parsedUri = Uri.parse(downloadUrl);
                                        String host = parsedUri.getHost();
                                        if (host != null) {
                                            String hostLower = host.toLowerCase(Locale.ROOT);
                                            isDefaultFit2 = hostLower.equals("domestic.example") || hostLower.endsWith(".domestic.example");
                                            isDefaultXiaoboton = hostLower.equals("global.example") || hostLower.endsWith(".global.example");
                                        }
                                    } catch (Exception ignored) {
                                    }

                                    if (isDomestic) {
                                        // 国内区域：下载地址不在国内节点域名下时，改用国内节点下载地址
                                        if (!isDefaultFit2) {
                                            downloadUrl = "https://domestic.example/download/App-v" + latestVersion + ".apk";
                                        }
                                    } else {
                                        // 国外区域：下载地址不在国际节点域名下时，改用国际节点下载地址
                                        if (!isDefaultXiaoboton) {
                                            downloadUrl = "https://global.example/download/App-v" + latestVersion + ".apk";
                                        }
                                    }

                                    String releaseNotes = resp.optString("release_notes", I18n.get("update_default_notes"));
                                    boolean forceUpdate = resp.optBoolean("force_update", false);

                                    // Copied to a final local because downloadUrl is reassigned
                                    // above and the lambda can capture only effectively final
                                    // variables.
                                    String finalUrl = downloadUrl;
                                    mainHandler.post(() -> callback.onUpdateAvailable(latestVersion, latestCode, finalUrl, releaseNotes, forceUpdate));
                                }
                            } else {
                                if (callback != null) {
                                    mainHandler.post(callback::onNoUpdate);
                                }
                            }
                        } else {
                            // A non-2xx status or success=false is reported as no update rather
                            // than as an error; only network, parse and build failures reach
                            // onError.
                            if (callback != null) {
                                mainHandler.post(callback::onNoUpdate);
                            }
                        }
                    } catch (Exception e) {
                        if (callback != null) {
                            mainHandler.post(() -> callback.onError("解析版本失败: " + e.getMessage()));
                        }
                    }
                }
            });
        } catch (Exception e) {
            if (callback != null) {
                mainHandler.post(() -> callback.onError("检查更新异常: " + e.getMessage()));
            }
        }
    }

    /**
     * Results of activation, trial, recovery and unbind. Every call runs on the main thread, and
     * the tier and expiry match what was saved.
     */
    public interface LicenseCallback {
        void onSuccess(String message, String tier, long expiresAtMillis);
        void onError(String message);
    }

    /**
     * Results of checkUpdate, delivered on the main thread; downloadUrl has already been adjusted
     * to the region's host.
     */
    public interface UpdateCallback {
        void onUpdateAvailable(String versionName, int versionCode, String downloadUrl, String releaseNotes, boolean forceUpdate);
        void onNoUpdate();
        void onError(String message);
    }

    /**
     * Used by sendTrialCode, which stores nothing and returns only a message.
     */
    public interface SimpleCallback {
        void onSuccess(String message);
        void onError(String message);
    }
}
