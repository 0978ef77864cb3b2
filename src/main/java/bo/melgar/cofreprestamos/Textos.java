/*
 * Picks one of three caller-supplied strings by the language code stored under "lang" in the
 * Avisos.PREFS preferences, which fijar writes. Anything other than "en" or "pt", including a
 * failed read, gives the Spanish text.
 */
package bo.melgar.cofreprestamos;

import android.content.Context;

/** Textos nativos en español, inglés o portugués según el idioma guardado. */
public class Textos {
    static String idioma(Context c){
        try{ return c.getSharedPreferences(Avisos.PREFS, Context.MODE_PRIVATE).getString("lang", "es"); }
        catch(Throwable t){ return "es"; }
    }

    static void fijar(Context c, String l){
        try{ c.getSharedPreferences(Avisos.PREFS, Context.MODE_PRIVATE).edit().putString("lang", l).apply(); }
        catch(Throwable t){}
    }

    static String t(Context c, String es, String en, String pt){
        String l = idioma(c);
        return "en".equals(l) ? en : ("pt".equals(l) ? pt : es);
    }
}
