/*
 * Helpers that hand the app what the WebView and Android would: a request for a URL, the user's
 * answer to the last permission dialog, and the latest JavaScript the activity evaluated once the
 * main looper has run its queued work.
 */
package bo.melgar.cofreprestamos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/** What Android and the WebView hand the app in the tests. */
class Pruebas {
    /**
     * Every request is a main-frame GET with a gesture and no headers, so only the URL differs
     * between tests.
     */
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

    /** The user's answer to the activity's last permission request, delivered as Android does. */
    static void responder(Activity a, boolean si){
        int code = shadowOf(a).getLastRequestedPermission().requestCode;
        String[] perms = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        // Granting at the application shadow first makes later permission checks agree with the
        // answer; on denial nothing is granted.
        if(si) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        int[] res = new int[perms.length];
        Arrays.fill(res, si ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent d = new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", perms)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", res);
        // The result goes through the activity's own permission result dispatch with the request
        // code just read, so the app sees the code it asked with.
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK, d);
    }

    /** The last event MainActivity.js sent to the page. */
    static String evento(MainActivity a){
        // Idling runs whatever was posted to the main looper, so script queued there has been
        // evaluated before the last one is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a.web).getLastEvaluatedJavascript();
    }
}
