package ignis.votivess.gallery;

import ignis.votivess.SpikeGate;
import ignis.votivess.ui.gallery.GalleryScreen;
import ignis.votivess.ui.title.TitleProgress;

/**
 * Подключение галереи к остальному миру: открывалка в {@code TitleProgress}
 * и стенд, который регистрируется только при включённом спайке.
 */
public final class GalleryModule {
    private GalleryModule() {
    }

    public static void init() {
        // -1 as frame means no particular snapshot is focused, only the base.
        TitleProgress.setGalleryOpener(
                base -> GalleryScreen.open(new GalleryScreen.Focus(base, -1, null, false)));
        // Stand commands exist only when the spike is enabled.
        if (SpikeGate.enabled()) GalleryStand.register();
    }
}
