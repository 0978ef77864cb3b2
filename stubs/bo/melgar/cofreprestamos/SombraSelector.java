package bo.melgar.cofreprestamos;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the WebView engine's part of the file chooser: Robolectric's WebView has no engine,
 *  so FileChooserParams.parseResult reads the picker's result Intent here, as the engine does. */
@Implements(WebChromeClient.FileChooserParams.class)
public class SombraSelector {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data){
        if(resultCode != Activity.RESULT_OK || data == null) return null;
        if(data.getData() != null) return new Uri[]{ data.getData() };
        ClipData clip = data.getClipData();
        if(clip == null) return null;
        Uri[] r = new Uri[clip.getItemCount()];
        for(int i = 0; i < r.length; i++) r[i] = clip.getItemAt(i).getUri();
        return r;
    }
}
