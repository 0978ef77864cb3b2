/*
 * Shows a once-a-day reminder notification built from data in the "avisos" shared preferences.
 * programar cancels any pending alarm and, when "activo" is set, arms a wake-up alarm for the
 * stored hour and minute. The alarm comes back to onReceive, which shows the day's text through
 * mostrar and then arms the next day's alarm. mostrar formats today's date as yyyy-MM-dd and uses
 * it as a key into the JSON object stored under "mapa". It posts a notification only when that
 * entry is non-empty.
 */
package bo.melgar.cofreprestamos;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/** Aviso diario de cobranza sin conexión: muestra la línea del mapa del día. */
public class Avisos extends BroadcastReceiver {
    /**
     * Action tag checked in onReceive; any other broadcast delivered here only reschedules.
     */
    static final String ACCION = "bo.melgar.cofreprestamos.AVISO";
    static final String CANAL = "cobranza";
    static final String PREFS = "avisos";

    @Override public void onReceive(Context c, Intent i){
        try{
            if(i != null && ACCION.equals(i.getAction())) mostrar(c);
        }catch(Throwable ignorar){}
        // Runs after the try even when mostrar throws, so a failed notification never breaks the
        // daily chain.
        programar(c); // reprograma siempre
    }

    static PendingIntent pendiente(Context c){
        Intent it = new Intent(c, Avisos.class).setAction(ACCION);
        // The same request code and action make each call return a matching PendingIntent, so
        // am.cancel in programar removes the alarm set earlier and FLAG_UPDATE_CURRENT replaces it
        // rather than adding another.
        return PendingIntent.getBroadcast(c, 7, it,
            (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M?PendingIntent.FLAG_IMMUTABLE:0)|PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static void programar(Context c){
        try{
            SharedPreferences sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            AlarmManager am = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pi = pendiente(c);
            // Cancels first so that turning the reminder off (activo false) leaves no alarm
            // behind.
            am.cancel(pi);
            if(!sp.getBoolean("activo", false)) return;
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, sp.getInt("hora", 8));
            cal.set(Calendar.MINUTE, sp.getInt("minuto", 0));
            cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0);
            // If today's time has passed or is less than a second away, the alarm moves to
            // tomorrow; with hora 8 and minuto 0 at 09:30, it fires tomorrow at 08:00.
            if(cal.getTimeInMillis() <= System.currentTimeMillis()+1000L) cal.add(Calendar.DAY_OF_YEAR, 1);
            // setAndAllowWhileIdle lets the alarm fire during Doze on API 23+; older versions use
            // plain set.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
            else am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
        }catch(Throwable ignorar){}
    }

    static void mostrar(Context c) throws Exception{
        SharedPreferences sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Locale.US keeps the digits of the key ASCII whatever the device locale, so it matches
        // the keys stored in mapa.
        String hoy = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // A missing map parses as an empty object; malformed JSON throws, and onReceive swallows
        // that.
        JSONObject mapa = new JSONObject(sp.getString("mapa", "{}"));
        String texto = mapa.optString(hoy, "");
        if(texto.length()==0) return;
        NotificationManager nm = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
            nm.createNotificationChannel(new NotificationChannel(CANAL,
                Textos.t(c,"Cobranza del día","Today's collections","Cobrança do dia"), NotificationManager.IMPORTANCE_DEFAULT));
        Intent abrir = new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(c, 8, abrir,
            PendingIntent.FLAG_UPDATE_CURRENT|(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M?PendingIntent.FLAG_IMMUTABLE:0));
        Notification.Builder b = (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O ?
            new Notification.Builder(c, CANAL) : new Notification.Builder(c));
        // Looks the drawable up by name at run time and falls back to a system icon when it is not
        // packaged.
        int ico = c.getResources().getIdentifier("ic_aviso","drawable",c.getPackageName());
        b.setSmallIcon(ico!=0?ico:android.R.drawable.ic_dialog_info)
         .setContentTitle(Textos.t(c,"Cobranza de hoy","Collections due today","Cobranças de hoje"))
         .setContentText(texto)
         .setStyle(new Notification.BigTextStyle().bigText(texto))
         .setContentIntent(pi).setAutoCancel(true).setColor(0xFF0B4F43);
        // Fixed id 1 makes each day's notification replace the previous one.
        nm.notify(1, b.build());
    }
}
