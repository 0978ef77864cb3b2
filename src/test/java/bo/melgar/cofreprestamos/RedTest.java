package bo.melgar.cofreprestamos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 12 and 13: local HTTP and the PC scan, against a server of the test's own on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RedTest {
    MainActivity a;
    Puente p;
    HttpServer servidor;
    String base;

    /** A server that answers /cofre/hola with the given body, echoes /eco and has no /falta. */
    void servir(final String hola) throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            String cuerpo = path.equals("/cofre/hola") ? hola
                : path.equals("/eco") ? x.getRequestMethod() + " " + new String(x.getRequestBody().readAllBytes(), "UTF-8") : "no hay";
            byte[] b = cuerpo.getBytes("UTF-8");
            x.sendResponseHeaders(path.equals("/falta") ? 404 : 200, b.length);
            OutputStream os = x.getResponseBody(); os.write(b); os.close();
        });
        servidor.start();
        base = "http://127.0.0.1:" + servidor.getAddress().getPort();
    }

    @Before public void arrancar() throws Exception {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        p = (Puente) shadowOf(a.web).getJavascriptInterface("CofreAndroid");
        servir("{\"app\":\"Cofre\"}");
    }

    @After public void parar(){ servidor.stop(0); }

    /** Waits for the answer that another thread sends to the page through runOnUiThread. */
    String esperar(String ev) throws Exception {
        // Up to 600 polls 50 ms apart, about 30 s; returns the text after the event name and its
        // quote and comma, such as {"status":200,...}) for red_1.
        for(int i = 0; i < 600; i++){
            String js = Pruebas.evento(a);
            if(js != null && js.contains("('" + ev + "',")) return js.substring(js.indexOf(ev) + ev.length() + 2);
            Thread.sleep(50);
        }
        throw new AssertionError("sin " + ev);
    }

    @Test public void pedidoLocal() throws Exception {
        p.red("1", "GET", base + "/eco", "", 5000);
        // Each id gets its own event red_<id>; a zero timeout works too, and the body travels and
        // is echoed as UTF-8.
        assertEquals("{\"status\":200,\"cuerpo\":\"GET \"})", esperar("red_1"));
        p.red("2", "POST", base + "/eco", "cuota ñ", 0);
        assertEquals("{\"status\":200,\"cuerpo\":\"POST cuota ñ\"})", esperar("red_2"));
        p.red("3", "GET", base + "/falta", "", 5000);
        assertEquals("{\"status\":404,\"cuerpo\":\"no hay\"})", esperar("red_3"));
        // TLS to a plain HTTP port and a host under .invalid both come back as status 0 with an
        // empty body.
        p.red("4", "GET", base.replace("http:", "https:") + "/eco", "", 5000);
        assertEquals("{\"status\":0,\"cuerpo\":\"\"})", esperar("red_4"));
        p.red("5", "GET", "http://cofre.invalid/eco", "", 5000);
        assertEquals("{\"status\":0,\"cuerpo\":\"\"})", esperar("red_5"));
    }

    @Test public void buscarPc() throws Exception {
        int puerto = servidor.getAddress().getPort();
        p.buscarPc("1", puerto, "127.0.0");
        assertEquals("{\"ips\":[\"127.0.0.1\"]})", esperar("buscar_1"));
        servidor.stop(0);
        servir("{\"app\":\"Otro\"}");
        p.buscarPc("2", servidor.getAddress().getPort(), "127.0.0");
        assertEquals("{\"ips\":[]})", esperar("buscar_2"));
    }
}
