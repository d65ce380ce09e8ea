/*
 * Robolectric tests of the signature gate. An activity started with the package as Robolectric
 * installs it must show only the unofficial-copy notice and build no Capacitor bridge.
 * Integridad.firmaValida must reject a foreign signature but let a missing package through.
 */
package ar.ellerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void copiaNoOficialMuestraSoloElAviso() {
        MainActivity actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup contenido = actividad.findViewById(android.R.id.content);
        // The notice is expected as the first child of the content frame; the cast fails if
        // MainActivity puts any other view there.
        TextView aviso = (TextView) contenido.getChildAt(0);
        assertEquals("Esta copia de Ellerex no es oficial.\n\nDescargá la app firmada por su autor.\n\n"
                + "© Estudio Ejemplo", aviso.getText().toString());
        // Ni el puente ni la app web.
        assertNull(actividad.getBridge());
    }

    @Test
    public void reglasDeFirmaValida() {
        Context app = ApplicationProvider.getApplicationContext();
        // Una firma que no es la oficial: false.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Writes a fresh SigningInfo into the package manager's own record for this package, so a
        // lookup by this package name returns the signature set below.
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[] { new Signature("0102030405") });
        assertFalse(Integridad.firmaValida(app));
        // Si el paquete no se encuentra, no se frena al usuario: true.
        Context otro = new ContextWrapper(app) {
            // Only the package name changes, so the lookup for it fails inside the real package
            // manager.
            @Override public String getPackageName() { return "ar.ellerex.inexistente"; }
        };
        assertTrue(Integridad.firmaValida(otro));
    }
}
