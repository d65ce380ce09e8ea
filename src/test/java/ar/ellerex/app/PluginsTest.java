/*
 * Drives EllerexAuto and EllerexMusica end to end through Capacitor's real bridge. Each call is
 * posted as the JSON message the web app sends to the androidBridge interface, all loopers are
 * idled, and the reply is read from the last JavaScript the WebView evaluated. EstadoAuto is
 * static, so values written here stay for later tests. Audio focus and media keys are observed
 * through Robolectric's AudioManager shadow.
 */
package ar.ellerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import ar.ellerex.app.auto.EllerexAutoPlugin;
import ar.ellerex.app.auto.EstadoAuto;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Los dos plugins llamados por el puente real, como los llama la app web. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class PluginsTest {

    /** Detrás del control de firma: registra los plugins como MainActivity cuando la copia es oficial. */
    public static class ActividadDePrueba extends BridgeActivity {
        /**
         * Plugins are registered before super.onCreate, where BridgeActivity builds the bridge
         * from the plugins registered so far; registering afterwards would leave them unknown to
         * the web calls.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            registerPlugin(EllerexAutoPlugin.class);
            registerPlugin(EllerexMusicaPlugin.class);
            super.onCreate(savedInstanceState);
        }
    }

    private WebView web;
    private MessageHandler puente;
    private ShadowAudioManager audio;
    /**
     * Source of callback ids; JUnit makes a new instance per test, so ids restart at "1" in every
     * test.
     */
    private int llamadas = 0;

    @Before
    public void arrancar() {
        // Arreglo del host: un WebView con versión que Capacitor acepta.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ActividadDePrueba actividad = Robolectric.buildActivity(ActividadDePrueba.class).setup().get();
        web = actividad.getBridge().getWebView();
        // The handler Capacitor registered as the androidBridge JavaScript interface; postMessage
        // on it is the same entry point the web page uses.
        puente = (MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge");
        audio = shadowOf((AudioManager) actividad.getSystemService(Context.AUDIO_SERVICE));
    }

    /** Manda la llamada como la app web y devuelve lo que el puente le contesta. */
    private String llamar(String plugin, String metodo, String opciones) {
        // Waits for the reply carrying this call's id: the third call in a test posts callbackId
        // "3" and returns the first evaluated script containing "callbackId":"3".
        return respuesta("\"callbackId\":\"" + enviar(plugin, metodo, opciones) + "\"");
    }

    private String enviar(String plugin, String metodo, String opciones) {
        String id = String.valueOf(++llamadas);
        // Options are spliced in verbatim, so callers must pass JSON object text such as "{}",
        // never null.
        puente.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + metodo + "\",\"options\":" + opciones + "}");
        return id;
    }

    private String respuesta(String esperada) {
        // Up to 50 rounds of idling every looper, since the reply may need several rounds of
        // queued work; each round only the latest evaluated script is checked.
        for (int i = 0; i < 50; i++) {
            for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js != null && js.contains(esperada)) return js;
        }
        throw new AssertionError("sin respuesta: " + esperada);
    }

    @Test
    public void actualizarLlegaALaPantallaDelAuto() {
        List<String> avisos = new ArrayList<>();
        // Counts notifications; it is removed right after the call so it does not fire in later
        // tests.
        EstadoAuto.Oyente oyente = () -> avisos.add("cambio");
        EstadoAuto.agregar(oyente);
        String r = llamar("EllerexAuto", "actualizar", "{\"navegando\":true,\"maniobra\":\"der\","
                + "\"distancia\":300,\"texto\":\"Girá a la derecha\",\"restante\":5000,"
                + "\"llegadaMs\":1765900000000,\"velocidad\":42,\"alerta\":\"Pozo adelante\"}");
        EstadoAuto.quitar(oyente);
        assertTrue(r.contains("\"success\":true"));
        assertEquals(1, avisos.size());
        assertTrue(EstadoAuto.navegando);
        assertEquals("der", EstadoAuto.maniobra);
        assertEquals(300, EstadoAuto.distancia);
        assertEquals("Girá a la derecha", EstadoAuto.texto);
        assertEquals(5000, EstadoAuto.restante);
        assertEquals(1765900000000L, EstadoAuto.llegadaMs);
        assertEquals(42, EstadoAuto.velocidad);
        assertEquals("Pozo adelante", EstadoAuto.alerta);
    }

    @Test
    public void actualizarConLlegadaFraccionariaYSinDatos() {
        // A fractional arrival time is accepted and stored as the whole millisecond 1765900000000.
        llamar("EllerexAuto", "actualizar", "{\"navegando\":true,\"llegadaMs\":1765900000000.5}");
        assertEquals(1765900000000L, EstadoAuto.llegadaMs);

        // Empty options reset every field to its default instead of keeping the previous call's
        // values.
        llamar("EllerexAuto", "actualizar", "{}");
        assertEquals(false, EstadoAuto.navegando);
        assertEquals("recto", EstadoAuto.maniobra);
        assertEquals(0, EstadoAuto.distancia);
        assertEquals("", EstadoAuto.texto);
        assertEquals(0, EstadoAuto.restante);
        assertEquals(0, EstadoAuto.llegadaMs);
        assertEquals(0, EstadoAuto.velocidad);
        assertEquals("", EstadoAuto.alerta);
    }

    @Test
    public void reporteDelAutoLlegaALaWeb() {
        // addListener keeps its callback open, so its reply is not awaited; idling the loopers
        // lets the registration land before reportar emits.
        enviar("EllerexAuto", "addListener", "{\"eventName\":\"reporte\"}");
        for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
        EstadoAuto.reportar("pozo");
        // The event reaches the web page as evaluated JavaScript carrying the listener's data,
        // here tipo "pozo".
        assertTrue(respuesta("\"data\":{\"tipo\":\"pozo\"}").contains("\"success\":true"));
    }

    @Test
    public void bajarYRestaurarLaMusica() {
        assertTrue(llamar("EllerexMusica", "bajar", "{}").contains("\"success\":true"));
        // bajar asks for transient focus that lets other audio duck, tagged as navigation
        // guidance.
        AudioFocusRequest foco = audio.getLastAudioFocusRequest().audioFocusRequest;
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, foco.getFocusGain());
        assertEquals(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE, foco.getAudioAttributes().getUsage());
        llamar("EllerexMusica", "bajar", "{}");
        // A second bajar while the first still holds focus leaves the same request as the last one
        // recorded.
        assertSame(foco, audio.getLastAudioFocusRequest().audioFocusRequest);

        assertTrue(llamar("EllerexMusica", "restaurar", "{}").contains("\"success\":true"));
        // restaurar abandons exactly the request bajar made.
        assertSame(foco, audio.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void restaurarSinBajarNoAbandonaNada() {
        assertTrue(llamar("EllerexMusica", "restaurar", "{}").contains("\"success\":true"));
        // With no earlier bajar there is no request to abandon, yet the call still succeeds.
        assertNull(audio.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void controlMandaLaTeclaDeCadaAccion() {
        // Marks music as playing so every reply carries sonando true.
        audio.setIsMusicActive(true);
        // The null entry sends "{}": with no accion the call falls back to the play/pause key.
        String[] acciones = { "\"play\"", "\"pausa\"", "\"siguiente\"", "\"anterior\"", null };
        int[] teclas = { KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT,
                KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE };
        for (int i = 0; i < acciones.length; i++) {
            audio.clearDispatchedMediaKeyEvents();
            String r = llamar("EllerexMusica", "control", acciones[i] == null ? "{}" : "{\"accion\":" + acciones[i] + "}");
            assertTrue(r.contains("\"data\":{\"sonando\":true}"));
            List<KeyEvent> enviadas = audio.getDispatchedMediaKeyEvents();
            // Each action is one press: a down event, then an up event with the same key code.
            assertEquals(2, enviadas.size());
            assertEquals(KeyEvent.ACTION_DOWN, enviadas.get(0).getAction());
            assertEquals(KeyEvent.ACTION_UP, enviadas.get(1).getAction());
            assertEquals(teclas[i], enviadas.get(0).getKeyCode());
            assertEquals(teclas[i], enviadas.get(1).getKeyCode());
        }
    }
}
