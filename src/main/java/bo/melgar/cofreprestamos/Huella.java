/*
 * Checks for and runs biometric authentication, reporting the outcome to the page as a huella
 * event through MainActivity.js. disponible picks its check by API level: weak biometrics through
 * BiometricManager on 30+, the parameterless canAuthenticate on 29, FingerprintManager on 28, and
 * false below that. autenticar shows a BiometricPrompt on the main executor. It sends ok true on
 * success, and ok false with a message on an error, on the negative button, or below API 28.
 */
package bo.melgar.cofreprestamos;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.json.JSONObject;

/** Autenticación biométrica (BiometricPrompt, API 28+).
 *  El resultado vuelve a la página como __nativo("huella", {ok, msg}). */
public class Huella {
    /** true si el equipo tiene un biométrico disponible y registrado. */
    static boolean disponible(Context c){
        try{
            // BiometricPrompt needs API 28, so older devices report nothing available.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                BiometricManager m = c.getSystemService(BiometricManager.class);
                return m != null && m.canAuthenticate(
                    BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS;
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                BiometricManager m = c.getSystemService(BiometricManager.class);
                return m != null && m.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
            }
            // API 28 (Android 9): se comprueba la huella con FingerprintManager
            FingerprintManager fm = (FingerprintManager)c.getSystemService(Context.FINGERPRINT_SERVICE);
            // Needs both a detected sensor and at least one enrolled fingerprint.
            return fm != null && fm.isHardwareDetected() && fm.hasEnrolledFingerprints();
        }catch(Throwable t){ return false; }
    }

    static void autenticar(final MainActivity a, String titulo, String subtitulo){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P){
            a.js("huella","{\"ok\":false,\"msg\":\"no disponible\"}"); return;
        }
        try{
            // Callbacks run on the main thread, and js then posts them to the WebView.
            Executor ex = a.getMainExecutor();
            BiometricPrompt.Builder bb = new BiometricPrompt.Builder(a).setTitle(titulo);
            if(subtitulo != null && subtitulo.length() > 0) bb.setSubtitle(subtitulo);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                // Allows weak biometrics on API 30+, the same level disponible checks.
                bb.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK);
            }
            // The builder requires a negative button here; pressing it reports cancelado so the
            // page can fall back to its password.
            bb.setNegativeButton(Textos.t(a,"Usar contraseña","Use password","Usar senha"),
                ex, new DialogInterface.OnClickListener(){ public void onClick(DialogInterface d, int w){
                    a.js("huella","{\"ok\":false,\"msg\":\"cancelado\"}"); }});
            // The signal is not kept, and a rejected fingerprint sends no event; the prompt stays
            // open until success, an error or the negative button.
            bb.build().authenticate(new CancellationSignal(), ex,
                new BiometricPrompt.AuthenticationCallback(){
                    @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r){
                        a.js("huella","{\"ok\":true}");
                    }
                    @Override public void onAuthenticationError(int code, CharSequence msg){
                        // JSONObject.quote escapes the system message so it is a valid JavaScript
                        // string.
                        a.js("huella","{\"ok\":false,\"msg\":"+JSONObject.quote(String.valueOf(msg))+"}");
                    }
                });
        }catch(Throwable t){
            // Any failure while building or showing the prompt is reported as unavailable.
            a.js("huella","{\"ok\":false,\"msg\":\"no disponible\"}");
        }
    }
}
