package com.personal.chattranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.view.WindowManager;

import com.personal.chattranslator.manager.LicenseManager;
import com.personal.chattranslator.util.I18n;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ChatTranslatorServiceTest {
    @Test
    public void startsFromTheManifestAndAddsNoOverlayWithoutAChat() throws Exception {
        ChatTranslatorService service = Robolectric.setupService(ChatTranslatorService.class);
        service.onServiceConnected();
        ShadowLooper.idleMainLooper();
        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        assertEquals(0, ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().size());

        ServiceInfo info = service.getPackageManager().getServiceInfo(
                new ComponentName(service, ChatTranslatorService.class), PackageManager.GET_META_DATA);
        assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, info.permission);
        assertEquals(R.xml.accessibility_config, info.metaData.getInt("android.accessibilityservice"));
    }

    @Test
    public void showsPackedStringsInTheChosenUiLanguage() {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        I18n.setAppLanguage(context, "ru");
        assertEquals("Не активировано", LicenseManager.getInstance(context).getRemainingFormatted());
        assertTrue(I18n.format("update_toast_notify", "1.4.0").startsWith("Доступна новая версия 1.4.0"));
    }
}
