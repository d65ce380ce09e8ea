package ar.ellerex.app;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import ar.ellerex.app.auto.EllerexAutoPlugin;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The check runs before any plugin is registered or the bridge is built, so an unofficial copy
    // never loads the web app.
    if (!Integridad.firmaValida(this)) {
      // Copia NO oficial (re-firmada por un tercero): NO cargamos la app, solo mostramos un aviso.
      super.onCreate(savedInstanceState);
      TextView aviso = new TextView(this);
      aviso.setText("Esta copia de Ellerex no es oficial.\n\n"
          + "Descargá la app firmada por su autor.\n\n"
          + "© Estudio Ejemplo");
      aviso.setTextColor(Color.parseColor("#F4F4F2"));
      aviso.setBackgroundColor(Color.parseColor("#0F1012"));
      aviso.setGravity(Gravity.CENTER);
      aviso.setPadding(48, 48, 48, 48);
      aviso.setTextSize(18);
      setContentView(aviso);
      return;
    }
    // Puente nativo con Android Auto.
    registerPlugin(EllerexAutoPlugin.class);
    // Control de la música del teléfono.
    registerPlugin(EllerexMusicaPlugin.class);
    // The plugins are registered first because Capacitor builds the bridge in super.onCreate from
    // the plugins registered so far.
    super.onCreate(savedInstanceState);

    // Blindaje: aunque el usuario tenga el "tamaño de fuente" del sistema subido, fijamos el
    // zoom de texto del WebView en 100% para que la app NO se agrande ni rompa la interfaz.
    if (getBridge() != null && getBridge().getWebView() != null) {
      // Skipped when the bridge or WebView is null.
      getBridge().getWebView().getSettings().setTextZoom(100);
    }
  }

  /**
   * BridgeActivity.onCreate builds the bridge here, also on the warning path; an unofficial copy
   * skips it, so it never loads the web app.
   */
  @Override
  protected void load() {
    if (Integridad.firmaValida(this)) super.load();
  }
}
