/*
 * Hosts the whole interface in one WebView that loads the asset page at INICIO, with native
 * helpers attached. Cliente serves assets and opens external links, Chrome routes camera and
 * file-chooser requests here, and Puente is exposed to scripts. Native results reach the page
 * through js, which calls window.__nativo with an event name and JSON. Pending web requests wait
 * in fields (subida, permisoWeb, fotoUri) until onActivityResult or onRequestPermissionsResult
 * completes them. The request codes tell those callbacks which flow to resume. onCreate also
 * creates the notification channel and re-arms the daily reminder.
 */
package bo.melgar.cofreprestamos;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;

/** Actividad principal: WebView con la app web de assets/, selector de archivos, cámara,
 *  ubicación, huella y avisos de cobranza. */
public class MainActivity extends Activity {
    static final String HOST = "appassets.androidplatform.net";
    static final String INICIO = "https://" + HOST + "/www/index.html";
    /**
     * Codes for startActivityForResult; the P_ codes identify permission requests in
     * onRequestPermissionsResult.
     */
    static final int REQ_ARCHIVO = 42, REQ_CAMARA = 43;
    static final int P_CAM_WEB = 101, P_CAM_INTENT = 102, P_UBIC = 103, P_NOTIF = 104;

    WebView web;
    /**
     * Callback of the open file chooser; devolver answers it once and clears it.
     */
    ValueCallback<Uri[]> subida;
    Uri fotoUri;
    /**
     * Camera request from a page that is waiting for the runtime permission result.
     */
    PermissionRequest permisoWeb;
    Ubicador ubicador;

    @SuppressWarnings("deprecation")
    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);          // localStorage
        s.setDatabaseEnabled(true);            // bases de datos web
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        web.setWebViewClient(new Cliente(this));
        web.setWebChromeClient(new Chrome(this));
        // Exposes Puente to page scripts as window.CofreAndroid.
        web.addJavascriptInterface(new Puente(this), "CofreAndroid");
        setContentView(web);
        ubicador = new Ubicador(this);         // no se inicia solo
        crearCanal();
        web.loadUrl(INICIO);
        // Re-arms the daily alarm on each launch from the same preferences Avisos reads.
        Avisos.programar(this);
    }

    void crearCanal(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            try{
                NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                NotificationChannel ch = new NotificationChannel(Avisos.CANAL,
                    Textos.t(this,"Cobranza del día","Today's collections","Cobrança do dia"),
                    NotificationManager.IMPORTANCE_DEFAULT);
                ch.setDescription(Textos.t(this,
                    "Resumen diario de cuotas por vencer, promesas de pago y préstamos en mora",
                    "Daily summary of installments due, payment promises and overdue loans",
                    "Resumo diário de parcelas a vencer, promessas de pagamento e empréstimos em atraso"));
                nm.createNotificationChannel(ch);
            }catch(Throwable ignorar){}
        }
    }

    /** Envía un evento a la página: window.__nativo(ev, obj) */
    void js(final String ev, final String objJson){
        runOnUiThread(new Runnable(){ public void run(){
            if(web == null) return;
            // Runs on the UI thread, which evaluateJavascript needs, and the && guard skips the
            // call when the page has no __nativo. ev is placed inside quotes and objJson raw, so
            // objJson must already be a JSON literal such as null or an object.
            web.evaluateJavascript("window.__nativo&&window.__nativo('"+ev+"',"+objJson+")", null);
        }});
    }

    /**
     * Tells the page when the app goes to the background and when it returns.
     */
    @Override protected void onPause(){ super.onPause(); js("pausa", "null"); }
    @Override protected void onResume(){ super.onResume(); js("reanudar", "null"); }

    @Override public void onBackPressed(){
        // Back walks the WebView history first and closes the activity only when there is none
        // left.
        if(web != null && web.canGoBack()) web.goBack(); else super.onBackPressed();
    }

    /** true si ya concedido o la plataforma no lo requiere en runtime */
    boolean tiene(String perm){
        // Below API 23 permissions are granted at install, so the result there is always true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    /** Cámara pedida desde la WebView (getUserMedia): concede o pide permiso. */
    void permisoCamaraWeb(PermissionRequest r){
        boolean pide = false;
        for(String res : r.getResources())
            if(PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)) pide = true;
        if(!pide){ r.deny(); return; }
        if(tiene(Manifest.permission.CAMERA)){
            r.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
        } else {
            // Only one request waits at a time: an older pending one is denied before it is
            // replaced.
            if(permisoWeb != null){ try{ permisoWeb.deny(); }catch(Throwable t){} }
            permisoWeb = r;
            requestPermissions(new String[]{Manifest.permission.CAMERA}, P_CAM_WEB);
        }
    }

    /** Selector de archivo de la WebView (cámara / archivo del dispositivo). */
    boolean elegirArchivo(ValueCallback<Uri[]> cb, WebChromeClient.FileChooserParams p){
        // A previous chooser that is still open is answered with null before the new callback is
        // kept.
        if(subida != null){ try{ subida.onReceiveValue(null); }catch(Throwable t){} }
        subida = cb;
        // Capture mode opens the camera, asking for CAMERA first when needed;
        // onRequestPermissionsResult then resumes with P_CAM_INTENT.
        if(p != null && p.isCaptureEnabled()){
            if(tiene(Manifest.permission.CAMERA)) lanzarCamara();
            else requestPermissions(new String[]{Manifest.permission.CAMERA}, P_CAM_INTENT);
        } else {
            String tipo = "*/*";
            if(p != null && p.getAcceptTypes() != null && p.getAcceptTypes().length > 0
               && p.getAcceptTypes()[0] != null
               && p.getAcceptTypes()[0].startsWith("image")) tipo = "image/*";
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType(tipo);
            try{ startActivityForResult(Intent.createChooser(i,
                Textos.t(this,"Elegir archivo","Choose file","Escolher arquivo")), REQ_ARCHIVO); }
            catch(Throwable t){ devolver(null); }
        }
        // Always true, because the activity now holds cb and answers it through devolver.
        return true;
    }

    void lanzarCamara(){
        try{
            // The photo goes into cache/compartir, the folder Proveedor serves, under a content
            // URI with Proveedor.AUTH; the timestamp gives each shot a new name.
            File dir = new File(getCacheDir(), "compartir"); dir.mkdirs();
            String nombre = "foto_" + System.currentTimeMillis() + ".jpg";
            fotoUri = Uri.parse("content://" + Proveedor.AUTH + "/" + nombre);
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra(MediaStore.EXTRA_OUTPUT, fotoUri);
            // Grant flags together with ClipData let the camera app write to the URI.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            i.setClipData(ClipData.newRawUri("foto", fotoUri));
            startActivityForResult(i, REQ_CAMARA);
        }catch(Throwable t){ devolver(null); }
    }

    /**
     * Answers and clears the pending chooser; null means nothing was chosen, and calls made when
     * nothing is pending do nothing.
     */
    void devolver(Uri[] r){
        if(subida != null){
            try{ subida.onReceiveValue(r); }catch(Throwable t){}
            subida = null;
        }
    }

    @Override protected void onActivityResult(int req, int res, Intent d){
        super.onActivityResult(req, res, d);
        if(req == REQ_ARCHIVO){
            // parseResult gives null when the user cancels.
            devolver(WebChromeClient.FileChooserParams.parseResult(res, d));
        } else if(req == REQ_CAMARA){
            // With EXTRA_OUTPUT the photo is already at fotoUri, so the stored URI is returned
            // rather than the intent data.
            devolver(res == RESULT_OK && fotoUri != null ? new Uri[]{fotoUri} : null);
        }
    }

    void pedirUbicacion(){
        // Asks only when neither fine nor coarse location is granted; with either one, tracking
        // starts at once.
        if(!tiene(Manifest.permission.ACCESS_FINE_LOCATION)
           && !tiene(Manifest.permission.ACCESS_COARSE_LOCATION))
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, P_UBIC);
        else ubicador.iniciar();
    }

    void pedirNotificaciones(){
        // The notification permission exists only from API 33; on older versions nothing is asked.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !tiene(Manifest.permission.POST_NOTIFICATIONS))
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, P_NOTIF);
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res){
        boolean ok = false;
        // Any single grant counts as success, so coarse location alone is enough for P_UBIC.
        for(int r : res) if(r == PackageManager.PERMISSION_GRANTED) ok = true;
        if(code == P_CAM_WEB){
            if(permisoWeb != null){
                try{
                    // The web request is answered once and then dropped.
                    if(ok) permisoWeb.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                    else permisoWeb.deny();
                }catch(Throwable t){}
                permisoWeb = null;
            }
        } else if(code == P_CAM_INTENT){
            if(ok) lanzarCamara(); else devolver(null);
        } else if(code == P_UBIC){
            if(ok) ubicador.iniciar();
            else js("ubicacion","{\"error\":\"permiso\"}");
        }
    }

    @Override protected void onDestroy(){
        // Stops location updates before the WebView is torn down; web is set to null so later js
        // calls return early.
        try{ ubicador.detener(); }catch(Throwable t){}
        if(web != null){ web.destroy(); web = null; }
        super.onDestroy();
    }
}
