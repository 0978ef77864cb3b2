package bo.melgar.cofreprestamos;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/** Puente que la web usa para pedir cosas al programa. */
public class Puente {
    /**
     * Activity that owns the WebView; every callback, intent, preference and system service goes
     * through it.
     */
    private final MainActivity act;
    public Puente(MainActivity a){ act=a; }

    // Ejecuta en el hilo de la interfaz con runOnUiThread.
    void enUi(Runnable r){ act.runOnUiThread(r); }

    /**
     * Fixed string the page can read synchronously.
     */
    @JavascriptInterface
    public String version(){ return "2.6"; }

    // Identificador del equipo que da Android, con prefijo "android:".
    // Si no se puede obtener se entrega una cadena vacía.
    @JavascriptInterface
    public String idEquipo() {
        // Any failure falls through to the empty string, so the page should test for "" rather
        // than null.
        try {
            String id = Settings.Secure.getString(
                act.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A null or empty ANDROID_ID also gives ""; an id "abc123" becomes "android:abc123".
            if (id != null && id.length() > 0) return "android:" + id;
        } catch (Throwable t) {}
        return "";
    }

    // Marca y modelo del equipo en un solo texto.
    @JavascriptInterface
    public String modelo() {
        // Both build fields are null-guarded and trimmed before they are compared.
        String marca  = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String nombre = Build.MODEL        == null ? "" : Build.MODEL.trim();
        // Si el nombre ya empieza con la marca no se repite.
        if (marca.length() > 0 && !nombre.toLowerCase().startsWith(marca.toLowerCase())) {
            // Only the brand's first letter is capitalised: brand "acme" with model "X1" gives
            // "Acme X1", while model "ACME X1" is kept as is because the check ignores case.
            nombre = Character.toUpperCase(marca.charAt(0)) + marca.substring(1) + " " + nombre;
        }
        // The final trim drops the trailing space left when the model is empty, so brand "acme"
        // alone gives "Acme".
        return nombre.trim();
    }

    // Sólo direcciones de red local: privadas, loopback o link-local.
    static boolean esLocal(String host){
        try{
            // getByName parses literal IPs directly and resolves host names through DNS, so a name
            // that resolves to a private address also passes; an unresolvable host returns false.
            java.net.InetAddress ia = java.net.InetAddress.getByName(host);
            // Site-local covers 10/8, 172.16/12 and 192.168/16, loopback covers 127/8 and ::1, and
            // link-local covers 169.254/16 and fe80::/10.
            return ia.isSiteLocalAddress() || ia.isLoopbackAddress() || ia.isLinkLocalAddress();
        }catch(Throwable t){ return false; }
    }

    static String leer(java.io.InputStream in) throws Exception {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[65536]; int n;
        while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
        in.close();
        return b.toString("UTF-8");
    }

    // GET/POST crudo. Devuelve {status, cuerpo}; status 0 = no llegó.
    // Se conecta sin el proxy del sistema.
    static Object[] pedir(String metodo, String url, String cuerpo, int tmo) {
        // st stays 0 and txt stays empty unless a response is actually read.
        HttpURLConnection con = null; String txt = ""; int st = 0;
        try {
            URL u = new URL(url);
            // Sólo http hacia direcciones locales.
            if (!"http".equals(u.getProtocol()) || !esLocal(u.getHost())) {
                // A refused URL returns the same {0, ""} as a failed connection, so the page
                // cannot tell the two apart.
                return new Object[]{0, ""};
            }
            // NO_PROXY keeps a configured system proxy from receiving requests meant for the local
            // network.
            con = (HttpURLConnection) u.openConnection(Proxy.NO_PROXY);
            // The connect timeout is capped at 3.5 s. With tmo 20000 the connect timeout is 3500
            // and the read timeout 20000; with tmo 1200 both are 1200.
            con.setConnectTimeout(Math.min(tmo, 3500));
            con.setReadTimeout(tmo);
            con.setUseCaches(false);
            // Any method other than exactly "POST" is sent as GET, and its body is not sent.
            con.setRequestMethod("POST".equals(metodo) ? "POST" : "GET");
            if ("POST".equals(metodo)) {
                byte[] pay = (cuerpo == null ? "" : cuerpo).getBytes("UTF-8");
                con.setDoOutput(true);
                // Content-Length comes from the UTF-8 byte count, not the character count; a null
                // body posts zero bytes.
                con.setFixedLengthStreamingMode(pay.length);
                con.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                java.io.OutputStream os = con.getOutputStream();
                os.write(pay); os.close();
            }
            st = con.getResponseCode();
            // For codes 400 and above the error stream is read, so the page still gets the
            // server's body; if that stream is null, txt stays empty.
            java.io.InputStream is = st >= 400 ? con.getErrorStream() : con.getInputStream();
            if (is != null) txt = leer(is);
        } catch (Throwable t) { /* cualquier fallo = no hay conexión */ st = 0; txt = ""; }
        finally { if (con != null) try { con.disconnect(); } catch (Throwable ig) {} }
        // Element 0 is an Integer and element 1 a String; callers cast them directly.
        return new Object[]{st, txt};
    }

    /* Pedido HTTP a una IP local, sin proxy, en otro hilo. La respuesta vuelve
       a la web por act.js("red_<id>", json) con status y cuerpo. */
    @JavascriptInterface
    public void red(final String id, final String metodo, final String direccion,
                    final String cuerpo, final int ms) {
        new Thread(new Runnable() { public void run() {
            // pedir runs off the bridge thread. The timeout defaults to 20000 ms when ms is 0 or
            // negative.
            Object[] r = pedir(metodo, direccion, cuerpo, ms > 0 ? ms : 20000);
            try {
                JSONObject o = new JSONObject();
                o.put("status", r[0]); o.put("cuerpo", r[1]);
                // The id in the callback name lets the page tell several concurrent requests
                // apart.
                act.js("red_" + id, o.toString());
            } catch (Throwable t) {
                // If building the JSON fails, the page still gets a callback shaped like a failed
                // connection.
                act.js("red_" + id, "{\"status\":0,\"cuerpo\":\"\"}");
            }
        }}).start();
    }

    // Busca PCs con Cofre en la red local: barre los /24 de este equipo
    // y los que lleguen en bases; devuelve las IP que respondieron.
    @JavascriptInterface
    public void buscarPc(final String id, final int puerto, final String bases) {
        new Thread(new Runnable() { public void run() {
            // The ordered set puts interface networks before prefixes from bases and drops
            // duplicates. This matters because only the first four are scanned.
            java.util.LinkedHashSet<String> redes = new java.util.LinkedHashSet<String>();
            try {
                java.util.Enumeration<java.net.NetworkInterface> ifs =
                    java.net.NetworkInterface.getNetworkInterfaces();
                while (ifs != null && ifs.hasMoreElements()) {
                    java.net.NetworkInterface ni = ifs.nextElement();
                    // Down and loopback interfaces are skipped; only IPv4 site-local addresses
                    // give a prefix.
                    if (!ni.isUp() || ni.isLoopback()) continue;
                    java.util.Enumeration<java.net.InetAddress> a = ni.getInetAddresses();
                    while (a.hasMoreElements()) {
                        java.net.InetAddress ad = a.nextElement();
                        if (ad instanceof java.net.Inet4Address && ad.isSiteLocalAddress()) {
                            String ip = ad.getHostAddress();
                            redes.add(ip.substring(0, ip.lastIndexOf('.')));
                        }
                    }
                }
            } catch (Throwable t) {}
            if (bases != null) {
                for (String b : bases.split(",")) {
                    b = b.trim();
                    // Extra prefixes must be three dotted numbers such as 10.0.5; anything else,
                    // including a full four-part address, is ignored.
                    if (b.matches("\\d+\\.\\d+\\.\\d+")) redes.add(b);
                }
            }
            final java.util.List<String> halladas =
                java.util.Collections.synchronizedList(new java.util.ArrayList<String>());
            java.util.concurrent.ExecutorService pool =
                java.util.concurrent.Executors.newFixedThreadPool(48);
            int nr = 0;
            for (final String red : redes) {
                // The counter is incremented before the check, so prefixes one to four are scanned
                // and the fifth breaks out.
                if (++nr > 4) break; // como máximo cuatro redes
                // Hosts .1 to .254 are probed; .0 and .255 are skipped.
                for (int h = 1; h < 255; h++) {
                    final String ip = red + "." + h;
                    pool.execute(new Runnable() { public void run() {
                        // pedir's local-address check still applies, and the 1200 ms timeout
                        // covers both connect and read.
                        Object[] r = pedir("GET", "http://" + ip + ":" + puerto + "/cofre/hola", "", 1200);
                        // A host counts only if it answers 200 and its body contains the quoted
                        // marker, so other servers on the same port are excluded.
                        if ((Integer) r[0] == 200 && ((String) r[1]).contains("\"Cofre\""))
                            halladas.add(ip);
                    }});
                }
            }
            // shutdown accepts no new tasks but lets queued probes run. The wait is capped at 25
            // s, then shutdownNow interrupts what is left, so the reply always comes, possibly
            // without late hosts.
            pool.shutdown();
            try { pool.awaitTermination(25, java.util.concurrent.TimeUnit.SECONDS); } catch (Throwable e) {}
            pool.shutdownNow();
            try {
                JSONObject o = new JSONObject(); JSONArray arr = new JSONArray();
                // Iterating a synchronized list needs its lock, since a probe may still be adding
                // after shutdownNow.
                synchronized (halladas) { for (String ip : halladas) arr.put(ip); }
                o.put("ips", arr);
                // The page gets {"ips":[...]} under buscar_<id>, in the order hosts answered.
                act.js("buscar_" + id, o.toString());
            } catch (Throwable t) { act.js("buscar_" + id, "{\"ips\":[]}"); }
        }}).start();
    }

    // ---- Idioma ----
    // Guarda el idioma elegido; "es" si no llega ninguno.
    @JavascriptInterface
    public void idioma(String l) { Textos.fijar(act, l == null ? "es" : l); }

    // ---- Seguridad (huella) ----
    @JavascriptInterface
    public String huellaDisponible(){ return Huella.disponible(act) ? "si" : "no"; }

    /**
     * Nothing is returned here; the prompt is started on the main thread and any outcome is left
     * to Huella.autenticar.
     */
    @JavascriptInterface
    public void autenticar(final String titulo, final String sub){
        enUi(new Runnable(){ public void run(){ Huella.autenticar(act, titulo, sub); }});
    }

    // ---- Ubicación ----
    @JavascriptInterface
    public void ubicar(){ enUi(new Runnable(){ public void run(){ act.pedirUbicacion(); }}); }

    @JavascriptInterface
    public void ajustesUbicacion(){
        enUi(new Runnable(){ public void run(){
            // If no settings activity handles the intent, the exception is swallowed and nothing
            // opens.
            try{ act.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)); }catch(Throwable t){}
        }});
    }

    @JavascriptInterface
    public void pedirNotificaciones(){ enUi(new Runnable(){ public void run(){ act.pedirNotificaciones(); }}); }

    @JavascriptInterface
    public void copiar(final String texto){
        enUi(new Runnable(){ public void run(){
            try{
                ClipboardManager cm=(ClipboardManager)act.getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip label is fixed; any clipboard error is ignored.
                cm.setPrimaryClip(ClipData.newPlainText("Cofre", texto));
            }catch(Throwable t){}
        }});
    }

    @JavascriptInterface
    public void abrir(final String url){
        enUi(new Runnable(){ public void run(){
            // Any URI string is handed to ACTION_VIEW; if no app matches, the exception is
            // swallowed and nothing happens.
            try{ act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }catch(Throwable t){}
        }});
    }

    // ---- Correo: Gmail si está, si no el que elija ----
    @JavascriptInterface
    public void correo(final String para, final String asunto, final String cuerpo){
        enUi(new Runnable(){ public void run(){
            // SENDTO with a bare mailto: limits handlers to mail apps; the recipient, subject and
            // body travel as extras.
            Intent i=new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            // The recipient is added only when non-empty, while subject and body are put even when
            // null.
            if(para!=null && para.length()>0) i.putExtra(Intent.EXTRA_EMAIL, new String[]{para});
            i.putExtra(Intent.EXTRA_SUBJECT, asunto);
            i.putExtra(Intent.EXTRA_TEXT, cuerpo);
            try{
                // The pinned package is tried first; if it is not installed, startActivity throws
                // ActivityNotFoundException.
                i.setPackage("com.google.android.gm");   // Gmail primero, si está instalado
                act.startActivity(i);
            }catch(android.content.ActivityNotFoundException e){
                // Clearing the package opens the intent to any mail app, shown through a chooser
                // titled in the saved language.
                i.setPackage(null);
                try{ act.startActivity(Intent.createChooser(i, Textos.t(act,"Enviar correo","Send email","Enviar e-mail"))); }
                catch(Throwable t){}
            }catch(Throwable t){ i.setPackage(null); try{ act.startActivity(Intent.createChooser(i, Textos.t(act,"Enviar correo","Send email","Enviar e-mail"))); }catch(Throwable t2){} }
        }});
    }

    // ---- Avisos ----
    @JavascriptInterface
    public void avisos(String mapaJson, int hora, int minuto, boolean activo, String leyenda){ avisos(mapaJson, hora, minuto, activo); }
    /**
     * The five-argument overload delegates here and drops its last argument.
     */
    @JavascriptInterface
    public void avisos(String mapaJson, int hora, int minuto, boolean activo){
        // Values go to the shared Avisos.PREFS file before programar runs; apply updates the
        // in-memory preferences at once, so the scheduler reads the new values.
        act.getSharedPreferences(Avisos.PREFS, Context.MODE_PRIVATE).edit()
            .putString("mapa", mapaJson).putInt("hora", hora)
            .putInt("minuto", minuto).putBoolean("activo", activo).apply();
        Avisos.programar(act);
    }

    // ---- Compartir / guardar archivos ----
    static String limpio(String n) {
        // A null name becomes "archivo".
        if (n == null) n = "archivo";
        // Every character outside letters, digits, dot, underscore and hyphen becomes "_", so "mi
        // recibo/1.pdf" becomes "mi_recibo_1.pdf" and no path separator remains.
        n = n.replaceAll("[^A-Za-z0-9._-]", "_");
        // A leading dot gets a "_" prefix, so ".." becomes "_.." and ".pdf" becomes "_.pdf".
        if (n.startsWith(".")) n = "_" + n;
        // The last 120 characters are kept, so the extension survives truncation.
        if (n.length() > 120) n = n.substring(n.length()-120);
        return n;
    }

    // Android 10+: guarda en Download/Cofre por MediaStore. Antes: en la carpeta
    // de descargas propia de la app. Devuelve la ruta o "" si falla.
    String guardarDescargas(String nombre, String mime, byte[] by) {
        try {
            // From API 29, MediaStore with RELATIVE_PATH writes into the public Downloads folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                android.content.ContentValues cv = new android.content.ContentValues();
                cv.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, nombre);
                cv.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, mime);
                cv.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH,
                       Environment.DIRECTORY_DOWNLOADS + "/Cofre");
                android.content.ContentResolver cr = act.getContentResolver();
                Uri u = cr.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                // insert returns null when the provider does not create the entry.
                if (u == null) return "";
                java.io.OutputStream os = cr.openOutputStream(u);
                if (os == null) return "";
                // A failed write closes the stream and removes the empty entry.
                try { try { os.write(by); } finally { os.close(); } }
                catch (Throwable t) { cr.delete(u, null, null); return ""; }
                // This branch returns a relative label for display; the older branch returns an
                // absolute path.
                return "Download/Cofre/" + nombre;
            } else {
                // Older versions write under the app's own external files directory, in a Cofre
                // subfolder.
                File dir = new File(act.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Cofre");
                dir.mkdirs();
                File o = new File(dir, nombre);
                // A file with the same name is overwritten.
                FileOutputStream os = new FileOutputStream(o);
                try { os.write(by); } finally { os.close(); }
                return o.getAbsolutePath();
            }
        } catch (Throwable t) { return ""; }
    }

    @JavascriptInterface
    public String archivo(final String accion, final String nombre, final String mime,
                          String dataB64, final String texto, final String telefono,
                          final String correo, final String asunto){
        byte[] by;
        // Undecodable base64 returns "" before anything is written.
        try { by = android.util.Base64.decode(dataB64, android.util.Base64.DEFAULT); }
        catch (Throwable t) { return ""; }
        // Both branches use the sanitised name, for the stored file and for the URI path.
        final String nombreSeguro = limpio(nombre);

        // For "guardar" the result is the saved path or ""; every other action returns "" on
        // failure or "ok".
        if ("guardar".equals(accion)) {
            return guardarDescargas(nombreSeguro, mime, by);
        }

        // compartir / whatsapp / gmail -> hoja del sistema con un content:// temporal
        final Uri uri;
        try {
            // Files to share go in a cache subfolder; the URI below uses Proveedor.AUTH as its
            // authority.
            File dir = new File(act.getCacheDir(), "compartir");
            dir.mkdirs();
            File[] viejos = dir.listFiles();
            if (viejos != null) for (File f : viejos)
                if (System.currentTimeMillis() - f.lastModified() > 86400000L) f.delete();
            File o = new File(dir, nombreSeguro);
            FileOutputStream os = new FileOutputStream(o);
            try { os.write(by); } finally { os.close(); }
            // The URI is built as a string, with the sanitised name as its path.
            uri = Uri.parse("content://" + Proveedor.AUTH + "/" + nombreSeguro);
        } catch (Throwable t) { return ""; }

        // The launch is queued on the main thread after "ok" has already been returned, so a
        // launch failure is not reported to the page.
        enUi(new Runnable(){ public void run(){
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType(mime);
            i.putExtra(Intent.EXTRA_STREAM, uri);
            if (texto != null && texto.length()>0)   i.putExtra(Intent.EXTRA_TEXT, texto);
            if (asunto != null && asunto.length()>0) i.putExtra(Intent.EXTRA_SUBJECT, asunto);
            if (correo != null && correo.length()>0) i.putExtra(Intent.EXTRA_EMAIL, new String[]{correo});
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.setClipData(ClipData.newRawUri(nombreSeguro, uri));
            if ("whatsapp".equals(accion)) {
                if (telefono != null && telefono.length()>0)
                    i.putExtra("jid", telefono + "@s.whatsapp.net");
                // The two packages are tried in order, and the first that starts ends the loop.
                String[] apps = {"com.whatsapp", "com.whatsapp.w4b"};
                boolean ok = false;
                for (String pkg : apps) {
                    try { i.setPackage(pkg); act.startActivity(i); ok = true; break; }
                    catch (Throwable t) { /* sigue probando */ }
                }
                if (ok) return;
                // If neither starts, the package and jid are cleared before the chooser fallback.
                i.setPackage(null); i.removeExtra("jid");
            } else if ("gmail".equals(accion)) {
                // This returns on success; otherwise the package is cleared and the flow falls
                // through to the chooser.
                try { i.setPackage("com.google.android.gm"); act.startActivity(i); return; }
                catch (Throwable t) { i.setPackage(null); }
            }
            try {
                // "compartir" and unknown actions come straight here; the chooser title follows
                // the saved language.
                Intent ch = Intent.createChooser(i, Textos.t(act,"Enviar con","Send with","Enviar com"));
                // The grant is repeated on the chooser intent, which wraps the original.
                ch.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                act.startActivity(ch);
            } catch (Throwable t2) {}
        }});
        return "ok";
    }
}
