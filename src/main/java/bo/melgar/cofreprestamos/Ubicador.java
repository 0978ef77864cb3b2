/*
 * Collects fixes from the GPS and network providers on the main looper and sends one result to the
 * page through act.js("ubicacion", ...). iniciar seeds a recent cached fix, registers listeners
 * and arms a 20 s timer. onLocationChanged keeps the most accurate fix and finishes early at 20 m
 * or better. terminar runs once per session, guarded by activo, and sends coordinates or an error.
 */
package bo.melgar.cofreprestamos;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/** Ubicador: pide la ubicación por GPS y red y entrega la más precisa
    que llegue antes del límite de tiempo. */
public class Ubicador implements LocationListener {
    private final Handler h=new Handler(Looper.getMainLooper());
    private final MainActivity act;

    public Ubicador(MainActivity a){ act=a; }

    /**
     * mejor is the best fix of the current session, and activo blocks late callbacks and a second
     * report.
     */
    private LocationManager lm; private Location mejor; private boolean activo;
    private final Runnable limite=new Runnable(){ public void run(){ terminar(); }};

    void iniciar(){
        try{
            lm=(LocationManager)act.getSystemService(Context.LOCATION_SERVICE);
            boolean gps=lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean red=lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if(!gps && !red){ act.js("ubicacion", "{\"error\":\"desactivado\"}"); return; }
            // Cancels an earlier session's timer and listeners before the same object is reused.
            detener(); activo=true; mejor=null;
            // el último conocido sirve si tiene menos de 30 segundos
            try{
                // The cached fix comes from GPS when it is enabled, otherwise from network; a fix
                // older than 30000 ms is ignored.
                String prov = gps?LocationManager.GPS_PROVIDER:LocationManager.NETWORK_PROVIDER;
                Location ult=lm.getLastKnownLocation(prov);
                if(ult!=null && System.currentTimeMillis()-ult.getTime()<30000L) mejor=ult;
            }catch(Throwable t){}
            int vivos=0;
            if(gps) try{ lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper()); vivos++; }catch(Throwable t){}
            if(red) try{ lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this, Looper.getMainLooper()); vivos++; }catch(Throwable t){}
            // With no listener registered but a fresh cached fix, the timer still runs and
            // terminar reports that fix after 20 s.
            if(vivos==0 && mejor==null){ activo=false; act.js("ubicacion", "{\"error\":\"permiso\"}"); return; }
            h.postDelayed(limite, 20000);   // límite de 20 segundos
        }catch(SecurityException e){ activo=false; act.js("ubicacion", "{\"error\":\"permiso\"}"); }
          catch(Throwable t){ activo=false; act.js("ubicacion", "{\"error\":\"fallo\"}"); }
    }

    /**
     * Can be called repeatedly; it removes the pending timer and any listener registration.
     */
    void detener(){ h.removeCallbacks(limite); try{ if(lm!=null) lm.removeUpdates(this); }catch(Throwable t){} }

    void terminar(){
        // Clearing activo first makes a second call, from the timer or from a late fix, do
        // nothing.
        if(!activo) return; activo=false; detener();
        // acc is 0 when the fix has no accuracy.
        if(mejor!=null) act.js("ubicacion", "{\"lat\":"+mejor.getLatitude()+",\"lng\":"+mejor.getLongitude()+",\"acc\":"+(mejor.hasAccuracy()?mejor.getAccuracy():0)+"}");
        else act.js("ubicacion", "{\"error\":\"tiempo\"}");
    }

    @Override public void onLocationChanged(Location l){
        if(!activo || l==null) return;
        // A new fix replaces the best one only if it has accuracy and the best lacks it or is
        // worse: with the best at 35 m, a 12 m fix replaces it, and a fix without accuracy never
        // replaces one that has it.
        if(mejor==null || (l.hasAccuracy() && (!mejor.hasAccuracy() || l.getAccuracy()<mejor.getAccuracy()))) mejor=l;
        // This is checked on every update, so a cached fix already at 20 m or better ends the
        // session at the first callback.
        if(mejor.hasAccuracy() && mejor.getAccuracy()<=20) terminar();   // precisión suficiente
    }
    @Override public void onStatusChanged(String p, int s, Bundle e){}
    @Override public void onProviderEnabled(String p){}
    @Override public void onProviderDisabled(String p){}
}
