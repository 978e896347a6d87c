/*
 * What an edit view needs from its host: the mode, project, current snapshot, day, frame size, and
 * snapshot linking and navigation.
 */
package ignis.votivess.ui.edit;

import ignis.votivess.model.ProjectStore;

import java.time.LocalDate;

public interface EditHost {
    enum Mode {QUICK, WORKSHOP}

    Mode mode();

    ProjectStore project();

    SnapRef current();

    LocalDate day();

    int frameW();

    int frameH();

    SnapLink link(SnapRef snap);

    void goTo(SnapRef snap);
}
