package bo.melgar.cofreprestamos;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Collections;
import java.util.Map;

/** What the WebView hands its client for an address. */
class Pruebas {
    static WebResourceRequest pedido(final String url){
        return new WebResourceRequest(){
            public Uri getUrl(){ return Uri.parse(url); }
            public boolean isForMainFrame(){ return true; }
            public boolean isRedirect(){ return false; }
            public boolean hasGesture(){ return true; }
            public String getMethod(){ return "GET"; }
            public Map<String,String> getRequestHeaders(){ return Collections.emptyMap(); }
        };
    }
}
