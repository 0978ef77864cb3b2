/*
 * Starts MainActivity through the full Android lifecycle and checks, in one test, what the start
 * leaves behind: the bridge registered on the WebView, the first page load and its asset answer,
 * the notice channel and a scheduled daily alarm.
 */
package bo.melgar.cofreprestamos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.webkit.WebResourceResponse;

import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Job 1: the app starts as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class InicioTest {
    @Test public void arrancaConPuenteYPagina() throws Exception {
        // Notices are switched on at hour 8 before setup, so the start has a stored setting to act
        // on; commit writes at once, so the value is there before the activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("avisos", Context.MODE_PRIVATE).edit()
            .putBoolean("activo", true).putInt("hora", 8).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView w = shadowOf(a.web);
        assertTrue(w.getJavascriptInterface("CofreAndroid") instanceof Puente);
        assertEquals(MainActivity.INICIO, w.getLastLoadedUrl());
        WebResourceResponse r = w.getWebViewClient().shouldInterceptRequest(a.web,
            Pruebas.pedido(MainActivity.INICIO));
        assertEquals(200, r.getStatusCode());
        assertNotNull(((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE))
            .getNotificationChannel(Avisos.CANAL));
        assertEquals(1, shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        // The \A delimiter matches only at the start of input, so next() returns the whole
        // response body and the served page must mention the bridge name.
        assertTrue(new Scanner(r.getData(), "UTF-8").useDelimiter("\\A").next().contains("CofreAndroid"));
    }
}
