/*
 * Builds MainActivity for each test and calls the WebViewClient and WebChromeClient set on its
 * WebView directly, as the engine would: asset requests on the app host, links that leave the app,
 * camera permission for the page, file and photo choosers, the file provider, and lifecycle and
 * back events. Permission dialogs are answered through Pruebas.responder and activity results
 * through receiveResult, while the chooser's callbacks gather in recibidos.
 */
package bo.melgar.cofreprestamos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 2 to 6 and 16: the WebView's calls on the Cliente and Chrome that MainActivity sets. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {
    ActivityController<MainActivity> ctl;
    MainActivity a;
    WebViewClient cliente;
    WebChromeClient chrome;
    /** What the page's file chooser callbacks received, in order. */
    List<Uri[]> recibidos = new ArrayList<Uri[]>();

    @Before public void arrancar(){
        // The controller is kept so eventosDeLaPagina can pause and resume the same activity.
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        a = ctl.get();
        cliente = shadowOf(a.web).getWebViewClient();
        chrome = shadowOf(a.web).getWebChromeClient();
    }

    WebResourceResponse pedir(String url){ return cliente.shouldInterceptRequest(a.web, Pruebas.pedido(url)); }

    @Test public void paginaDeAssets(){
        // Assets are served only for the app host: a missing file and a path with .. both give
        // 404, and another host gets null so the WebView loads it itself.
        WebResourceResponse r = pedir("https://" + MainActivity.HOST + "/www/");
        assertEquals(200, r.getStatusCode());
        assertEquals("text/html", r.getMimeType());
        assertEquals("UTF-8", r.getEncoding());
        assertEquals(404, pedir("https://" + MainActivity.HOST + "/www/falta.js").getStatusCode());
        assertEquals(404, pedir("https://" + MainActivity.HOST + "/www/../www/index.html").getStatusCode());
        assertNull(pedir("https://example.com/www/index.html"));
    }

    Intent abierto(String url){
        // The client must take over every URL passed here; the intent it started is returned, or
        // null when it started none.
        assertTrue(cliente.shouldOverrideUrlLoading(a.web, Pruebas.pedido(url)));
        return shadowOf(a).getNextStartedActivity();
    }

    @Test public void enlacesFuera(){
        assertEquals(Intent.ACTION_DIAL, abierto("tel:+59170000000").getAction());
        assertEquals(Intent.ACTION_SENDTO, abierto("mailto:a@b.bo").getAction());
        assertEquals(Intent.ACTION_VIEW, abierto("https://example.com/").getAction());
        // An intent: URL is opened with the browsable category and its component cleared.
        Intent i = abierto("intent://x#Intent;scheme=https;component=bo.melgar.cofreprestamos/.MainActivity;end");
        assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(i.getComponent());
        assertFalse(cliente.shouldOverrideUrlLoading(a.web, Pruebas.pedido(MainActivity.INICIO)));
        assertNull(shadowOf(a).getNextStartedActivity());
        // An intent: URL that cannot be parsed starts nothing and sends an externo error event to
        // the page.
        assertNull(abierto("intent:#Intent;zz;end"));
        assertTrue(Pruebas.evento(a).contains("'externo',{\"error\":true}"));
    }

    /** A web request for the camera, or for what is given, remembering the answer. */
    static class Pedido extends PermissionRequest {
        final String[] recursos; String respuesta;
        Pedido(String... r){ recursos = r; }
        public Uri getOrigin(){ return Uri.parse(MainActivity.INICIO); }
        public String[] getResources(){ return recursos; }
        public void grant(String[] r){ respuesta = Arrays.toString(r); }
        public void deny(){ respuesta = "no"; }
    }

    @Test public void camaraWeb(){
        Pedido audio = new Pedido(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // Audio is refused at once; video waits on the CAMERA dialog, denial gives deny, approval
        // grants video only, and once CAMERA is held a new request is granted with no dialog
        // answered.
        chrome.onPermissionRequest(audio);
        assertEquals("no", audio.respuesta);
        Pedido p = new Pedido(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(p);
        assertNull(p.respuesta);
        Pruebas.responder(a, false);
        assertEquals("no", p.respuesta);
        Pedido q = new Pedido(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(q);
        Pruebas.responder(a, true);
        assertEquals("[" + PermissionRequest.RESOURCE_VIDEO_CAPTURE + "]", q.respuesta);
        Pedido r = new Pedido(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(r);
        assertEquals(q.respuesta, r.respuesta);
    }

    boolean elegir(final boolean foto, final String... tipos){
        // Opens the chooser in MODE_OPEN with the given accept types and capture flag; every
        // answer lands in recibidos, and the client's return value is passed back.
        return chrome.onShowFileChooser(a.web, new ValueCallback<Uri[]>(){
            public void onReceiveValue(Uri[] v){ recibidos.add(v); }
        }, new WebChromeClient.FileChooserParams(){
            public int getMode(){ return MODE_OPEN; }
            public String[] getAcceptTypes(){ return tipos; }
            public boolean isCaptureEnabled(){ return foto; }
            public CharSequence getTitle(){ return null; }
            public String getFilenameHint(){ return null; }
            public Intent createIntent(){ return null; }
        });
    }

    @Test public void selectorDeArchivo(){
        assertTrue(elegir(false, ".pdf"));
        Intent picker = shadowOf(a).getNextStartedActivity();
        assertEquals("*/*", ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri elegido = Uri.parse("content://media/external/file/7");
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(elegido));
        assertArrayEquals(new Uri[]{elegido}, recibidos.get(0));

        elegir(false, "image/png");
        picker = shadowOf(a).getNextStartedActivity();
        assertEquals("image/*", ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // A chooser opened while one is pending answers the pending one with null before starting
        // its own picker; a cancelled picker also answers null.
        elegir(false);   // a second chooser answers the first
        assertNull(recibidos.get(1));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(recibidos.get(2));
    }

    @Test public void fotoConCamara(){
        // With capture on, CAMERA is asked for first and denial answers the callback with null;
        // approval starts ACTION_IMAGE_CAPTURE writing to a foto_<digits>.jpg provider URI, which
        // comes back as the chosen file though the result carries no data.
        elegir(true, "image/*");
        assertEquals(Arrays.asList(Manifest.permission.CAMERA),
            Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        Pruebas.responder(a, false);
        assertEquals(1, recibidos.size());
        assertNull(recibidos.get(0));

        elegir(true, "image/*");
        Pruebas.responder(a, true);
        Intent camara = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.getAction());
        Uri foto = camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(foto.toString().matches("content://bo\\.melgar\\.cofreprestamos\\.archivos/foto_\\d+\\.jpg"));
        shadowOf(a).receiveResult(camara, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{foto}, recibidos.get(1));

        elegir(true);   // CAMERA is held now: the camera opens at once
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(recibidos.get(2));
    }

    @Test public void proveedorDeArchivos() throws Exception {
        // The provider serves files by name from the cache's compartir folder, reporting display
        // name, size in bytes (7 for cuota 1) and a type taken from the extension.
        File dir = new File(a.getCacheDir(), "compartir"); dir.mkdirs();
        FileOutputStream os = new FileOutputStream(new File(dir, "recibo.pdf"));
        os.write("cuota 1".getBytes("UTF-8")); os.close();
        ContentResolver cr = a.getContentResolver();
        Uri u = Uri.parse("content://" + Proveedor.AUTH + "/recibo.pdf");
        InputStream in = cr.openInputStream(u);
        assertEquals("cuota 1", Puente.leer(in));
        Cursor c = cr.query(u, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("recibo.pdf", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        assertEquals(7, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        assertEquals("application/pdf", cr.getType(u));
        try{
            // An encoded ../ in the path must not reach a file, even one that exists; opening
            // fails with FileNotFoundException.
            cr.openInputStream(Uri.parse("content://" + Proveedor.AUTH + "/..%2Fcompartir%2Frecibo.pdf"));
            fail();
        }catch(FileNotFoundException esperado){}
    }

    @Test public void eventosDeLaPagina(){
        // Pause and resume reach the page as pausa and reanudar events with null data.
        ctl.pause();
        assertTrue(Pruebas.evento(a).contains("'pausa',null"));
        ctl.resume();
        assertTrue(Pruebas.evento(a).contains("'reanudar',null"));
        // Back moves back in the WebView while it has history and finishes the activity only once
        // it has none.
        shadowOf(a.web).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(a.web).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(a.web).setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
