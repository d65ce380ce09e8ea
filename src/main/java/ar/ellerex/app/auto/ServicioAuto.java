/*
 * Car App Library service the Android Auto host binds to; every session it hands out opens on a
 * new PantallaNavegacion built from that session's own car context.
 */
package ar.ellerex.app.auto;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.car.app.CarAppService;
import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.car.app.validation.HostValidator;

/**
 * Servicio que el anfitrión de Android Auto enlaza: cada sesión abre la pantalla de navegación.
 */
public class ServicioAuto extends CarAppService {

    @NonNull
    @Override
    public HostValidator createHostValidator() {
        return HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
    }

    @NonNull
    @Override
    public Session onCreateSession() {
        // A new anonymous Session on each call, so each session builds its first screen from its
        // own CarContext.
        return new Session() {
            @NonNull
            @Override
            public Screen onCreateScreen(@NonNull Intent intent) {
                return new PantallaNavegacion(getCarContext());
            }
        };
    }
}
