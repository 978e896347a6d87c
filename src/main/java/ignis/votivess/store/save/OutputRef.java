package ignis.votivess.store.save;

import ignis.votivess.core.FullState;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Один выход сохранённой записи: {@code <base>.mcpr} или {@code <base>_<k>.mcpr}, его ссылка в
 * {@code .work}, состояние полной записи и отложенные над ней операции ReplayMod.
 */
final class OutputRef {

    /** Отложенная операция ReplayMod: {@code move} в {@code to} или {@code delete} ({@code to == null}). */
    record Deferred(String op, Path to) {
    }

    final String base;
    final int k;
    /** Нормализованный абсолютный путь выхода. */
    final Path output;
    final Path link;
    /** Имя файла выхода. */
    final String name;
    /** Состояние полной записи ({@link FullState}); меняется окном имени и остановкой клиента. */
    String fullState = FullState.PENDING_NAME;
    /** Пишется на потоке io, читается нарезкой. */
    volatile SaveWatcher.LinkState linkState;

    /**
     * Touched only inside the synchronized methods below, which share this object's monitor.
     */
    private final List<Deferred> deferred = new ArrayList<>();

    /**
     * output must have a file name: getFileName() on a root path is null, and this constructor
     * then throws.
     */
    OutputRef(String base, int k, Path output, Path link) {
        this.base = base;
        this.k = k;
        this.output = output;
        this.link = link;
        this.name = output.getFileName().toString();
    }

    /** Копия списка отложенных операций на момент вызова. */
    synchronized List<Deferred> deferred() {
        // The copy is unmodifiable, so callers can iterate it while other threads defer or clear.
        return List.copyOf(deferred);
    }

    synchronized void defer(Deferred op) {
        deferred.add(op);
    }

    synchronized void clearDeferred() {
        deferred.clear();
    }

    @Override
    public String toString() {
        return base + "#" + k;
    }
}
