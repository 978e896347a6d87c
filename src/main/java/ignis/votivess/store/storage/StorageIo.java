package ignis.votivess.store.storage;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SsThreads;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

import net.minecraft.class_310;

/** Работа хранения на потоке io, ответ — на потоке клиента. */
final class StorageIo {
    private StorageIo() {}

    /** {@code job} на {@link SsThreads#io()}; его результат, а при сбое {@code fallback} — в
     *  {@code onMain} на потоке клиента. */
    static <T> void async(String what, Callable<T> job, T fallback, Consumer<T> onMain) {
        SsThreads.run(SsThreads.io(), what, () -> {
            T result;
            try {
                result = job.call();
            } catch (Throwable t) {
                DaldelinSS.LOG.error("DaldelinSS storage: {} не выполнено", what, t);
                result = fallback;
            }
            // Effectively final copy for the lambda.
            T r = result;
            // With a null onMain the result is dropped.
            if (onMain != null) class_310.method_1551().method_18858(() -> onMain.accept(r));
        });
    }
}
