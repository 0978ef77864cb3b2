/*
 * Calls the bridge that MainActivity registers under CofreAndroid the way the page would, and
 * checks the outcome through Robolectric shadows: requested permissions, simulated location fixes,
 * biometric prompts, scheduled alarms and posted notices, MediaStore rows, started intents, the
 * clipboard and build values. Each test gets a fresh activity and fresh shadows from arrancar, and
 * answers the bridge sends back to the page are read as the last evaluated script through
 * Pruebas.evento.
 */
package bo.melgar.cofreprestamos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.biometrics.BiometricManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.Base64;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLocationManager;

/** Jobs 7 to 11, 14 and 15: the page's calls of the Puente that MainActivity hands its WebView. */
@RunWith(RobolectricTestRunner.class)
public class PuenteTest {
    MainActivity a;
    Puente p;
    ShadowLocationManager lm;
    ShadowAlarmManager am;

    @Before public void arrancar(){
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bridge is taken from the WebView's registered interfaces, so the tests call the same
        // instance the page would.
        p = (Puente) shadowOf(a.web).getJavascriptInterface("CofreAndroid");
        lm = shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE));
        am = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Feeds one fix with the given provider and accuracy in metres, stamped now; its coordinates
     * are the ones the ubicacion events below expect.
     */
    void fijo(String proveedor, float precision){
        Location l = new Location(proveedor);
        l.setLatitude(-17.78); l.setLongitude(-63.18); l.setAccuracy(precision);
        l.setTime(System.currentTimeMillis());
        lm.simulateLocation(l);
    }

    void permisoDeUbicacion(){
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test public void ubicacionPedidaYPrecisa(){
        p.ubicar();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        Pruebas.responder(a, true);
        fijo(LocationManager.GPS_PROVIDER, 8);
        // An 8 m fix is reported without the clock moving, as a JSON object of latitude, longitude
        // and accuracy.
        assertTrue(Pruebas.evento(a).contains("'ubicacion',{\"lat\":-17.78,\"lng\":-63.18,\"acc\":8.0}"));
    }

    @Test public void ubicacionAlLimite(){
        permisoDeUbicacion();
        p.ubicar();
        // With permission held but no fix, letting 20 s pass ends the request with a tiempo error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(Pruebas.evento(a).contains("'ubicacion',{\"error\":\"tiempo\"}"));
        p.ubicar();
        // Fixes at 60 m and 35 m are not sent at once, as the last event is still the earlier
        // timeout; once 20 s pass, the 35 m fix is sent instead of an error.
        fijo(LocationManager.NETWORK_PROVIDER, 60);
        fijo(LocationManager.GPS_PROVIDER, 35);
        assertTrue(Pruebas.evento(a).contains("tiempo"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(Pruebas.evento(a).contains("'ubicacion',{\"lat\":-17.78,\"lng\":-63.18,\"acc\":35.0}"));
    }

    @Test public void ubicacionSinPermisoOApagada(){
        p.ubicar();
        // A denied answer gives a permiso error; the next call, with permission held but both
        // providers off, gives desactivado without any wait.
        Pruebas.responder(a, false);
        assertTrue(Pruebas.evento(a).contains("'ubicacion',{\"error\":\"permiso\"}"));
        permisoDeUbicacion();
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        p.ubicar();
        assertTrue(Pruebas.evento(a).contains("'ubicacion',{\"error\":\"desactivado\"}"));
        p.ajustesUbicacion();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // The WebView's own geolocation prompt must be answered with neither allow nor remember;
        // the one-slot array lets the lambda hand its result out.
        final Boolean[] web = new Boolean[1];
        shadowOf(a.web).getWebChromeClient().onGeolocationPermissionsShowPrompt(MainActivity.INICIO,
            (origin, permitir, recordar) -> web[0] = permitir || recordar);
        assertEquals(Boolean.FALSE, web[0]);
    }

    @Test public void huella(){
        // Availability is returned as the strings no and si; a successful prompt reaches the page
        // as ok true, an error as ok false with the prompt's message.
        ShadowBiometricManager bm = Shadow.extract(a.getSystemService(BiometricManager.class));
        bm.setCanAuthenticate(false);
        assertEquals("no", p.huellaDisponible());
        bm.setCanAuthenticate(true);
        assertEquals("si", p.huellaDisponible());
        p.autenticar("Cofre", "Confirme");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(Pruebas.evento(a).contains("'huella',{\"ok\":true}"));
        p.autenticar("Cofre", "");
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Demasiados intentos");
        assertTrue(Pruebas.evento(a).contains("'huella',{\"ok\":false,\"msg\":\"Demasiados intentos\"}"));
    }

    /**
     * Today as yyyy-MM-dd in the default time zone, the key format of the notices map.
     */
    static String hoy(){ return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()); }

    /** Sets the notice at now plus the given minutes and returns when the alarm is due. */
    long programar(int minutos, String mapa, boolean activo){
        // Hour and minute are read after adding the offset; the expected trigger drops seconds and
        // milliseconds, and a negative offset is already past today, so it moves to tomorrow, e.g.
        // at 10:00 with minutos -5 the alarm is expected at 09:55 the next day.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutos);
        p.avisos(mapa, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), activo, "Cuotas");
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        if(minutos < 0) c.add(Calendar.DAY_OF_YEAR, 1);
        return c.getTimeInMillis();
    }

    /** Fires the pending alarm and returns the notice it shows, or null. */
    Notification disparar(){
        // Fires the next alarm without moving the clock, then idles so the work it triggers runs
        // and any notice gets posted.
        am.fireAlarm(am.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        StatusBarNotification[] n = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE))
            .getActiveNotifications();
        return n.length == 0 ? null : n[0].getNotification();
    }

    static String titulo(Notification n){ return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString(); }

    @Test public void avisoDiario(){
        // Only a map entry keyed by today becomes the notice text when the alarm fires.
        String mapa = "{\"" + hoy() + "\":\"3 cuotas por cobrar\"}";
        long cuando = programar(5, mapa, true);
        assertEquals(mapa, a.getSharedPreferences("avisos", Context.MODE_PRIVATE).getString("mapa", null));
        assertEquals(cuando, am.peekNextScheduledAlarm().triggerAtTime);
        Notification n = disparar();
        assertEquals("3 cuotas por cobrar", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Cobranza de hoy", titulo(n));
        // One alarm is still scheduled after the notice is shown.
        assertEquals(1, am.getScheduledAlarms().size());
    }

    @Test public void avisoManianaApagadoYTrasReinicio(){
        // The map has no entry for today, so firing posts nothing, yet one alarm stays scheduled.
        assertEquals(programar(-5, "{\"2000-01-01\":\"viejo\"}", true), am.peekNextScheduledAlarm().triggerAtTime);
        assertNull(disparar());
        assertEquals(1, am.getScheduledAlarms().size());
        // Taking the alarm off the shadow empties the schedule, and the boot broadcast alone must
        // put one back; switching notices off afterwards leaves none.
        am.getNextScheduledAlarm();   // the alarm gone, as after a restart
        a.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, am.getScheduledAlarms().size());
        programar(5, "{}", false);
        assertTrue(am.getScheduledAlarms().isEmpty());
        p.pedirNotificaciones();
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS),
            Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
    }

    @Test public void idioma(){
        String mapa = "{\"" + hoy() + "\":\"1 promesa\"}";
        // The language set by idioma decides the title at each firing: English and Portuguese have
        // their own, and an unknown code falls back to the Spanish title.
        p.idioma("en");
        programar(5, mapa, true);
        assertEquals("Collections due today", titulo(disparar()));
        p.idioma("pt");
        assertEquals("Cobranças de hoje", titulo(disparar()));
        p.idioma("xx");
        assertEquals("Cobranza de hoy", titulo(disparar()));
    }

    /**
     * archivo takes file content as Base64 of these default-charset bytes.
     */
    static String b64(String s){ return Base64.encodeToString(s.getBytes(), Base64.DEFAULT); }

    @Test public void guardarEnDescargas() throws Exception {
        // Saving returns the path under shared storage, and the MediaStore row found by display
        // name must sit in Download/Cofre; a trailing slash is stripped since RELATIVE_PATH may
        // end with one.
        assertEquals("Download/Cofre/recibo.txt", p.archivo("guardar", "recibo.txt", "text/plain",
            b64("cuota 1"), "", "", "", ""));
        Cursor c = a.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH},
            MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{"recibo.txt"}, null);
        assertTrue(c.moveToFirst());
        assertEquals("Download/Cofre", c.getString(1).replaceAll("/$", ""));
        Uri u = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getString(0));
        c.close();
        assertEquals("cuota 1", Puente.leer(a.getContentResolver().openInputStream(u)));
    }

    @Test public void compartir() throws Exception {
        // Sharing returns ok and starts a chooser that grants read access; the slash in the name
        // becomes an underscore in the served file's URI.
        assertEquals("ok", p.archivo("compartir", "mayo/recibo.txt", "text/plain", b64("cuota 2"), "Recibo", "", "", ""));
        Intent ch = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, ch.getAction());
        assertTrue((ch.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Intent envio = ch.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri u = envio.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://" + Proveedor.AUTH + "/mayo_recibo.txt", u.toString());
        assertEquals("cuota 2", Puente.leer(a.getContentResolver().openInputStream(u)));

        // A name starting with a dot gets a leading underscore, and this target goes to a fixed
        // app package with the number turned into a jid extra.
        p.archivo("whatsapp", ".recibo.txt", "text/plain", b64("cuota 3"), "", "59170000000", "", "");
        Intent w = shadowOf(a).getNextStartedActivity();
        assertEquals("com.whatsapp", w.getPackage());
        assertEquals("59170000000@s.whatsapp.net", w.getStringExtra("jid"));
        assertEquals("_.recibo.txt", ((Uri) w.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        // Content that is not valid Base64 makes archivo return an empty string.
        assertEquals("", p.archivo("compartir", "x.txt", "text/plain", "Q", "", "", "", ""));
    }

    @Test public void equipo(){
        // idEquipo stays empty while no ANDROID_ID is set and gets the android: prefix once one
        // is.
        assertEquals("2.6", p.version());
        assertEquals("", p.idEquipo());
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "9f3a");
        assertEquals("android:9f3a", p.idEquipo());
        // modelo capitalises the maker and puts it before the model, but leaves the model alone
        // when it already starts with the maker's name in any case.
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-A515F");
        assertEquals("Samsung SM-A515F", p.modelo());
        ShadowBuild.setManufacturer("Xiaomi");
        ShadowBuild.setModel("xiaomi Redmi Note 8");
        assertEquals("xiaomi Redmi Note 8", p.modelo());
    }

    @Test public void portapapelesEnlacesYCorreo(){
        p.copiar("Cuota 3: Bs 150");
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Cuota 3: Bs 150", cm.getPrimaryClip().getItemAt(0).getText().toString());
        // Links open through ACTION_VIEW with the URL as data; mail goes to a fixed app package
        // with a bare mailto: URI and the address in EXTRA_EMAIL.
        p.abrir("https://example.com/pago");
        Intent v = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, v.getAction());
        assertEquals("https://example.com/pago", v.getDataString());
        p.correo("cobranza@example.com", "Recibo", "Cuota pagada");
        Intent m = shadowOf(a).getNextStartedActivity();
        assertEquals("com.google.android.gm", m.getPackage());
        assertEquals("mailto:", m.getDataString());
        assertEquals("cobranza@example.com", m.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
