package bo.melgar.cofreprestamos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Job 1: the app starts as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class InicioTest {
    @Test public void arrancaConPuenteYPagina() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView w = shadowOf(a.web);
        assertTrue(w.getJavascriptInterface("CofreAndroid") instanceof Puente);
        assertEquals(MainActivity.INICIO, w.getLastLoadedUrl());
        WebResourceResponse r = w.getWebViewClient().shouldInterceptRequest(a.web,
            Pruebas.pedido(MainActivity.INICIO));
        assertEquals(200, r.getStatusCode());
        assertTrue(new Scanner(r.getData(), "UTF-8").useDelimiter("\\A").next().contains("CofreAndroid"));
    }
}
