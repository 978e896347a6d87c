/*
 * Covers FormatBook in two directions. frame turns a §-coded line into styled runs, and uses the
 * book's channel template when the line carries no codes. compose builds a line from a channel,
 * subchannel, name, addressee, text and try result. A null book is accepted by both. load gives a
 * usable book for a missing file and null for unparsable JSON.
 */
package ignis.votivess.logs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ignis.votivess.logs.FormatBook.Run;
import ignis.votivess.logs.FormatBook.Styled;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Chat formats: §-codes into runs, and edited lines through the channel templates. */
class FormatBookTest {
    @TempDir
    Path dir;

    @Test
    void legacyCodesBecomeRuns() {
        // The §x sequence reads the six following digits, in either case, as a hex colour (here
        // 0xFF8000) and clears the letter colour. §l gives style 1, §m gives 8, and §r resets
        // colour and style together.
        Styled s = FormatBook.frame(null, "ignored", "§aHi §lbold§r plain §x§F§f§8§0§0§0hex§6§mx", "rp-chat", null);
        assertTrue(s.formatted());
        assertEquals(List.of(new Run("Hi ", 'a', -1, 0), new Run("bold", 'a', -1, 1), new Run(" plain ", (char) 0, -1, 0),
            new Run("hex", (char) 0, 0xFF8000, 0), new Run("x", '6', -1, 8)), s.runs());
        assertEquals("Hi bold plain hexx", s.plain());

        // A line with no codes and no book stays unformatted and keeps its raw text.
        Styled raw = FormatBook.frame(null, "Вася: привет", "Вася: привет", "rp-chat", null);
        assertFalse(raw.formatted(), "without codes and without a book the colours are unknown");
        assertEquals("Вася: привет", raw.plain());

        FormatBook book = FormatBook.load(dir.resolve("none.json"));
        // With a book, a do line without legacy text is styled from the template: the action in
        // colour e and the bracketed name in colour 0.
        Styled door = FormatBook.frame(book, "Дверь открыта ((Вася))", null, "do", null);
        assertTrue(door.formatted());
        assertEquals(List.of(new Run("Дверь открыта ", 'e', -1, 0), new Run("((Вася))", '0', -1, 0)), door.runs());
    }

    @Test
    void composeFillsTheChannelTemplateWithAndWithoutABook() throws Exception {
        // Without a book, compose still fills a built-in template but marks the result as
        // unformatted.
        Styled none = FormatBook.compose(null, "do", null, "Вася", null, "Дверь открыта", null);
        assertFalse(none.formatted());
        assertEquals("Дверь открыта ((Вася))", none.plain());

        // The file overrides me and adds the subchannel key rp-chat:shout. Channels it leaves out,
        // such as do, to and try, keep their built-in templates.
        Files.writeString(dir.resolve(FormatBook.FILE), "{\"me\":\"§b* {name} {text}\",\"rp-chat:shout\":\"§c{name} орёт: {text}\"}");
        FormatBook book = FormatBook.load(dir.resolve(FormatBook.FILE));
        Styled door = FormatBook.compose(book, "do", null, "Вася", null, "Дверь открыта", null);
        assertTrue(door.formatted());
        Run last = door.runs().get(door.runs().size() - 1);
        assertEquals("((Вася))", last.text());
        assertEquals('0', last.code(), "the do name is black, so the frame text can cut it");

        assertEquals("* Вася кивает", FormatBook.compose(book, "me", null, "Вася", null, "кивает", null).plain());
        assertEquals("Вася орёт: Стой!", FormatBook.compose(book, "rp-chat", "shout", "Вася", null, "Стой!", null).plain());
        // An unknown subchannel falls back to the plain rp-chat template.
        assertEquals("Вася: Стой!", FormatBook.compose(book, "rp-chat", "other", "Вася", null, "Стой!", null).plain());
        assertEquals("Вася обращается к Пете: эй", FormatBook.compose(book, "to", null, "Вася", "Пете", "эй", null).plain());
        // A true try result appends a suffix. A null one leaves the placeholder empty and trims
        // the space before it.
        assertEquals("[TRY] Вася прыгает (удачно)", FormatBook.compose(book, "try", null, "Вася", null, "прыгает", true).plain());
        assertEquals("[TRY] Вася прыгает", FormatBook.compose(book, "try", null, "Вася", null, "прыгает", null).plain(),
            "an empty placeholder leaves no trailing space");
        // An unknown channel yields the bare text.
        assertEquals("шум", FormatBook.compose(book, "nonsense", null, "Вася", null, "шум", null).plain());

        Files.writeString(dir.resolve("bad.json"), "[1,2");
        assertNull(FormatBook.load(dir.resolve("bad.json")));
        // With red 0x10 and green 0x18, blue 0x20 still counts as near black, but 0x21 does not.
        assertTrue(FormatBook.nearBlack(0x101820));
        assertFalse(FormatBook.nearBlack(0x101821));
    }
}
