/*
 * Runs the car side the way the Android Auto host would. ServicioAuto's session is resumed and its
 * top screen is taken from the test screen manager. Each check writes the static EstadoAuto
 * fields, notifies listeners and reads the next NavigationTemplate the screen returns. The tests
 * cover routing steps, distances and estimates, messages shown without a route, start and end
 * notices to the navigation manager, the report action, and pixels drawn on a surface the host
 * hands over.
 */
package ar.ellerex.app.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import androidx.car.app.OnDoneCallback;
import androidx.car.app.SurfaceContainer;
import androidx.car.app.model.Action;
import androidx.car.app.model.Distance;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.MessageInfo;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.navigation.model.RoutingInfo;
import androidx.car.app.navigation.model.Step;
import androidx.car.app.navigation.model.Maneuver;
import androidx.car.app.navigation.model.TravelEstimate;
import androidx.car.app.serialization.Bundleable;
import androidx.car.app.testing.ScreenController;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestAppManager;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.car.app.testing.navigation.TestNavigationManager;
import androidx.lifecycle.Lifecycle;
import androidx.test.core.app.ApplicationProvider;

import ar.ellerex.app.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class PantallaNavegacionTest {

    private TestCarContext auto;
    private SessionController sesion;
    private ScreenController pantalla;

    /** Arranca el lado del auto como el anfitrión: servicio, sesión y pantalla de arriba. */
    @Before
    public void arrancar() {
        // EstadoAuto is static and shared with other test classes, so every field is reset to its
        // default before each test.
        EstadoAuto.navegando = false;
        EstadoAuto.maniobra = "recto";
        EstadoAuto.distancia = 0;
        EstadoAuto.texto = "";
        EstadoAuto.restante = 0;
        EstadoAuto.llegadaMs = 0;
        EstadoAuto.velocidad = 0;
        EstadoAuto.alerta = "";
        auto = TestCarContext.createCarContext(ApplicationProvider.getApplicationContext());
        // The session comes from the real service and is resumed, which leaves its first screen on
        // top of the test screen manager.
        sesion = new SessionController(Robolectric.setupService(ServicioAuto.class).onCreateSession(),
                auto, new Intent()).moveToState(Lifecycle.State.RESUMED);
        pantalla = new ScreenController(auto.getCarService(TestScreenManager.class).getTop())
                .moveToState(Lifecycle.State.RESUMED);
    }

    @After
    public void cerrar() {
        // The screen is destroyed before its session, the reverse of the setup order.
        pantalla.moveToState(Lifecycle.State.DESTROYED);
        sesion.moveToState(Lifecycle.State.DESTROYED);
    }

    /** Avisa como el puente del teléfono y devuelve el template que pide el anfitrión. */
    private NavigationTemplate actualizar() {
        // Notifies EstadoAuto's listeners as the phone bridge would, then runs whatever that
        // queued on the main looper before forcing the screen to build a new template.
        EstadoAuto.avisar();
        shadowOf(Looper.getMainLooper()).idle();
        pantalla.getScreen().invalidate();
        List<Template> templates = pantalla.getTemplatesReturned();
        // Only the newest template matters; earlier ones remain in the controller's list.
        return (NavigationTemplate) templates.get(templates.size() - 1);
    }

    private TestNavigationManager navegacion() {
        return auto.getCarService(TestNavigationManager.class);
    }

    @Test
    public void pasoDeNavegacionLlegaAlAuto() {
        // Arrival is ten minutes ahead; the remaining time only has to exceed 590 s because a
        // little wall time passes before the estimate is built.
        long llegada = System.currentTimeMillis() + 600_000;
        EstadoAuto.navegando = true;
        EstadoAuto.maniobra = "der";
        EstadoAuto.distancia = 300;
        EstadoAuto.texto = "Girá a la derecha por Av. San Martín";
        EstadoAuto.restante = 5000;
        EstadoAuto.llegadaMs = llegada;
        NavigationTemplate t = actualizar();

        RoutingInfo ruta = (RoutingInfo) t.getNavigationInfo();
        Step paso = ruta.getCurrentStep();
        assertEquals("Girá a la derecha por Av. San Martín", paso.getCue().toString());
        Maneuver maniobra = paso.getManeuver();
        assertEquals(Maneuver.TYPE_TURN_NORMAL_RIGHT, maniobra.getType());
        assertEquals(R.drawable.ic_man_der, maniobra.getIcon().getIcon().getResId());
        // 300 m stays in meters, while the 5000 m remaining is shown as 5.0 km.
        assertEquals(Distance.create(300, Distance.UNIT_METERS), ruta.getCurrentDistance());
        TravelEstimate estimado = t.getDestinationTravelEstimate();
        assertEquals(Distance.create(5.0, Distance.UNIT_KILOMETERS), estimado.getRemainingDistance());
        assertEquals(llegada, estimado.getArrivalTimeAtDestination().getTimeSinceEpochMillis());
        assertTrue(estimado.getRemainingTimeSeconds() > 590);
        // Starting a route tells the host's navigation manager exactly once.
        assertEquals(1, navegacion().getNavigationStartedCount());
    }

    @Test
    public void reglasDeDistancia() {
        EstadoAuto.navegando = true;
        EstadoAuto.texto = "Seguí derecho";
        EstadoAuto.restante = 2000;
        // Redondea a 10 m y sigue en metros aunque llegue a 1000.
        EstadoAuto.distancia = 995;
        assertEquals(Distance.create(1000, Distance.UNIT_METERS),
                ((RoutingInfo) actualizar().getNavigationInfo()).getCurrentDistance());
    }

    @Test
    public void mensajesSinRuta() {
        // With every field at its default, the screen shows the app name and a prompt instead of
        // routing info.
        MessageInfo m = (MessageInfo) actualizar().getNavigationInfo();
        assertEquals("Ellerex", m.getTitle().toString());
        assertEquals("Elegí el destino o tocá Rodar en el celular", m.getText().toString());

        EstadoAuto.navegando = true;
        EstadoAuto.velocidad = 60;
        // With navegando set and the step fields still at their defaults, the screen still shows a
        // message, titled with the speed.
        m = (MessageInfo) actualizar().getNavigationInfo();
        assertEquals("Rodada libre · 60 km/h", m.getTitle().toString());
        assertEquals("Avisos por voz activados", m.getText().toString());

        // La alerta gana a los dos subtítulos.
        EstadoAuto.alerta = "Policía adelante";
        assertEquals("⚠ Policía adelante", ((MessageInfo) actualizar().getNavigationInfo()).getText().toString());
        EstadoAuto.navegando = false;
        // Even with navigation off, the alert replaces the idle prompt.
        assertEquals("⚠ Policía adelante", ((MessageInfo) actualizar().getNavigationInfo()).getText().toString());
    }

    @Test
    public void avisosAlAnfitrionDeInicioYFin() {
        EstadoAuto.navegando = true;
        actualizar();
        actualizar();
        // Repeated updates while navigating do not restart navigation, so there is still one
        // start.
        assertEquals(1, navegacion().getNavigationStartedCount());
        EstadoAuto.navegando = false;
        actualizar();
        assertEquals(1, navegacion().getNavigationEndedCount());

        // El anfitrión corta la navegación: la próxima actualización la vuelve a iniciar.
        EstadoAuto.navegando = true;
        actualizar();
        navegacion().getNavigationManagerCallback().onStopNavigation();
        actualizar();
        // Three starts: the first update, the update after the end, and the update after the
        // host's stop callback.
        assertEquals(3, navegacion().getNavigationStartedCount());
    }

    @Test
    public void reporteTocadoEnElAuto() {
        List<String> reportes = new ArrayList<>();
        // Collects each report; it is cleared at the end so the static listener does not leak into
        // other tests.
        EstadoAuto.setOyenteReporte(reportes::add);
        // The second action of the strip is expected to be the report button.
        Action pozo = actualizar().getActionStrip().getActions().get(1);
        assertEquals("Pozo", pozo.getTitle().toString());
        // Simulates the host's tap; the callback outcome is not checked.
        pozo.getOnClickDelegate().sendClick(new OnDoneCallback() {
            @Override public void onSuccess(Bundleable respuesta) {}
            @Override public void onFailure(Bundleable respuesta) {}
        });
        // Idling the main looper lets any work the click queued there run before the results are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("pozo"), reportes);
        assertEquals("Pozo: reportado", auto.getCarService(TestAppManager.class).getToastsShown().get(0).toString());
        EstadoAuto.setOyenteReporte(null);
    }

    /** Superficie del auto que pinta sobre un Bitmap, para leer lo que dibuja la pantalla. */
    private static final class SuperficieLeible extends Surface {
        /**
         * Same 900 by 600 size as the SurfaceContainer below, so coordinates map one to one.
         */
        final Bitmap pixeles = Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888);
        SuperficieLeible() { super(new SurfaceTexture(0)); }
        /**
         * A valid surface whose canvas draws into pixeles and whose post does nothing.
         */
        @Override public boolean isValid() { return true; }
        @Override public Canvas lockCanvas(Rect sucio) { return new Canvas(pixeles); }
        @Override public void unlockCanvasAndPost(Canvas c) {}
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pintaLaSuperficieDelAuto() {
        SuperficieLeible superficie = new SuperficieLeible();
        auto.getCarService(TestAppManager.class).getSurfaceCallback()
                .onSurfaceAvailable(new SurfaceContainer(superficie, 900, 600, 160));
        EstadoAuto.alerta = "Policía adelante";
        actualizar();
        // The corner pixel at (10, 10) holds the background colour.
        assertEquals(0xFF0F1012, superficie.pixeles.getPixel(10, 10));
        // La banda de alerta: radio 200, de y = 486 a 570, con margen 40 a los costados.
        assertEquals(0xFFFF5A4E, superficie.pixeles.getPixel(60, 500));
        // y = 580 is below the band's bottom at 570, so the background shows again.
        assertEquals(0xFF0F1012, superficie.pixeles.getPixel(60, 580));
    }
}
