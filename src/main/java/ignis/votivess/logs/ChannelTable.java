/*
 * Maps log channel keys to the rows that describe them, and maps editor channel labels back to
 * keys. of() looks a key up in ROWS and falls back to the system row. editorChannels() gives the
 * fixed editor list, and chOfEditor() reverses it through EDITOR_CH. Every table is an immutable
 * Map.of/List.of collection built once, when the class loads.
 */
package ignis.votivess.logs;

import java.util.List;
import java.util.Map;

/**
 * Таблица каналов логов: ключ канала → подпись в ленте, признак OOC и
 * канал, который показывает редактор.
 */
public final class ChannelTable {

    private ChannelTable() {}

    /** Строка таблицы. {@code ooc} — внеигровой канал;
     *  {@code editorChannel} — канал, показываемый в редакторе;
     *  {@code channelEditable}/{@code textEditable} — можно ли в редакторе
     *  менять канал и текст. */
    public record Row(String ch, String listLabel, boolean ooc, String editorChannel,
                      boolean channelEditable, boolean textEditable) {}

    /** Ключи каналов — без слеша. */
    public static final String RP_CHAT = "rp-chat";
    public static final String S = "s";
    public static final String W = "w";
    public static final String LOW = "low";
    public static final String ME = "me";
    public static final String MES = "mes";
    public static final String AME = "ame";
    public static final String MELOW = "melow";
    public static final String DO = "do";
    public static final String DOS = "dos";
    public static final String ADO = "ado";
    public static final String DOLOW = "dolow";
    public static final String TRY = "try";
    public static final String TODO = "todo";
    public static final String ROLL = "roll";
    public static final String TO = "to";
    public static final String WTO = "wto";
    public static final String L = "l";
    public static final String AD = "ad";
    public static final String LAD = "lad";
    public static final String MSG = "msg";
    public static final String RITE = "rite";
    public static final String SYS = "sys";

    /** Каналы, которые можно выбрать в редакторе. */
    private static final String E_SPEECH = "Речь";
    private static final String E_SHOUT = "Крик";
    private static final String E_WHISPER = "Шёпот";
    private static final String E_LOW = "Тихо";
    private static final String E_ME = "/me";
    private static final String E_DO = "/do";
    private static final String E_TRY = "/try";
    private static final String E_TODO = "/todo";
    private static final String E_OOC = "OOC /l";

    /** Неизвестный канал считается системным. */
    private static final Row UNKNOWN = new Row(SYS, "сист.", true, "сист.", false, true);

    /**
     * The order here is the display order. Each label has a reverse entry in EDITOR_CH. Editor
     * channels of locked rows, such as "кубики" or "/to", are absent, so chOfEditor returns null
     * for them.
     */
    private static final List<String> EDITOR = List.of(
            E_SPEECH, E_SHOUT, E_WHISPER, E_LOW, E_ME, E_DO, E_TRY, E_TODO, E_OOC);

    /**
     * Map.ofEntries rejects duplicate keys, so each channel key can appear only once. Several keys
     * share one editor channel, so the round trip is lossy. For example, of("ame").editorChannel()
     * is "/me", but chOfEditor("/me") gives "me", not "ame".
     */
    private static final Map<String, Row> ROWS = Map.ofEntries(
            // Речевые каналы
            rp(RP_CHAT, "речь", E_SPEECH),
            rp(S,       "/s",   E_SHOUT),
            rp(W,       "/w",   E_WHISPER),
            rp(LOW,     "/low", E_LOW),
            // Действия
            rp(ME,      "/me",   E_ME),
            rp(MES,     "/mes",  E_ME),
            rp(AME,     "/ame",  E_ME),
            rp(MELOW,   "/melow", E_ME),
            rp(DO,      "/do",   E_DO),
            rp(DOS,     "/dos",  E_DO),
            rp(ADO,     "/ado",  E_DO),
            rp(DOLOW,   "/dolow", E_DO),
            rp(TRY,     "/try",  E_TRY),
            rp(TODO,    "/todo", E_TODO),
            Map.entry(ROLL, new Row(ROLL, "кубики", false, "кубики", false, false)),
            Map.entry(TO,   new Row(TO, "/to", false, "/to", false, true)),
            Map.entry(WTO,  new Row(WTO, "/wto", false, "/wto", false, true)),
            // OOC-каналы
            Map.entry(L,    new Row(L, "/l", true, E_OOC, true, true)),
            Map.entry(AD,   new Row(AD, "/ad", true, "/ad", false, true)),
            Map.entry(LAD,  new Row(LAD, "/lad", true, "/lad", false, true)),
            Map.entry(MSG,  new Row(MSG, "ЛС", true, "ЛС", false, true)),
            Map.entry(RITE, new Row(RITE, "обряд", false, "обряд", false, false)),
            Map.entry(SYS,  UNKNOWN));

    /**
     * Builds a roleplay row that is never OOC and lets the editor change both channel and text.
     * Rows needing other flags are written out as explicit Map.entry calls.
     */
    private static Map.Entry<String, Row> rp(String ch, String label, String editor) {
        return Map.entry(ch, new Row(ch, label, false, editor, true, true));
    }

    /** Строка канала; неизвестный или {@code null} — системная строка. */
    public static Row of(String ch) {
        // The guard is required because immutable Map.of maps throw NullPointerException on
        // get(null) rather than returning null.
        if (ch == null) return UNKNOWN;
        Row row = ROWS.get(ch);
        return row != null ? row : UNKNOWN;
    }

    /** Каналы редактора в порядке показа. */
    public static List<String> editorChannels() {
        // The returned List.of list is unmodifiable, so callers can read the shared instance but
        // cannot reorder or extend it.
        return EDITOR;
    }

    /** Ключ канала по каналу редактора; {@code null}, если такого нет. */
    public static String chOfEditor(String editorChannel) {
        // Same null guard as in of(). Without it, a null editor channel would throw inside Map.get
        // instead of yielding null.
        return editorChannel == null ? null : EDITOR_CH.get(editorChannel);
    }

    /** Канал редактора обратно в ключ канала. */
    private static final Map<String, String> EDITOR_CH = Map.of(
            E_SPEECH, RP_CHAT,
            E_SHOUT, S,
            E_WHISPER, W,
            E_LOW, LOW,
            E_ME, ME,
            E_DO, DO,
            E_TRY, TRY,
            E_TODO, TODO,
            E_OOC, L
    );
}
