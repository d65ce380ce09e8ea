package ar.ellerex.app.auto;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Estado compartido entre MainActivity (que recibe los datos de la app web por el puente)
 * y la pantalla de Android Auto (que los dibuja). Android Auto corre en el mismo proceso
 * que la app, así que alcanza con campos estáticos + un listener simple.
 */
public final class EstadoAuto {

    // --- Datos que llegan desde la app web (rodada) ---
    public static volatile boolean navegando = false;
    public static volatile String maniobra = "recto";   // recto, der, izq, der-leve, izq-leve, der-cerrado, izq-cerrado, u, rotonda, llegada
    public static volatile int distancia = 0;           // metros al próximo giro
    public static volatile String texto = "";           // "Girá a la derecha por Av. San Martín"
    public static volatile int restante = 0;            // metros restantes al destino
    public static volatile long llegadaMs = 0;          // epoch ms de llegada al destino
    public static volatile int velocidad = 0;           // km/h para la rodada libre
    public static volatile String alerta = "";           // "Policía adelante" (vacío si no hay)

    private EstadoAuto() {}

    /** Avisa a la pantalla de Android Auto que el estado cambió. */
    public interface Oyente { void alCambiar(); }

    /**
     * Copy-on-write, so avisar can iterate while a screen adds or removes itself without
     * ConcurrentModificationException.
     */
    private static final CopyOnWriteArrayList<Oyente> oyentes = new CopyOnWriteArrayList<>();

    /**
     * Recibe los reportes (policía, pozo, etc.) tocados en la pantalla del auto: el puente usa
     * esto para mandar el evento a la web.
     */
    public interface OyenteReporte { void alReportar(String tipo); }

    /**
     * A single slot: each setOyenteReporte call replaces the previous listener.
     */
    private static volatile OyenteReporte oyenteReporte = null;

    public static void setOyenteReporte(OyenteReporte o) { oyenteReporte = o; }

    public static void reportar(String tipo) {
        // Read once into a local so a concurrent change between the null check and the call cannot
        // make it null.
        OyenteReporte o = oyenteReporte;
        if (o != null) o.alReportar(tipo);
    }

    /**
     * addIfAbsent keeps a screen from being notified twice when onStart runs again.
     */
    public static void agregar(Oyente o) { oyentes.addIfAbsent(o); }
    public static void quitar(Oyente o) { oyentes.remove(o); }

    public static void avisar() {
        // Listeners run on the caller's thread; any thread switch is up to each listener.
        for (Oyente o : oyentes) o.alCambiar();
    }
}
