/*
 * Draws the Android Auto navigation screen from the static fields in EstadoAuto. The constructor
 * registers a host navigation callback, a surface callback and a lifecycle observer that
 * subscribes to EstadoAuto only while the screen is started. Each avisar from the web bridge
 * reaches alCambiar, which switches to the main thread. There it keeps the host's
 * navigationStarted/navigationEnded calls in step with the navegando flag, repaints the surface
 * and rebuilds the template. Report buttons in the template go back to the web through
 * EstadoAuto.reportar.
 */
package ar.ellerex.app.auto;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.car.app.AppManager;
import androidx.car.app.CarContext;
import androidx.car.app.CarToast;
import androidx.car.app.Screen;
import androidx.car.app.SurfaceCallback;
import androidx.car.app.SurfaceContainer;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.DateTimeWithZone;
import androidx.car.app.model.Distance;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.NavigationManager;
import androidx.car.app.navigation.NavigationManagerCallback;
import androidx.car.app.navigation.model.Maneuver;
import androidx.car.app.navigation.model.MessageInfo;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.navigation.model.RoutingInfo;
import androidx.car.app.navigation.model.Step;
import androidx.car.app.navigation.model.TravelEstimate;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import ar.ellerex.app.R;

import java.util.TimeZone;

public class PantallaNavegacion extends Screen implements EstadoAuto.Oyente, SurfaceCallback {

    private final NavigationManager navegacion;
    /**
     * Records whether navigationStarted has been sent to the host, so that start and end calls
     * stay paired.
     */
    private boolean navegacionIniciada = false;

    /**
     * Null until onSurfaceAvailable and again after onSurfaceDestroyed. Both ancho/alto and
     * areaVisible describe this surface.
     */
    private Surface superficie;
    private int ancho, alto;
    private Rect areaVisible = new Rect();

    public PantallaNavegacion(@NonNull CarContext carContext) {
        super(carContext);
        navegacion = carContext.getCarService(NavigationManager.class);
        // When the host stops navigation, clearing the flag lets a later update with navegando
        // true call navigationStarted again.
        navegacion.setNavigationManagerCallback(new NavigationManagerCallback() {
            @Override public void onStopNavigation() {
                navegacionIniciada = false;
                invalidate();
            }
        });

        carContext.getCarService(AppManager.class).setSurfaceCallback(this);

        // Subscribing only between onStart and onStop means updates made while the screen is
        // stopped trigger no repaint. addIfAbsent keeps repeated starts from registering the
        // screen twice.
        getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override public void onStart(@NonNull LifecycleOwner o) {
                EstadoAuto.agregar(PantallaNavegacion.this);
            }
            @Override public void onStop(@NonNull LifecycleOwner o) {
                EstadoAuto.quitar(PantallaNavegacion.this);
            }
            @Override public void onDestroy(@NonNull LifecycleOwner o) {
                // Closes host navigation on destroy only if it was started, avoiding an unmatched
                // navigationEnded.
                if (navegacionIniciada) navegacion.navigationEnded();
            }
        });
    }

    @Override
    public void alCambiar() {
        // avisar runs on the caller's thread, so this work is posted to the main executor. The
        // flag changes, the host calls and the drawing therefore happen on a single thread.
        ContextCompat.getMainExecutor(getCarContext()).execute(() -> {
            // Both checks act only on a change of state, so repeated updates with the same
            // navegando value send nothing to the host.
            if (EstadoAuto.navegando && !navegacionIniciada) {
                navegacion.navigationStarted();
                navegacionIniciada = true;
            }
            if (!EstadoAuto.navegando && navegacionIniciada) {
                navegacion.navigationEnded();
                navegacionIniciada = false;
            }
            dibujar();
            invalidate();
        });
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        // Barra superior con botones de un toque para reportar lo que se ve en la calle.
        ActionStrip reportes = new ActionStrip.Builder()
                .addAction(accionReporte("Policía", "policia"))
                .addAction(accionReporte("Pozo", "pozo"))
                .addAction(accionReporte("Accidente", "accidente"))
                .addAction(accionReporte("Animal", "animal"))
                .build();

        NavigationTemplate.Builder builder = new NavigationTemplate.Builder().setActionStrip(reportes);

        // A turn-by-turn step needs navigation on, non-empty text and restante above 0. For
        // example, navegando true with restante 0 falls through to the free-ride message.
        if (EstadoAuto.navegando && EstadoAuto.texto != null && !EstadoAuto.texto.isEmpty() && EstadoAuto.restante > 0) {
            Step step = new Step.Builder(EstadoAuto.texto)
                    .setManeuver(maniobra(EstadoAuto.maniobra))
                    .build();
            builder.setNavigationInfo(new RoutingInfo.Builder()
                    .setCurrentStep(step, distancia(EstadoAuto.distancia))
                    .build());

            // A missing arrival (0) is treated as now. For example, llegadaMs 90,000 ms ahead
            // gives 90 seconds remaining, and a time already past is clamped to 0.
            long llegada = EstadoAuto.llegadaMs > 0 ? EstadoAuto.llegadaMs : System.currentTimeMillis();
            builder.setDestinationTravelEstimate(new TravelEstimate.Builder(
                    distancia(EstadoAuto.restante),
                    DateTimeWithZone.create(llegada, TimeZone.getDefault()))
                    .setRemainingTimeSeconds(Math.max(0, (llegada - System.currentTimeMillis()) / 1000))
                    .build());
        } else {
            // For example, velocidad 57 produces the title "Rodada libre · 57 km/h".
            String titulo = EstadoAuto.navegando ? "Rodada libre · " + EstadoAuto.velocidad + " km/h" : "Ellerex";
            String sub;
            // A non-empty alert replaces the other subtitles, whether or not navigation is on.
            if (EstadoAuto.alerta != null && !EstadoAuto.alerta.isEmpty()) {
                sub = "⚠ " + EstadoAuto.alerta;
            } else if (EstadoAuto.navegando) {
                sub = "Avisos por voz activados";
            } else {
                sub = "Elegí el destino o tocá Rodar en el celular";
            }
            builder.setNavigationInfo(new MessageInfo.Builder(titulo).setText(sub).build());
        }
        return builder.build();
    }

    // Colores del panel dibujado en la superficie del auto.
    private static final int    COLOR_FONDO     = Color.parseColor("#0F1012");
    private static final int    COLOR_TEXTO_APAGADO = Color.parseColor("#A6ABB3");
    private static final int    COLOR_ALERTA    = Color.parseColor("#FF5A4E");

    /**
     * Dibuja la velocidad (y la alerta, si hay) directamente sobre la superficie del auto.
     */
    private void dibujar() {
        // Read once into a local, so the null check, the lock and the unlock all use the same
        // Surface even if the field is reassigned.
        Surface s = superficie;
        if (s == null || !s.isValid()) return;

        Canvas c;
        try {
            c = s.lockCanvas(null);
        } catch (Exception e) {
            return; // superficie ocupada aún; la próxima actualización repinta
        }
        try {
            c.drawColor(COLOR_FONDO);

            // Área útil del panel; si todavía no se conoce, toda la superficie.
            Rect p = areaVisible.isEmpty() ? new Rect(0, 0, ancho, alto) : areaVisible;
            float cx = p.exactCenterX();
            // Sizes scale from one third of the shorter side. On 800×480, radio is 160 and margen
            // is 32. The number is 176 px, drawn 32 below the centre, and "km/h" is 40 px, drawn
            // 88 below it.
            float radio = Math.min(p.height(), p.width()) / 3f;
            float margen = radio * 0.2f;

            // --- Velocidad (centro, grande) ---
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            paint.setTextSize(radio * 1.1f);
            String numero = String.valueOf(EstadoAuto.velocidad);
            c.drawText(numero, cx, p.exactCenterY() + margen, paint);

            Paint unidad = new Paint(Paint.ANTI_ALIAS_FLAG);
            unidad.setColor(COLOR_TEXTO_APAGADO);
            unidad.setTextAlign(Paint.Align.CENTER);
            unidad.setTextSize(radio * 0.25f);
            c.drawText("km/h", cx, p.exactCenterY() + radio * 0.55f, unidad);

            // --- Alerta (banda redondeada abajo) ---
            String alertaTxt = EstadoAuto.alerta;
            if (alertaTxt != null && !alertaTxt.isEmpty()) {
                Paint banda = new Paint(Paint.ANTI_ALIAS_FLAG);
                banda.setColor(COLOR_ALERTA);
                float altoBanda = radio * 0.42f;
                // The band sits 0.15·radio above the bottom edge. With radio 160, it is 67.2 px
                // tall, starts 91.2 px above p.bottom and is inset by margen on each side.
                float top = p.bottom - altoBanda - radio * 0.15f;
                c.drawRoundRect(p.left + margen, top, p.right - margen, top + altoBanda,
                        altoBanda / 3f, altoBanda / 3f, banda);

                Paint textoAlerta = new Paint(Paint.ANTI_ALIAS_FLAG);
                textoAlerta.setColor(COLOR_FONDO);
                textoAlerta.setTextAlign(Paint.Align.CENTER);
                textoAlerta.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                textoAlerta.setTextSize(altoBanda * 0.55f);
                // The baseline at 68% of the band height, with text at 55% of that height, roughly
                // centres the bold text vertically in the band.
                c.drawText(alertaTxt, cx, top + altoBanda * 0.68f, textoAlerta);
            }
        } finally {
            // In finally, so the canvas is posted and unlocked even if drawing throws. Otherwise
            // the surface would stay locked and later lockCanvas calls would fail.
            s.unlockCanvasAndPost(c);
        }
    }

    @NonNull
    private Maneuver maniobra(String t) {
        int tipo;
        int drawable;
        // null maps to "" and, like any unknown string, ends up as straight. Slight and sharp
        // turns reuse the normal turn icons, and "u" is always a left U-turn.
        switch (t != null ? t : "") {
            case "der":         tipo = Maneuver.TYPE_TURN_NORMAL_RIGHT;  drawable = R.drawable.ic_man_der; break;
            case "izq":         tipo = Maneuver.TYPE_TURN_NORMAL_LEFT;   drawable = R.drawable.ic_man_izq; break;
            case "der-leve":    tipo = Maneuver.TYPE_TURN_SLIGHT_RIGHT;  drawable = R.drawable.ic_man_der; break;
            case "izq-leve":    tipo = Maneuver.TYPE_TURN_SLIGHT_LEFT;   drawable = R.drawable.ic_man_izq; break;
            case "der-cerrado": tipo = Maneuver.TYPE_TURN_SHARP_RIGHT;   drawable = R.drawable.ic_man_der; break;
            case "izq-cerrado": tipo = Maneuver.TYPE_TURN_SHARP_LEFT;    drawable = R.drawable.ic_man_izq; break;
            case "u":           tipo = Maneuver.TYPE_U_TURN_LEFT;        drawable = R.drawable.ic_man_u; break;
            case "rotonda":     tipo = Maneuver.TYPE_ROUNDABOUT_ENTER_CCW; drawable = R.drawable.ic_man_rotonda; break;
            case "llegada":     tipo = Maneuver.TYPE_DESTINATION;        drawable = R.drawable.ic_man_llegada; break;
            case "recto":
            default:            tipo = Maneuver.TYPE_STRAIGHT;           drawable = R.drawable.ic_man_recto; break;
        }
        CarIcon icono = new CarIcon.Builder(
                IconCompat.createWithResource(getCarContext().getResources(),
                        getCarContext().getPackageName(), drawable)).build();
        return new Maneuver.Builder(tipo).setIcon(icono).build();
    }

    @NonNull
    private static Distance distancia(int metros) {
        // From 1000 m up, the distance is shown in kilometres with decimals: 1500 becomes 1.5 km.
        // Below that, it is rounded to the nearest 10 m with a floor of 10: 44→40, 45→50, 3→10,
        // 0→10. 995 rounds to 1000 but is still shown in metres.
        if (metros >= 1000) {
            return Distance.create(metros / 1000.0, Distance.UNIT_KILOMETERS);
        }
        long m = Math.max(10, Math.round(metros / 10.0) * 10);
        return Distance.create(m, Distance.UNIT_METERS);
    }

    /**
     * Botón de la barra superior: al tocarlo, manda el reporte a la app del celular y confirma
     * con un toast.
     */
    @NonNull
    private Action accionReporte(String titulo, String tipo) {
        return new Action.Builder()
                .setTitle(titulo)
                .setOnClickListener(() -> {
                    // If no report listener has been set, the report is dropped, but the toast is
                    // still shown.
                    EstadoAuto.reportar(tipo);
                    CarToast.makeText(getCarContext(), titulo + ": reportado", CarToast.LENGTH_SHORT).show();
                })
                .build();
    }

    // --- SurfaceCallback (la pantalla de Android Auto en sí) ---

    @Override
    public void onSurfaceAvailable(@NonNull SurfaceContainer container) {
        // Until the host reports a visible area, the whole surface counts as visible.
        superficie = container.getSurface();
        ancho = container.getWidth();
        alto = container.getHeight();
        areaVisible = new Rect(0, 0, ancho, alto);
        dibujar();
    }

    @Override
    public void onVisibleAreaChanged(@NonNull Rect visibleArea) {
        // Repaints straight away so the panel follows the new usable area without waiting for a
        // state update.
        areaVisible = visibleArea;
        dibujar();
    }

    @Override
    public void onStableAreaChanged(@NonNull Rect stableArea) {
        // Ignorado
    }

    /**
     * Clearing the field turns later dibujar calls into no-ops until a new surface arrives.
     */
    @Override
    public void onSurfaceDestroyed(@NonNull SurfaceContainer container) {
        // Ya no dibujamos en esta superficie.
        superficie = null;
    }
}
