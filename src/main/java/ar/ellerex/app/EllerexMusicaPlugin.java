/*
 * Lets the web app duck other audio while voice guidance plays, restore it afterwards, and send
 * media keys to whichever player is active. bajar and restaurar must be called in pairs, and both
 * use the shared focus request and listener so that Android matches the request being released.
 */
package ar.ellerex.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Puente nativo para la música en segundo plano. Pide foco de audio (para que la música del celular
 * baje cuando hay voz y vuelva cuando no) y manda botones play/pausa a quien esté sonando
 * (Spotify, YouTube Music, etc.).
 */
@CapacitorPlugin(name = "EllerexMusica")
public class EllerexMusicaPlugin extends Plugin {
    /**
     * Built on the first bajar on API 26+ and reused afterwards, so restaurar abandons the same
     * request object that was granted.
     */
    private AudioFocusRequest foco;

    /**
     * The same listener instance is passed to both the request and the abandon call before API 26,
     * because Android uses it to identify the focus holder.
     */
    private final AudioManager.OnAudioFocusChangeListener oyente = EllerexMusicaPlugin::handleFocusChanged;
    private static void handleFocusChanged(int nuevo) {
        // Los cambios de foco no requieren ninguna acción.
    }

    private AudioManager audio() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @PluginMethod
    public void bajar(PluginCall call) {
        AudioManager am = audio();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (foco == null) {
                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();
                // Transient focus that allows ducking: other players may lower their volume
                // instead of pausing, and get focus back when it is abandoned.
                foco = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                        .setAudioAttributes(attrs)
                        .setOnAudioFocusChangeListener(oyente)
                        .build();
            }
            am.requestAudioFocus(foco);
        } else {
            am.requestAudioFocus(oyente, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }
        call.resolve();
    }

    @PluginMethod
    public void restaurar(PluginCall call) {
        AudioManager am = audio();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // If bajar never ran on this device, foco is still null and there is nothing to
            // release.
            if (foco != null) am.abandonAudioFocusRequest(foco);
        } else {
            am.abandonAudioFocus(oyente);
        }
        call.resolve();
    }

    @PluginMethod
    public void control(PluginCall call) {
        // A missing accion defaults to play/pause, and so does any unrecognised string, through
        // the default branch.
        String accion = call.getString("accion", "playpause");
        int codigo;
        switch (accion) {
            case "play": codigo = KeyEvent.KEYCODE_MEDIA_PLAY; break;
            case "pausa": codigo = KeyEvent.KEYCODE_MEDIA_PAUSE; break;
            case "siguiente": codigo = KeyEvent.KEYCODE_MEDIA_NEXT; break;
            case "anterior": codigo = KeyEvent.KEYCODE_MEDIA_PREVIOUS; break;
            default: codigo = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE; break;
        }
        AudioManager am = audio();
        long t = SystemClock.uptimeMillis();
        // A DOWN and UP pair with the same timestamp forms a single button press. Sending only
        // DOWN could leave players waiting for the release.
        am.dispatchMediaKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, codigo, 0));
        am.dispatchMediaKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, codigo, 0));
        JSObject r = new JSObject();
        // Read right after the key is dispatched, so it reports the playback state at that moment.
        r.put("sonando", am.isMusicActive());
        call.resolve(r);
    }
}
