package androidx.car.app.navigation;

import androidx.car.app.HostCall;
import androidx.car.app.serialization.Bundleable;
import androidx.car.app.utils.RemoteUtils;

public final class NavigationHostCall implements RemoteUtils.HostCall, HostCall {
    public final Object target;

    public NavigationHostCall(Object target) {
        this.target = target;
    }

    /**
     * Each dispatch overload casts target to a different type, so each instance works with only
     * one of them; the other throws ClassCastException.
     */
    @Override
    public Object dispatch() {
        return NavigationManager$1.b((NavigationManager$1) target);
    }

    @Override
    public Object dispatch(Object arg) {
        return NavigationManager.b((Bundleable) this.target, (INavigationHost) arg);
    }
}
