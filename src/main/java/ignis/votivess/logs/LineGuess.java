package ignis.votivess.logs;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Heuristic recovery of chat channels from plain log lines: the channel is guessed from
 * the wording each line follows, and ambiguous lines are attached to their neighbours
 * when both share the same timestamp second. Also builds the display text of a line
 * with nicks and signatures hidden.
 */
public final class LineGuess {

    private LineGuess() {}

    /** Best-effort channel of a single line, without neighbour context. */
    public static String channel(String text) {
        return guess(text).ch;
    }

    /** The user's "I heard it" flag: line tail ends with {@code "[Острый слух]"}. */
    public static boolean keen(String text) {
        return clean(text).endsWith("[Острый слух]");
    }

    /**
     * Channels for a whole buffer (oldest first). {@code hms} may be {@code null} — no time
     * context, so each line keeps its own guess. Weak (heuristic) lines adopt a
     * neighbour's channel only when both lines share the same timestamp.
     */
    public static String[] channels(List<String> texts, List<String> hms) {
        int n = texts.size();
        Guess[] g = new Guess[n];
        String[] ch = new String[n];
        for (int i = 0; i < n; i++) {
            g[i] = guess(texts.get(i));
            ch[i] = g[i].ch;
        }
        // Without a timestamp per line there is no way to pair neighbours, so each line keeps its
        // own guess.
        if (hms == null || hms.size() != n) return ch;
        boolean[] cont = new boolean[n];
        // Forward pass: a weak line takes the channel of the line just before it when both share a
        // timestamp, and either it fell back to "sys" or the previous line is still open. Because
        // ch[i - 1] may itself be inherited, a run of same-second weak lines all take the first
        // line's channel.
        for (int i = 1; i < n; i++) {
            if (sameSecond(hms, i - 1, i) && g[i].weak
                    && (ChannelTable.SYS.equals(g[i].ch) || open(g[i - 1], ch[i - 1]))) {
                ch[i] = ch[i - 1];
                cont[i] = true;
            }
        }
        // Backward pass runs after the forward one and skips lines marked cont, so a line already
        // joined to its predecessor is never pulled forward. A weak line joins its successor only
        // if it is a single word, or the successor is a strong line that starts like a
        // continuation.
        for (int i = n - 2; i >= 0; i--) {
            if (sameSecond(hms, i, i + 1) && !cont[i] && g[i].weak
                    && (g[i].oneWord || g[i + 1].tail && !g[i + 1].weak)) {
                ch[i] = ch[i + 1];
            }
        }
        return ch;
    }

    private static boolean sameSecond(List<String> hms, int a, int b) {
        String x = hms.get(a);
        // A null timestamp never matches, not even another null, so lines with no time are never
        // joined.
        return x != null && x.equals(hms.get(b));
    }

    /**
     * Whether the line may be continued by the next one: it ends with a colon, or it is
     * OOC chat that does not end with its closing "))".
     */
    private static boolean open(Guess prev, String prevCh) {
        String t = prev.body;
        if (t.isEmpty()) return false;
        if (t.endsWith(":")) return true;
        // OOC chat that has not yet reached its closing "))" is taken as wrapped onto the next
        // line.
        return ChannelTable.L.equals(prevCh) && !t.endsWith("))");
    }

    private static final class Guess {
        final String ch, body;
        /** No anchored grammar matched; starts like a continuation; contains no space. */
        final boolean weak, tail, oneWord;

        Guess(String ch, String body, boolean weak, boolean tail, boolean oneWord) {
            this.ch = ch;
            this.body = body;
            this.weak = weak;
            this.tail = tail;
            this.oneWord = oneWord;
        }
    }

    /** A decisive channel only from the anchored grammars; the weak tail is free prose. */
    private static Guess guess(String text) {
        String t = clean(text);
        if (t.endsWith("[Острый слух]")) {
            t = t.substring(0, t.length() - "[Острый слух]".length()).trim();
        }
        // Measured after the keen marker is removed, so "word [Острый слух]" still counts as one
        // word.
        boolean oneWord = t.indexOf(' ') < 0;
        String ch = strong(t);
        // tail is computed for strong lines too, because the backward pass in channels reads it on
        // the line after a weak one.
        return ch != null ? new Guess(ch, t, false, tailStart(t), oneWord)
                          : new Guess(looksLikeMe(t) ? ChannelTable.ME : ChannelTable.SYS, t, true, tailStart(t), oneWord);
    }

    private static boolean tailStart(String t) {
        if (t.isEmpty()) return false;
        int c = t.codePointAt(0);
        // A lowercase first letter reads as the middle of a sentence; an uppercase one reads as a
        // fresh line.
        if (Character.isLetter(c)) return Character.isLowerCase(c);
        if (c == '"' || c == '«' || c == '\'' || c == '[' || c == '\u258e' || c == '\u2726') return false;
        // Openers of a quote, a tag, a rite row or an OOC remark begin a new line rather than
        // continue one.
        return !t.startsWith("((");
    }

    /** Channel from a recognised line grammar, or null when none matches. */
    private static String strong(String t) {
        if (t.isEmpty()) return null;
        char c0 = t.charAt(0);

        // Rite rows are recognised by their first character alone, before any other grammar is
        // tried.
        if (c0 == '\u258e' || c0 == '\u2726') return ChannelTable.RITE;

        if (c0 == '[') {
            if (t.startsWith("[ЛС]")) return ChannelTable.MSG;
            if (t.startsWith("[Объявление]")) return ChannelTable.AD;
            if (t.startsWith("[TRY]")) return ChannelTable.TRY;
        }

        if (c0 == '(' && t.startsWith("((")) {
            if (t.startsWith("((TRY))")) return ChannelTable.TRY;
            if (t.startsWith("((ME))")) return t.contains("(кричит)") ? ChannelTable.MES : ChannelTable.ME;
            if (t.startsWith("((DO))")) return t.endsWith("(кричит)") ? ChannelTable.DOS : ChannelTable.DO;
            // "((" followed by whitespace is OOC chat, but "((x" is left to the later rules, such
            // as a trailing ((...)) remark.
            if (t.length() > 2 && Character.isWhitespace(t.charAt(2))) return ChannelTable.L;
        }

        int colon = t.indexOf(':');
        // Colon at bracket depth zero, so a colon inside "[..]" or "(..)" does not end the speaker
        // part. -1 when every colon is bracketed.
        int colonOut = colon < 0 ? -1 : colonOutsideBrackets(t);
        boolean paren = t.indexOf('(') >= 0;
        char last = t.charAt(t.length() - 1);
        boolean lastDigit = last >= '0' && last <= '9';

        if (paren && t.contains(" - сказал(а) "))
            return ChannelTable.TODO;

        // System rows: the whole line has to match, and the speaker has to look like a name.
        if ((lastDigit || last == '!') && t.contains(" выпало ")) {
            Matcher m = ROLL.matcher(t);
            if (m.matches() && nameLike(m.group(1))) return ChannelTable.ROLL;
        }
        if (lastDigit && colon > 0 && t.contains(" кости на ")) {
            Matcher m = DICE.matcher(t);
            if (m.matches() && nameLike(m.group(1))) return ChannelTable.ROLL;
        }
        if (t.startsWith("Вы шепнули ") && WTO_SENDER.matcher(t).find()) return ChannelTable.WTO;
        // When an unbracketed colon exists, " шепчет " must start before it, so the word appearing
        // only in the message text does not make the line a whisper.
        if ((colonOut < 0 ? t.indexOf(" шепчет ") : t.lastIndexOf(" шепчет ", colonOut - 1)) >= 0) {
            Matcher m = WTO_OTHERS.matcher(t);
            if (m.matches() && nameLike(m.group(1))) return ChannelTable.WTO;
            m = WTO_TARGET.matcher(t);
            if (m.find() && nameLike(m.group(1)) && nameLike(m.group(2))) return ChannelTable.WTO;
        }

        // Same restriction as for whispers: " обращается к " must sit in the speaker part, before
        // the unbracketed colon.
        if (colon > 0
                && (colonOut < 0 ? t.indexOf(" обращается к ") : t.lastIndexOf(" обращается к ", colonOut - 1)) >= 0) {
            Matcher m = TO.matcher(t);
            if (m.find() && nameLike(m.group(1))
                    && ("вам".equals(m.group(2)) || nameLike(m.group(2)))) return ChannelTable.TO;
        }

        // Bracketed speech modes and trailing ((...)) remarks.
        if (paren) {
            if (t.contains("(кричит)")) {
                // A trailing ((...)) remark shouted as a whole is "dos"; it is tested before the
                // speaker form "name (кричит):".
                if (DOS.matcher(t).find()) return ChannelTable.DOS;
                Matcher m = SHOUT.matcher(t);
                if (m.find() && nameOrEmpty(m.group(1))) return ChannelTable.S;
                // "(кричит)" at the end with no speaker colon is a shouted action.
                if (t.endsWith(" (кричит)")) return ChannelTable.MES;
            }
            if (t.contains("(шепчет)")) {
                Matcher m = WHISPER.matcher(t);
                if (m.find() && nameOrEmpty(m.group(1))) return ChannelTable.W;
            }
            if (t.contains("(тихо)")) {
                Matcher m = LOW.matcher(t);
                if (m.find() && nameOrEmpty(m.group(1))) return ChannelTable.LOW;
            }
            // The cheap checks on the last characters run before the regex, which is only tried on
            // lines ending in "))".
            if (last == ')' && t.endsWith("))") && DO_TAIL.matcher(t).find()) return ChannelTable.DO;
        }

        // Plain chat: a name-like prefix followed by a colon.
        if (colon > 0 && colon <= 96 && (colon + 1 == t.length() || t.charAt(colon + 1) == ' ')
                && nameLike(t.substring(0, colon))) return ChannelTable.RP_CHAT;

        return null;
    }

    private static int colonOutsideBrackets(String t) {
        int square = 0, round = 0;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c == '[') square++;
            else if (c == ']') square = Math.max(0, square - 1);
            else if (c == '(') round++;
            else if (c == ')') round = Math.max(0, round - 1);
            else if (c == ':' && square == 0 && round == 0) return i;
        }
        return -1;
    }

    /** Looks like `Имя Фамилия действие` — start-case or quoted first word, at least two words. */
    private static boolean looksLikeMe(String t) {
        if (t.length() < 3 || t.indexOf(' ') < 0) return false;
        int c = t.codePointAt(0);
        return Character.isUpperCase(c) || c == '"' || c == '«' || c == '\'';
    }

    /** Empty once trailing tags are stripped, or name-like. */
    private static boolean nameOrEmpty(String s) {
        String core = stripLang(s);
        // Emptiness is tested on the stripped form, but the name check gets the raw string;
        // nameLike strips it again.
        return core.isEmpty() || nameLike(s);
    }

    /** Plausible speaker name: up to four words, no sentence punctuation, brackets or dashes. */
    static boolean nameLike(String s) {
        String core = stripLang(s);
        if (core.isEmpty() || core.length() > 48) return false;
        // Short symbol-only speakers are accepted unless they contain round brackets.
        if (core.length() <= 3 && core.indexOf(' ') < 0 && core.chars().noneMatch(Character::isLetterOrDigit)) {
            return core.indexOf('(') < 0 && core.indexOf(')') < 0;
        }
        int c0 = core.codePointAt(0);
        if (!Character.isLetter(c0) && c0 != '"' && c0 != '«' && c0 != '\'') return false;
        for (int i = 0; i < core.length(); i++) {
            char c = core.charAt(i);
            if (c == ':' || c == '!' || c == '?' || c == ';' || c == '(' || c == ')' || c == '[' || c == ']') return false;
            // A comma is only allowed when followed by a space and a capital letter.
            if (c == ',' && !(i + 2 < core.length() && core.charAt(i + 1) == ' '
                    && Character.isUpperCase(core.charAt(i + 2)))) return false;
        }
        if (core.contains(" - ") || core.contains(" – ") || core.contains(" — ")) return false;
        int words = 1, lastWord = 0;
        for (int i = 1; i < core.length(); i++) {
            // Runs of spaces count once, so "A  B" is two words.
            if (core.charAt(i) == ' ' && core.charAt(i - 1) != ' ') {
                words++;
                lastWord = i + 1;
            }
        }
        if (words > 4) return false;
        if (words == 4) {
            // A fourth word must start with a capital letter or a quote.
            int last = core.codePointAt(Math.min(lastWord, core.length() - 1));
            return Character.isUpperCase(last) || last == '"' || last == '«';
        }
        return true;
    }

    /** Removes %placeholders% and up to two trailing [..] or (..) groups. */
    private static String stripLang(String s) {
        String core = s.indexOf('%') >= 0 ? PLACEHOLDER.matcher(s).replaceAll("") : s;
        core = core.trim();
        // At most two trailing groups are removed, e.g. "Имя [RU] (тихо)" becomes "Имя". A closing
        // bracket with no opener stops the loop.
        for (int i = 0; i < 2 && !core.isEmpty(); i++) {
            char end = core.charAt(core.length() - 1);
            int open = end == ']' ? core.lastIndexOf('[') : end == ')' ? core.lastIndexOf('(') : -1;
            if (open < 0) break;
            core = core.substring(0, open).trim();
        }
        return core;
    }

    // System rows.
    private static final Pattern ROLL = Pattern.compile("^(.+?) выпало -?\\d+ из -?\\d+!?$");
    private static final Pattern DICE = Pattern.compile(
            "^(.+?) бросил(?:а)? кости на [^:]+: -?\\d+ из -?\\d+$");
    private static final Pattern WTO_SENDER = Pattern.compile("^Вы шепнули .+: ");
    private static final Pattern WTO_OTHERS = Pattern.compile("^(.+?) шепчет что-то(?: .*)?$");
    private static final Pattern WTO_TARGET = Pattern.compile("^(.+?) шепчет (.+?): ");
    private static final Pattern TO = Pattern.compile("^(.+?) обращается к (.+?): ");

    // Bracketed speech modes.
    private static final Pattern DOS = Pattern.compile("\\(\\([^()]+\\)\\)\\s*\\(кричит\\)$");
    private static final Pattern SHOUT = Pattern.compile("^(.*?)\\s*\\(кричит\\):");
    private static final Pattern WHISPER = Pattern.compile("^(.*?)\\s*\\(шепчет\\):");
    /**
     * Allows one tag, bracket group or %placeholder% between "(тихо)" and the colon.
     */
    private static final Pattern LOW = Pattern.compile("^(.*?)\\s*\\(тихо\\)\\s*(?:\\[[^\\]]*\\]|\\([^)]*\\)|%[a-z_]+%)?\\s*:");
    // A short ((...)) remark at the end of the line.
    private static final Pattern DO_TAIL = Pattern.compile(
            "(?:^|\\s)\\(\\(([^()\\s](?:[^()]{0,62}[^()\\s])?)\\)\\)$");

    private static final Pattern PLACEHOLDER = Pattern.compile("%[a-z_]+%");

    // Private messages: "[ЛС] Вы >> nick (name): text" and "[ЛС] nick (name) >> Вам: text".
    private static final Pattern MSG_SENDER = Pattern.compile(
            "^(\\[ЛС\\]\\s*Вы\\s*>>\\s*)([^\\s()]+)\\s*\\((.*?)\\)(:.*)$",
            Pattern.DOTALL);
    private static final Pattern MSG_TARGET = Pattern.compile(
            "^(\\[ЛС\\]\\s*)([^\\s()]+)\\s*\\((.*?)\\)(\\s*>>\\s*Вам:.*)$",
            Pattern.DOTALL);

    // Continuation lines: "nick (name): text", optionally with a leading ">>" or ">> Вам".
	private static final Pattern CONT_ANY = Pattern.compile(
            "^(>>\\s*)?([^\\s()]{1,32})\\s*\\(([^()]*)\\)(\\s*>>\\s*Вам)?:(.*)$",
            Pattern.DOTALL);
	private static final Pattern CONT_ASCII = Pattern.compile(
            "^(>>\\s*)?([A-Za-z0-9_]{1,16})\\s+\\(([^()]*)\\)(\\s*>>\\s*Вам)?:(.*)$",
            Pattern.DOTALL);
    /**
     * The lookahead leaves the "(" in place, so cutting at h.end() keeps the bracketed name.
     */
    private static final Pattern CONT_HEAD = Pattern.compile(
            "^(>>\\s*)?[^\\s()]{1,32}\\s*(?=\\()");
    private static final Pattern CONT_ASCII_HEAD = Pattern.compile(
            "^(>>\\s*)?[A-Za-z0-9_]{1,16}\\s+\\(");

    // A lone "word))" left over from a wrapped remark.
    private static final Pattern LONE_TAIL = Pattern.compile(
            "^\\s*[^\\s()]+\\)\\)\\s*$");

    // "| nick))" signatures and empty "(())" left after removing them.
    private static final Pattern NICK_SIG = Pattern.compile(
            "\\|\\s*+([^\\s()|]+)\\)\\)");
    private static final Pattern EMPTY_SIG = Pattern.compile(
            "\\(\\(\\s*+\\)\\)");

    /** Display text of a line with the default keen-hearing marker. */
    public static String displayText(String text, String ch) {
        return displayText(text, ch, "[Острый слух]");
    }

    /**
     * Display text of a line: nicks are masked, signatures cut, and the keen-hearing
     * marker (the given one, or the default when blank) is kept at the end.
     */
    public static String displayText(String text, String ch, String keenPlain) {
        if (text == null) return "";
        // A blank or null marker falls back to the default; a given marker is stripped so it
        // matches the stripped line end.
        String keen = keenPlain == null || keenPlain.isBlank() ? "[Острый слух]" : keenPlain.strip();
        String body = stripLeadingInvisible(text), tail = "";
        String st = body.stripTrailing();
        if (st.endsWith(keen)) {
            body = st.substring(0, st.length() - keen.length()).stripTrailing();
            tail = " " + keen;
        }
        String out = body.startsWith("[ЛС]") ? msgWithoutNick(body)
                : contWithoutNick(body, "msg".equals(ch));
        out = cutSignature(out, "ad".equals(ch) || "lad".equals(ch));
        // Nicks are collected from the original body, because the nick heads are already gone from
        // out.
        out = maskNicks(out, nicksIn(body, ch));
        // A line that was only a nick or signature reduces to the bare marker, or to "" when there
        // is none.
        if (out.isEmpty()) return tail.strip();
        return out + tail;
    }

    /**
     * Replaces every occurrence of each nick with "***", only where it is not part of
     * a longer run of nick characters.
     */
    static String maskNicks(String s, Collection<String> nicks) {
        String out = s;
        for (String nick : nicks) {
            if (nick == null || nick.isEmpty()) continue;
            int at = out.indexOf(nick);
            if (at < 0) continue;
            StringBuilder b = new StringBuilder(out.length());
            int from = 0;
            while (at >= 0) {
                int end = at + nick.length();
                // A match counts only at nick-character boundaries, e.g. nick "Bob" is masked in
                // "Bob: hi" but not in "Bobby"; Cyrillic letters count as boundaries.
                boolean left = at == 0 || !nickChar(out.charAt(at - 1));
                boolean right = end == out.length() || !nickChar(out.charAt(end));
                if (left && right) {
                    b.append(out, from, at).append("***");
                    from = end;
                }
                // The search resumes after the match even when it was rejected, so overlapping
                // occurrences are not masked.
                at = out.indexOf(nick, end);
            }
            out = b.append(out, from, out.length()).toString();
        }
        return out;
    }

    private static boolean nickChar(char c) {
        return c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_';
    }

    /**
     * Nicks found in the line: private-message and continuation heads, plus
     * "| nick))" signatures that are not inside an OOC remark.
     */
    static Set<String> nicksIn(String text, String ch) {
        Set<String> out = new LinkedHashSet<>();
        if (text == null || text.isEmpty()) return out;
        String t = stripLeadingInvisible(text);
        Matcher m = MSG_SENDER.matcher(t);
        if (m.matches()) out.add(m.group(2));
        m = MSG_TARGET.matcher(t);
        if (m.matches()) out.add(m.group(2));
        m = contMatch(t, "msg".equals(ch));
        if (m != null) out.add(m.group(2));
        if (t.indexOf('|') >= 0) {
            m = NICK_SIG.matcher(t);
            while (m.find()) if (!oocSignature(t, sigStart(t, m.start()))) out.add(m.group(1));
        }
        return out;
    }

    /** Moves the position back over whitespace preceding it. */
    private static int sigStart(String s, int at) {
        while (at > 0 && Character.isWhitespace(s.charAt(at - 1))) at--;
        return at;
    }

    /** Whether the signature closes an OOC "(( text | nick))" remark with text before it. */
    private static boolean oocSignature(String s, int sigStart) {
        int open = s.lastIndexOf("((", sigStart);
        // An OOC remark means "((" followed by whitespace and some non-blank text before the
        // signature, e.g. "(( brb | nick))".
        return open >= 0 && open + 2 < s.length()
                && Character.isWhitespace(s.charAt(open + 2))
                && !s.substring(open + 2, sigStart).isBlank();
    }

    /**
     * Continuation head match, or null. Any-character nicks are accepted only when
     * {@code any} is set or the line has a leading ">>" or a ">> Вам" part; otherwise
     * only ASCII nicks followed by a space count.
     */
    private static Matcher contMatch(String t, boolean any) {
        Matcher m = CONT_ANY.matcher(t);
        // Without any, a broad nick head needs a ">>" marker; otherwise only the stricter ASCII
        // form with a space before "(" is accepted.
        if (m.matches() && (any || m.group(1) != null || m.group(4) != null)) return m;
        m = CONT_ASCII.matcher(t);
        return m.matches() ? m : null;
    }

    private static String stripLeadingInvisible(String s) {
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c != '\u200B' && c != '\u200C' && c != '\u200D' && c != '\uFEFF') break;
            i++;
        }
        return i == 0 ? s : s.substring(i);
    }

    private static String msgWithoutNick(String text) {
        Matcher m = MSG_SENDER.matcher(text);
        if (m.matches()) {
            String name = m.group(3).trim();
            // An empty bracketed name drops the name entirely, e.g. "[ЛС] Вы >> nick (): hi"
            // becomes "[ЛС] Вы: hi".
            return name.isEmpty() ? "[ЛС] Вы" + m.group(4) : m.group(1) + name + m.group(4);
        }
        m = MSG_TARGET.matcher(text);
        if (m.matches()) {
            String name = m.group(3).trim();
            String tail = m.group(4);
            return name.isEmpty() ? "[ЛС] " + tail.substring(tail.indexOf("Вам"))
                    : m.group(1) + name + tail;
        }
        int colon = text.indexOf(": ");
        // Fallback for an unrecognised private-message line: keep the prefix and the text after
        // the first ": ".
        return colon >= 0 ? "[ЛС] " + text.substring(colon + 2) : "[ЛС]";
    }

    private static String contWithoutNick(String text, boolean any) {
        Matcher m = contMatch(text, any);
        if (m != null) {
            String name = m.group(3).trim();
            String head = (m.group(1) != null ? ">> " : "") + name;
            String toYou = m.group(4) != null ? (name.isEmpty() ? "Вам" : " >> Вам") : "";
            String rest = m.group(5);
            String out = head + toYou;
            // With no prefix left at all, only the stripped message text is returned.
            return out.isEmpty() ? rest.strip() : out + ":" + rest;
        }
        // Without a full match, drop the nick head only for private messages or for an
        // ASCII nick whose bracket group is followed by a colon.
        Matcher h = CONT_HEAD.matcher(text);
        return h.find()
                && (any || CONT_ASCII_HEAD.matcher(text).find()
                && (text.contains("):") || text.contains(") >> Вам:")))
                ? text.substring(h.end()) : text;
    }

    /**
     * Removes "| nick))" signatures outside OOC remarks, then empty "(())" pairs.
     * A lone "word))" becomes empty. For ads, an unclosed trailing "((" part is cut,
     * and a line ending in "))" without any "((" becomes empty.
     */
    private static String cutSignature(String text, boolean adFamily) {
        String s = text;
        if (s.indexOf('|') >= 0) {
            Matcher m = NICK_SIG.matcher(s);
            StringBuilder b = null;
            int from = 0;
            while (m.find()) {
                // Clamped to from so that the whitespace skipped back over never overlaps text
                // already copied.
                int start = Math.max(from, sigStart(s, m.start()));
                if (oocSignature(s, start)) continue;
                if (b == null) b = new StringBuilder(s.length());
                // The signature is replaced by "))", so "(( text | nick))" becomes "(( text))"; a
                // leftover "(())" is dropped next.
                b.append(s, from, start).append("))");
                from = m.end();
            }
            if (b != null) {
                b.append(s, from, s.length());
                s = dropEmptySignatures(b.toString());
            }
        }
        if (LONE_TAIL.matcher(s).matches()) return "";
        if (!adFamily) return s;
        String b = s.stripTrailing();
        int open = b.lastIndexOf("((");
        // For ads, an unclosed "((" part at the end is cut.
        if (!b.endsWith("))")) return open >= 0 ? b.substring(0, open).stripTrailing() : b;
        // For ads, a line ending in "))" with no "((" is treated as a stray remark tail and
        // dropped.
        if (open < 0) return "";
        return b;
    }

    /** Removes empty "(())" pairs together with the whitespace before them. */
    private static String dropEmptySignatures(String s) {
        Matcher m = EMPTY_SIG.matcher(s);
        StringBuilder b = null;
        int from = 0;
        while (m.find()) {
            int start = Math.max(from, sigStart(s, m.start()));
            if (b == null) b = new StringBuilder(s.length());
            b.append(s, from, start);
            from = m.end();
        }
        return b == null ? s : b.append(s, from, s.length()).toString();
    }

    private static String clean(String text) {
        if (text == null) return "";
        if (alreadyClean(text)) return text;
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00A7') {
                // Skipping the next character removes the two-character colour code, e.g. "§a"; a
                // "§" at the very end just ends the loop.
                i++; // skip legacy color code following character
            } else if (c == '\u200B' || c == '\u200C' || c == '\u200D' || c == '\uFEFF') {
                continue;
            } else if (Character.isWhitespace(c) || c == '\u00A0') {
                // Whitespace runs collapse to one space, and leading whitespace is dropped.
                if (out.length() > 0 && out.charAt(out.length() - 1) != ' ') {
                    out.append(' ');
                }
            } else {
                out.append(c);
            }
        }
        return out.toString().trim();
    }

    /**
     * Whether the text has no color codes, invisible or control characters, non-ASCII
     * whitespace, doubled spaces or spaces at either end.
     */
    private static boolean alreadyClean(String t) {
        int n = t.length();
        if (n == 0) return true;
        if (t.charAt(0) == ' ' || t.charAt(n - 1) == ' ') return false;
        char prev = 0;
        for (int i = 0; i < n; i++) {
            char c = t.charAt(i);
            // Characters in the Cyrillic block skip every check, which keeps the fast path cheap
            // for Russian text.
            if (c < '\u0400' || c > '\u04FF') { // Cyrillic letters are always clean
                if (c < ' ' || c == '\u00A7' || c == '\u00A0' || c == '\u200B'
                        || c == '\u200C' || c == '\u200D' || c == '\uFEFF') return false;
                if (c == ' ' && prev == ' ') return false;
                if (c > 0x7F && Character.isWhitespace(c)) return false;
            }
            prev = c;
        }
        return true;
    }
}
