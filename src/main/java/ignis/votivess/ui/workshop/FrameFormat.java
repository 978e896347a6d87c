package ignis.votivess.ui.workshop;

import ignis.votivess.frame.FrameCrop;
import ignis.votivess.model.ProjectState;

/**
 * Пропорция и разрешение кадра.
 *
 * <p>Ширина здесь — не поле проекта, а производная от пропорции и высоты, поэтому пропорцию можно
 * сменить, не трогая {@code view.res}.
 */
final class FrameFormat {
    /** Доступные разрешения кадра. */
    static final String[] RES = {"1080p", "1440p", "4K"};
    /** Метка разрешения 4K. */
    static final String RES_4K = "4K";

    private FrameFormat() {}

    /** Высота кадра по метке слота. Неизвестную метку не угадываем — берём {@code 1440p} (дефолт). */
    static int height(String res) {
        if ("1080p".equals(res)) {
            return 1080;
        }
        if ("4K".equals(res)) {
            return 2160;
        }
        // Any label other than 1080p or 4K, including null, falls back to 1440.
        return 1440;
    }

    /** Ширина кадра по пропорции и высоте, округлённая до целого. */
    static int width(String aspect, String res) {
        FrameCrop.Aspect a = FrameCrop.Aspect.of(aspect);
        // Rounded from the height. For an aspect with w=16 and h=9 at 1440p: 1440*16/9 = 2560; at
        // 1080p it gives 1920.
        return (int) Math.round(height(res) * (double) a.w / (double) a.h);
    }

    /** Ширина кадра для состояния проекта; при {@code null} — вид по умолчанию. */
    static int width(ProjectState s) {
        ProjectState.View v = s == null ? ProjectState.View.DEFAULT : s.view();
        return width(v.aspect(), v.res());
    }

    /** Высота кадра — она от пропорции не зависит, значит достаточно одного поля состояния. */
    static int height(ProjectState s) {
        return height(s == null ? ProjectState.View.DEFAULT.res() : s.view().res());
    }

    /** Выбрано ли разрешение 4K. */
    static boolean is4K(ProjectState s) {
        // A null state is never 4K, even if the default view were 4K.
        return s != null && RES_4K.equals(s.view().res());
    }

    /** Подпись вида «<пропорция> · ширина×высота». */
    static String label(ProjectState s) {
        ProjectState.View v = s == null ? ProjectState.View.DEFAULT : s.view();
        // Width and height are taken from the same state as the aspect id, so the label always
        // matches width(s) and height(s).
        return FrameCrop.Aspect.of(v.aspect()).id + " \u00b7 " + width(s) + "\u00d7" + height(s);
    }

}
