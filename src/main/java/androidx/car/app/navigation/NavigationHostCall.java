/*
 * Relays two navigation host calls through one stored target. The no-argument dispatch treats the
 * target as a NavigationManager, and the one-argument form sends it as a Bundleable trip.
 */
package androidx.car.app.navigation;

import android.os.RemoteException;

import androidx.car.app.HostCall;
import androidx.car.app.serialization.Bundleable;
import androidx.car.app.utils.RemoteUtils;

public final class NavigationHostCall implements RemoteUtils.HostCall, HostCall {
    public final Object target;

    public NavigationHostCall(Object target) {
        this.target = target;
    }

    @Override
    public Object dispatch() {
        ((NavigationManager) target).onStopNavigation();
        return null;
    }

    /**
     * Here target must be a Bundleable and arg an INavigationHost. A mismatched object fails its
     * cast with ClassCastException.
     */
    @Override
    public Object dispatch(Object arg) throws RemoteException {
        ((INavigationHost) arg).updateTrip((Bundleable) this.target);
        return null;
    }
}
