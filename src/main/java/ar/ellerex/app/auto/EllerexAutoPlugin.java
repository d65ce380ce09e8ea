package ar.ellerex.app.auto;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Puente nativo: la app web (cuando corre en Capacitor) llama estos métodos para mandar
 * el paso de navegación a la pantalla de Android Auto.
 */
@CapacitorPlugin(name = "EllerexAuto")
public class EllerexAutoPlugin extends Plugin {

    /** Actualiza el estado de navegación y avisa a la pantalla del auto. */
    @PluginMethod
    public void actualizar(PluginCall call) {
        EstadoAuto.navegando = call.getBoolean("navegando", false);
        EstadoAuto.maniobra = call.getString("maniobra", "recto");
        EstadoAuto.distancia = call.getInt("distancia", 0);
        EstadoAuto.texto = call.getString("texto", "");
        EstadoAuto.restante = call.getInt("restante", 0);
        // Read with optLong because a JavaScript number arrives as an Integer, a Long or a Double
        // depending on its value; a missing value becomes 0, which the screen treats as now.
        EstadoAuto.llegadaMs = call.getData().optLong("llegadaMs", 0);
        EstadoAuto.velocidad = call.getInt("velocidad", 0);
        EstadoAuto.alerta = call.getString("alerta", "");
        // Listeners are notified only after every field is written.
        EstadoAuto.avisar();
        call.resolve();
    }

    @Override
    public void load() {
        // El usuario tocó un botón de reporte en el auto: avisa a la web.
        EstadoAuto.setOyenteReporte(tipo -> {
            JSObject datos = new JSObject();
            datos.put("tipo", tipo);
            notifyListeners("reporte", datos);
        });
    }
}
