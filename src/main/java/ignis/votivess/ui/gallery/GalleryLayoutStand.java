package ignis.votivess.ui.gallery;

import daldelin.ss.spike.SpikeAutopilot;

/**
 * Layout stand: the {@code glayout} autopilot command describes the open
 * gallery's layout, or with {@code rects} dumps its last drawn frame.
 */
final class GalleryLayoutStand {
    private GalleryLayoutStand() {}

    private static boolean registered;

    static void register() {
        // Registering twice is ignored, so calling this on every gallery open is harmless.
        if (registered) return; // register once
        registered = true;
        SpikeAutopilot.register("glayout", args -> {
            GalleryScreen g = GalleryScreen.current();
            if (g == null) throw new IllegalStateException("галерея не открыта");
            // Any argument other than "rects" gives the layout description.
            if (!args.trim().equals("rects")) return g.describeLayout();
            String dump = g.layoutDump();
            // The dump is null until the first frame has been drawn.
            if (dump == null) throw new IllegalStateException("кадр галереи ещё не нарисован");
            return dump;
        });
    }
}
