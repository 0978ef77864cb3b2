/*
 * Answers WebView requests for the app's synthetic https host from the APK assets and sends other
 * URLs outside the app. shouldInterceptRequest maps the request path to an asset file and picks
 * its type with mime, returning 404 when the asset cannot be opened. Both shouldOverrideUrlLoading
 * variants go through abrir. abrir builds an intent according to the scheme, starts it, and
 * reports failures to the page through MainActivity.js.
 */
package bo.melgar.cofreprestamos;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/** Sirve assets/ desde un origen https sintético y abre los enlaces externos
 *  (http, tel:, etc.) fuera de la app. */
public class Cliente extends WebViewClient {
    private final MainActivity act;

    public Cliente(MainActivity a){ act = a; }

    /**
     * Picks the Content-Type from the lowercased extension; an unknown extension gets
     * application/octet-stream.
     */
    static String mime(String n){
        n = n.toLowerCase();
        if(n.endsWith(".html")) return "text/html";
        if(n.endsWith(".js")) return "application/javascript";
        if(n.endsWith(".css")) return "text/css";
        if(n.endsWith(".json")) return "application/json";
        if(n.endsWith(".png")) return "image/png";
        if(n.endsWith(".jpg")||n.endsWith(".jpeg")) return "image/jpeg";
        if(n.endsWith(".svg")) return "image/svg+xml";
        if(n.endsWith(".woff2")) return "font/woff2";
        return "application/octet-stream";
    }

    @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r){
        Uri u = r.getUrl();
        // Returning null lets the WebView load any other host over the network itself.
        if(u==null || !MainActivity.HOST.equals(u.getHost())) return null; // externo: lo navega el webview
        String path = u.getPath();
        if(path==null) path = "/";
        while(path.startsWith("/")) path = path.substring(1);
        // A directory path gets index.html, so www/ maps to www/index.html and the bare host maps
        // to index.html.
        if(path.isEmpty() || path.endsWith("/")) path = path + "index.html";
        Map<String,String> h = new HashMap<String,String>();
        h.put("Cache-Control", "no-cache");
        try{
            // A path containing .. is rejected and answered with 404 by the catch.
            if(path.contains("..")) throw new Exception("ruta");
            InputStream in = act.getAssets().open(path);
            String mime = mime(path);
            // Only text-like types get a UTF-8 charset; images and fonts go out as raw bytes.
            boolean texto = mime.startsWith("text/") || mime.endsWith("javascript") || mime.endsWith("json");
            return new WebResourceResponse(mime, texto?"UTF-8":null, 200, "OK", h, in);
        }catch(Throwable t){
            // Any failure, including a missing asset, yields an empty 404 body.
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", h,
                new ByteArrayInputStream(new byte[0]));
        }
    }

    /** Abre una URI externa (intent:, tel:, mailto:, http:...). true si se manejó. */
    boolean abrir(Uri u){
        if(u == null) return false;
        if(MainActivity.HOST.equals(u.getHost())) return false; // lo navega el webview
        String sch = u.getScheme()==null ? "" : u.getScheme();
        try{
            Intent it;
            if("intent".equals(sch)){
                // intent: URIs are parsed, BROWSABLE is added, and the explicit component and
                // selector are cleared, so the system resolves the intent only to activities that
                // accept browsable intents.
                it = Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME);
                it.addCategory(Intent.CATEGORY_BROWSABLE);
                it.setComponent(null);
                it.setSelector(null);
            }
            else if("tel".equals(sch)) it = new Intent(Intent.ACTION_DIAL, u);
            else if("mailto".equals(sch)) it = new Intent(Intent.ACTION_SENDTO, u);
            else it = new Intent(Intent.ACTION_VIEW, u);
            act.startActivity(it);
        }catch(Throwable t){ act.js("externo","{\"error\":true}"); }
        // Returns true even after a failure, so an external link never navigates the WebView
        // itself.
        return true; // no navegar el webview
    }

    @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r){
        return abrir(r.getUrl());
    }
    @SuppressWarnings("deprecation")
    @Override public boolean shouldOverrideUrlLoading(WebView v, String url){
        return abrir(Uri.parse(url));
    }
}
