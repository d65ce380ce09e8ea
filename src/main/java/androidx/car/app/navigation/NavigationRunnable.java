/*
 * Runs one of two navigation callbacks chosen by a numeric kind, on the object it was built with.
 */
package androidx.car.app.navigation;

public final class NavigationRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public NavigationRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Only kind 0 reaches onAutoDriveEnabled. Every other value, including negatives, casts
        // target to NavigationManager.
        switch (kind) {
            case 0:
                ((NavigationManagerCallback) this.target).onAutoDriveEnabled();
                break;
            default:
                ((NavigationManager) this.target).onStopNavigation();
                break;
        }
    }
}
