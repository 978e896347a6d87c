package ignis.votivess.store.rescue;

import java.nio.file.Path;

/** имена рабочих ссылок {@code vss-<sid>-<k>.mcpr} */
final class WorkNames {

    /** номер {@code k} спасённой ссылки */
    static final int RESCUED_K = 0;

    private WorkNames() {}

    /**
     * Example: sid "ab", k 0 gives "vss-ab-0.mcpr".
     */
    static String linkName(String sid, int k) {
        return "vss-" + sid + "-" + k + ".mcpr";
    }

    static Path link(Path work, String sid, int k) {
        return work.resolve(linkName(sid, k));
    }

    /** то же имя с суффиксом {@code .tmp} */
    static Path linkTmp(Path work, String sid, int k) {
        // Example: sid "ab", k 0 gives "vss-ab-0.mcpr.tmp".
        return work.resolve(linkName(sid, k) + ".tmp");
    }

}
