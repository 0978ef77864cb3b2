/*
 * Shares files from the app's cache subfolder compartir through content URIs whose last path
 * segment is the file name. archivo turns a URI into a file in that folder, rejecting names with a
 * slash or "..". openFile opens that file in the requested mode, query reports its display name
 * and size, and getType picks a MIME type from the extension. insert, delete and update change
 * nothing.
 */
package bo.melgar.cofreprestamos;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Comparte archivos de la caché (carpeta "compartir") con otras apps
 *  vía content://bo.melgar.cofreprestamos.archivos/<nombre>. */
public class Proveedor extends ContentProvider {
    public static final String AUTH = "bo.melgar.cofreprestamos.archivos";

    @Override public boolean onCreate(){ return true; }

    File carpeta(){
        // Calling mkdirs on each call ensures the folder exists before a file in it is opened or
        // created.
        File d = new File(getContext().getCacheDir(), "compartir");
        d.mkdirs();
        return d;
    }

    File archivo(Uri uri){
        String n = uri.getLastPathSegment();
        // Only a plain name is accepted; anything else gives null, which openFile turns into
        // FileNotFoundException and query into an empty cursor.
        if(n == null || n.contains("/") || n.contains("..")) return null;
        return new File(carpeta(), n);
    }

    static String tipo(String n){
        n = (n == null) ? "" : n.toLowerCase();
        if(n.endsWith(".pdf")) return "application/pdf";
        if(n.endsWith(".xlsx")) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        if(n.endsWith(".json")) return "application/json";
        if(n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if(n.endsWith(".png")) return "image/png";
        if(n.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }

    /**
     * Uses only the name's extension, so the file need not exist.
     */
    @Override public String getType(Uri uri){ return tipo(uri.getLastPathSegment()); }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException{
        File f = archivo(uri);
        if(f == null) throw new FileNotFoundException("archivo no válido");
        return ParcelFileDescriptor.open(f,
            ParcelFileDescriptor.parseMode(mode == null ? "r" : mode));
    }

    @Override public Cursor query(Uri uri, String[] proj, String s, String[] a, String o){
        File f = archivo(uri);
        // Without a projection, the cursor offers the two OpenableColumns that clients commonly
        // read.
        if(proj == null) proj = new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        MatrixCursor c = new MatrixCursor(proj);
        if(f != null){
            // Builds one row in projection order; other columns stay null, so a projection of
            // _display_name and title gives the name and null.
            Object[] fila = new Object[proj.length];
            for(int i = 0; i < proj.length; i++){
                if(OpenableColumns.DISPLAY_NAME.equals(proj[i])) fila[i] = f.getName();
                else if(OpenableColumns.SIZE.equals(proj[i])) fila[i] = f.length();
                else fila[i] = null;
            }
            c.addRow(fila);
        }
        return c;
    }

    @Override public Uri insert(Uri uri, ContentValues v){ return null; }
    @Override public int delete(Uri uri, String s, String[] a){ return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a){ return 0; }
}
