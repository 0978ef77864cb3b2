/*
 * Passes the WebView's camera permission requests and file-chooser calls to MainActivity and
 * refuses every geolocation request from pages.
 */
package bo.melgar.cofreprestamos;

import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/** Permiso de cámara del WebView, selector de archivo y geolocalización web denegada. */
public class Chrome extends WebChromeClient {
    private final MainActivity act;
    public Chrome(MainActivity a){ act = a; }
    @Override public void onPermissionRequest(final PermissionRequest r){
        // Moves to the UI thread, where permisoCamaraWeb may open a runtime permission dialog.
        act.runOnUiThread(new Runnable(){ public void run(){ act.permisoCamaraWeb(r); } });
    }
    @Override public boolean onShowFileChooser(WebView w, ValueCallback<Uri[]> cb, FileChooserParams p){
        return act.elegirArchivo(cb, p);
    }
    @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb){
        // Denies the request without retaining the decision, so the prompt may come again.
        cb.invoke(origin, false, false);
    }
}
