/*
 * Builds and runs an editing panel for one dialogue line. It lays out text fields, sliders and
 * segment switches, draws them each frame, and turns mouse, wheel and key input into new project
 * states that it applies through the store. open() picks the line by ref and captures an unedited
 * copy from its source. render() calls layout() with placement on, so the coordinates that the hit
 * tests read match what was drawn. A press recorded in mouseClicked takes effect only in
 * mouseReleased. Name, text, channel and try changes to a file line are stored as a delta against
 * the unedited copy, while custom lines are rewritten in place; size, plate, outline, alignment
 * and width go through FrameEdits on the line's frame group.
 */
package ignis.votivess.ui.edit;

import com.mojang.blaze3d.systems.RenderSystem;

import ignis.votivess.frame.TextLayout;
import ignis.votivess.logs.ChannelTable;
import ignis.votivess.model.History;
import ignis.votivess.model.ProjectLog;
import ignis.votivess.model.ProjectState;
import ignis.votivess.model.ProjectStore;
import ignis.votivess.model.Unknown;
import ignis.votivess.ui.Icons;
import ignis.votivess.ui.DaldelinTokens;
import ignis.votivess.ui.widgets.LayoutDump;
import ignis.votivess.ui.widgets.Segments;
import ignis.votivess.ui.widgets.Slider;
import ignis.votivess.ui.widgets.TextBox;
import ignis.votivess.ui.widgets.VssDraw;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.IntPredicate;
import java.util.function.UnaryOperator;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;

import org.lwjgl.glfw.GLFW;

/**
 * Панель редактирования реплики: канал, имя, текст, отметка «Удачно», размер, подложка и обводка
 * строки, а для реплики в кадре — выравнивание и ширина группы.
 *
 * <p>Правка файловой реплики хранится отдельно от неё ({@link ProjectState.Edit}) и содержит только
 * отличия от исходного текста; «Отменить изменения» её снимает. Свои реплики правятся напрямую.
 */
final class LineEditor {
  /**
   * Какое поле панели в фокусе.
   */
  enum Focus {NONE, CHANNEL, NAME, TEXT}

  /** Ширина выпадающего меню каналов. */
  private static final int MENU_W = 84;
  /** Высота строки меню каналов. */
  private static final int MENU_ROW = 12;

  /**
   * Что панель отдаёт хозяину.
   */
  interface Host {
    /**
     * Текущая реплика по ref.
     */
    ProjectLog.RpLine line(String ref);

    /**
     * Закрыть панель (кнопка «Готово»).
     */
    void close();

    /**
     * Добавить реплику в кадр.
     */
    void addToFrame(ProjectLog.RpLine line);

    /**
     * Фокус ушёл из полей.
     */
    void blurred();

    /**
     * Снять отметку с реплики перед её удалением.
     */
    ProjectState uncheck(ProjectState s, String ref);
  }

  /**
   * setCompact keeps these two in step: the name field always starts 10 px to the right of the
   * channel field's width.
   */
  private int channelW = 76;
  private int nameX = 86;

  private final EditHost edit;
  private final Host host;

  /** null — панель закрыта. */
  private String ref;

  /**
   * Set in open(). For a custom line, customId is the ref with Custom.REF_PREFIX cut off, and it
   * is the key for lookups in the log's custom list.
   */
  private boolean custom;
  private String customId;

  /**
   * Реплика в исходном виде из файла — с ней сравнивается правка. null у своих реплик и у реплик
   * без источника.
   */
  private ProjectLog.RpLine orig;

  /**
   * While menuOpen is true, renderOverlay draws the channel list and the next mouseClicked is used
   * up by the menu.
   */
  private Focus focus = Focus.NONE;
  private boolean menuOpen;

  /**
   * Index of the menu row under the mouse during the last overlay draw, or -1; it is reset on
   * every renderOverlay call.
   */
  private int menuHover = -1;

  /**
   * Each change in either box goes straight to setName or setText, which write a new project state
   * at once.
   */
  private final TextBox name;
  private final TextBox text;
  /**
   * Each slider opens a history gesture when it starts and closes it through end(). Plate and
   * width pass their value directly to applyLine or applyGroup, while size goes through applySize,
   * which may turn the value into INHERIT.
   */
  private final Slider size, plate, width;
  private final Segments align =
          new Segments(L_ALIGN_LEFT, L_ALIGN_CENTER, L_ALIGN_RIGHT);
  private final Segments outline =
          new Segments(L_ON, L_OFF);

  /** Область и высота панели с прошлого кадра — для хит-теста. */
  private int cx, cy, cw, ch;
  /**
   * Screen positions written by layout() during render and read by the hit tests in mouseClicked,
   * mouseReleased, wheel and the menu helpers; before the first render they are all zero.
   */
  private int channelX, channelY;
  private int tryY, addY, btnY, groupY;
  /**
   * renderDone recomputes doneX and doneW from the width of the serif label; link() stores
   * revertW, which limits the clickable width of the revert or delete link.
   */
  private int doneX, doneW, /* ширина ссылки под хит-тест */ revertW;
  private int outlineY;

  /**
   * Every layout() call recomputes both values, including the call made by height() with placement
   * off.
   */
  private boolean inFrame, tryShown;

  /** Что нажато мышью до отпускания. */
  private Object pressed;

  /**
   * Clock time at which the mouse entered the Done button, or -1 while it is outside; the fade-in
   * of the button background is measured from it.
   */
  private long doneHoverSince = -1L;

  /**
   * The panel starts with no line; open() must be called before the edit paths do anything,
   * because they all return early while ref is null.
   */
  LineEditor(EditHost edit, Host host) {
    this.edit = edit;
    this.host = host;
    // Каждая правка поля и каждый ползунок — жест истории.
    this.name = new TextBox(false, 1, L_NAME_PH, v -> setName(v));
    this.text = new TextBox(true, 4, null, v -> setText(v));
    this.size = new Slider(L_SIZE, TextLayout.SIZE_MIN, TextLayout.SIZE_MAX, 5, SIZE_TICKS,
            null, () -> begin("slider.size"), this::applySize, this::end);
    this.plate = new Slider(L_PLATE, 0, 100, 5, null, null,
            () -> begin("slider.plate"),
            v -> applyLine(l -> l.withPlate(v), "slider.plate"), this::end);
    this.width = new Slider(L_WIDTH, 20, 100, 5, null, null,
            () -> begin("slider.width"),
            v -> applyGroup(g -> g.withWidth(v), "slider.width"), this::end);
  }

  /** Плотная вёрстка для узкой колонки: поле канала короче. */
  void setCompact(boolean compact) {
    // Compact mode makes the channel field 64 px wide instead of 76, so the name field moves from
    // x+86 to x+74.
    this.channelW = compact ? 64 : 76;
    this.nameX = channelW + 10;
  }

  boolean isOpen() {
    return ref != null;
  }

  String ref() {
    return ref;
  }

  /**
   * Открыть на реплике.
   */
  void open(ProjectLog.RpLine rp, Focus focus) {
    // Closing first ends any gesture of the previous line while its ref is still set, and it tells
    // the host that focus left the fields.
    close();
    this.ref = rp.ref();
    this.custom = rp.custom();
    // The substring assumes that every custom ref begins with Custom.REF_PREFIX.
    this.customId = custom ? rp.ref().substring(ProjectState.Custom.REF_PREFIX.length()) : null;
    // Custom lines and lines without a source get no unedited copy; edit() then keeps every field
    // instead of only the changed ones.
    this.orig = !custom && rp.source() != null ? original(rp) : null;
    this.name.setValue(rp.name());
    this.text.setValue(rp.text());
    setFocus(focus);
  }

  /** Находит реплику в исходном виде, перечитав её источник за тот же день без правок. */
  private static ProjectLog.RpLine original(ProjectLog.RpLine rp) {
    // The day comes from the line's wall-clock time in the system zone. The source is reread for
    // that day against an empty state named "orig", so no stored edits are applied. The first line
    // with the same ref is returned, or null if there is none.
    LocalDate day = Instant.ofEpochMilli(rp.wallMs())
            .atZone(ZoneId.systemDefault()).toLocalDate();
    var bare = ProjectState.empty("orig", null);
    for (var r : ProjectLog.lines(day, List.of(rp.source()), bare))
      if (r.ref().equals(rp.ref())) return r;
    return null;
  }

  void close() {
    // Does nothing when already closed. Focus is dropped before ref is cleared, because end()
    // matches the gesture key against the ref.
    if (ref == null) return;
    setFocus(Focus.NONE);
    menuOpen = false;
    ref = null;
    orig = null;
  }

  /**
   * Перечитать имя и текст из текущей реплики.
   */
  void resync() {
    // Reads the line through the host; if the line no longer exists, the fields keep their old
    // values.
    if (ref == null) return;
    var rp = host.line(ref);
    if (rp == null) return;
    name.setValue(rp.name());
    text.setValue(rp.text());
  }

  /**
   * Перечитать имя и текст из заданного состояния. Правка, сделанная для другого текста строки,
   * не учитывается.
   */
  void resyncFrom(ProjectState s) {
    // Custom lines are read from their custom record. For file lines, the base is the unedited
    // copy, or the current line if there is no copy.
    if (ref == null || s == null) return;
    if (custom) {
      var c = s.log().customById(customId);
      if (c == null) return;
      name.setValue(c.name());
      text.setValue(c.text());
      return;
    }
    var base = orig != null ? orig : host.line(ref);
    if (base == null) return;
    var e = s.log().edit(ref);
    // An edit whose stored hash differs from the base text hash belongs to other text, so it is
    // dropped and both fields show the base values.
    if (e != null && e.h() != null && !e.h().equals(base.textHash())) e = null;
    // Each field falls back on its own. For example, an edit that holds only a name shows that
    // name together with the base text.
    name.setValue(e != null && e.name() != null ? e.name() : base.name());
    text.setValue(e != null && e.text() != null ? e.text() : base.text());
  }

  Focus focus() {
    return focus;
  }

  /**
   * Фокус в одном из полей панели.
   */
  boolean fieldFocused() {
    return focus != Focus.NONE;
  }

  /**
   * Смена фокуса закрывает текущий жест; уход из полей сообщается хозяину.
   */
  void setFocus(Focus f) {
    // Moving between fields ends the running gesture, so text typed in the name and then in the
    // text becomes two undo steps. blurred() fires only when focus goes from a field to NONE.
    if (f == focus) return;
    boolean had = focus != Focus.NONE;
    end();
    focus = f;
    name.setFocused(f == Focus.NAME);
    text.setFocused(f == Focus.TEXT);
    if (had && f == Focus.NONE) host.blurred();
  }

  boolean menuOpen() {
    return menuOpen;
  }

  void closeMenu() {
    menuOpen = false;
  }

  // --- история ------------------------------------------------------------

  private ProjectStore store() {
    // The store may be null, and every caller checks for that before using it.
    return edit.project();
  }

  /**
   * Начать жест истории с ключом, привязанным к этой реплике.
   */
  private void begin(String what) {
    var p = store();
    // The key looks like "edit.name.<ref>". Nothing happens without a store or an open line.
    if (p != null && ref != null) p.history().beginGesture(what + "." + ref);
  }

  /** Закрыть жест, если он начат для этой реплики. */
  private void end() {
    var p = store();
    if (p == null) return;
    History h = p.history();
    // The gesture is closed only if its key ends in "." plus this ref. Gestures opened for other
    // lines or by other owners stay open.
    if (h.inGesture() && h.gestureKey() != null && ref != null
            && h.gestureKey().endsWith("." + ref)) h.endGesture();
  }

  // --- правка -------------------------------------------------------------

  /**
   * Применить изменение к полям реплики: у своей реплики — напрямую, у файловой — через правку.
   */
  private void applyFields(UnaryOperator<Fields> change, String gesture) {
    // The change function edits a mutable Fields copy, and the result is written back. A custom
    // line is rebuilt field by field and replaced in the log; a file line is turned into a delta
    // by edit(). Nothing is written if the store or the line is missing.
    var p = store();
    var rp = ref == null ? null : host.line(ref);
    if (p == null || rp == null) return;
    if (gesture != null) begin(gesture);

    var s = p.state();
    ProjectState next;
    if (custom) {
      var c = s.log().customById(customId);
      if (c == null) return;
      var f = change.apply(new Fields(c.ch(), c.name(), c.text(), c.tryOk()));
      c = c.withCh(f.ch).withName(f.name).withText(f.text).withTryOk(f.tryOk);
      next = s.withLog(s.log().withCustom(c));
    } else {
      var f = change.apply(new Fields(rp.ch(), rp.name(), rp.text(), rp.tryOk()));
      // The fields come from the line as the host returns it now, and edit() compares them against
      // the unedited copy, not against this line.
      next = s.withLog(s.log().withEdit(ref, edit(rp, f)));
    }
    // Ключ с ref — правки разных реплик не склеиваются в один шаг отмены.
    p.apply(next, gesture == null ? null : gesture + "." + ref);
  }

  /**
   * Правка хранится дельтой — только поля, отличные от исходной реплики; без отличий — null.
   */
  private ProjectState.Edit edit(ProjectLog.RpLine rp, Fields f) {
    // A field is set to null when it equals the unedited copy. Name and text treat null and "" as
    // equal. For example, with an original name "Ann" and only the text changed, the result is
    // Edit(hash, null, null, newText, null).
    var o = orig;
    String ch = o != null && Objects.equals(f.ch, o.ch()) ? null : f.ch;
    String nm = o != null && Objects.equals(nz(f.name), nz(o.name())) ? null : f.name;
    String tx = o != null && Objects.equals(nz(f.text), nz(o.text())) ? null : f.text;
    Boolean tr = o != null && Objects.equals(f.tryOk, o.tryOk()) ? null : f.tryOk;
    // With no differences the result is null. withEdit then receives null, the same value that
    // revert() passes to remove an edit.
    if (ch == null && nm == null && tx == null && tr == null) return null;
    // The edit records the line's current text hash, and resyncFrom later compares against that
    // hash.
    return new ProjectState.Edit(rp.textHash(), ch, nm, tx, tr, Unknown.NONE);
  }

  private static String nz(String s) {
    return s == null ? "" : s;
  }

  /**
   * Поля реплики, изменяемые одной правкой.
   */
  private static final class Fields {
    /**
     * Mutable holder: the change functions assign one field and return the same instance.
     */
    String ch, name, text;
    Boolean tryOk;

    Fields(String ch, String name, String text, Boolean tryOk) {
      this.ch = ch;
      this.name = name;
      this.text = text;
      this.tryOk = tryOk;
    }
  }

  private void setName(String v) {
    applyFields(f -> {
      f.name = v;
      return f;
    }, "edit.name");
  }

  private void setText(String v) {
    applyFields(f -> {
      f.text = v;
      return f;
    }, "edit.text");
  }

  /**
   * Выбрать канал по подписи редактора. Если подпись та же, что у исходного канала реплики,
   * сохраняется сам исходный канал.
   */
  private void setChannel(String uiName) {
    // An editor label with no channel behind it is ignored.
    String ch = ChannelTable.chOfEditor(uiName);
    if (ch == null) return;
    // If the user picks the label of the original channel, the raw original channel is stored
    // back. edit() then sees no channel difference and leaves the channel out of the delta.
    if (orig != null && uiName.equals(ChannelTable.of(orig.ch()).editorChannel()))
      ch = orig.ch();
    final String c = ch;
    // Channel picks are applied without a gesture key.
    applyFields(f -> {
      f.ch = c;
      return f;
    }, null);
  }

  /**
   * Like channel picks, try toggles are applied without a gesture key.
   */
  private void setTry(Boolean v) {
    applyFields(f -> {
      f.tryOk = v;
      return f;
    }, null);
  }

  /**
   * Обводка строки; значение, совпадающее с групповым, хранится как null.
   */
  private void setOutline(boolean on) {
    // Works only for lines that sit in a frame group, and it does nothing when the effective
    // outline already equals on.
    var p = store();
    if (p == null || ref == null) return;
    var g = p.state().text().groupOf(ref);
    if (g == null) return;
    var l = g.lines().get(g.indexOf(ref));
    if (g.outlineOf(l) == on) return;
    // For example, with the group outline on: choosing on stores null, so the line follows the
    // group, and choosing off stores false.
    Boolean own = on == g.outline() ? null : on; // как у группы — своего значения нет
    p.apply(FrameEdits.line(p.state(), ref, x -> x.withOutline(own)), null);
  }

  /**
   * Размер строки; совпадающий с групповым в пикселях кадра хранится как -1.
   */
  private void applySize(int v) {
    // Sizes are compared as output pixels at the current frame height. Two slider values that give
    // the same pixel size as the group size count as equal, and INHERIT is stored, so the line
    // then follows the group.
    var p = store();
    if (p == null || ref == null) return;
    var g = p.state().text().groupOf(ref);
    if (g == null) return;
    // Сравнение в пикселях при текущей высоте кадра.
    int outH = edit.frameH();
    int own = TextLayout.pxOut(v, outH) == TextLayout.pxOut(g.size(), outH) ? ProjectState.Line.INHERIT : v;
    applyLine(l -> l.withSize(own), "slider.size");
  }

  private void applyLine(UnaryOperator<ProjectState.Line> f, String gesture) {
    var p = store();
    if (p == null || ref == null) return;
    // applyLine always builds a gesture key from its argument, while applyGroup also accepts null,
    // which alignment clicks pass.
    p.apply(FrameEdits.line(p.state(), ref, f::apply), gesture + "." + ref);
  }

  private void applyGroup(UnaryOperator<ProjectState.Group> f, String gesture) {
    var p = store();
    if (p == null || ref == null) return;
    p.apply(FrameEdits.group(p.state(), ref, f::apply), gesture == null ? null : gesture + "." + ref);
  }

  /**
   * «Отменить изменения» — снять правку реплики.
   */
  private void revert() {
    // Works only for file lines that have a stored edit. Focus is dropped first, so a typing
    // gesture closes before the edit is removed; resync then reloads the fields from the line as
    // it is now.
    var p = store();
    if (p == null || ref == null || custom) return;
    var s = p.state();
    if (s.log().edit(ref) == null) return;
    setFocus(Focus.NONE);
    p.apply(s.withLog(s.log().withEdit(ref, null)), null);
    resync();
  }

  /**
   * Удалить свою реплику, сняв с неё отметку через {@link Host#uncheck}, и закрыть панель.
   */
  private void deleteCustom() {
    // Works only for custom lines. The host clears the line's check mark on the current state, the
    // custom record is removed by id, and both changes are applied in one step before the host
    // closes the panel.
    var p = store();
    if (p == null || !custom) return;
    var s = host.uncheck(p.state(), ref);
    s = s.withLog(s.log().withoutCustom(customId));
    setFocus(Focus.NONE);
    p.apply(s, null);
    host.close();
  }

  // --- геометрия и отрисовка ---------------------------------------------

  /**
   * Высота панели при ширине {@code w}.
   */
  int height(class_327 font, int w) {
    // Measures without placing anything, but as a side effect it updates inFrame and tryShown.
    return layout(font, 0, 0, w, false);
  }

  /** Считает высоту панели; при {@code place} ещё и расставляет виджеты. */
  private int layout(class_327 font, int x, int y, int w, boolean place) {
    // Worked height, where th is the text box height: a line that is not in a frame and has no try
    // row gives th+145. Inside a frame it gives th+177, and the try row adds 15 in either case.
    var rp = ref == null ? null : host.line(ref);
    var p = store();
    var s = p == null ? null : p.state();
    String chNow = rp == null ? null : rp.ch();
    this.inFrame = s != null && ref != null && s.text().groupOf(ref) != null;
    this.tryShown = "try".equals(chNow);

    // iw is the inner width after 6 px of padding on each side; the text box height depends on it.
    int iw = w - 12, th = text.heightFor(font, iw);
    if (place) {
      channelX = x + 6;
      channelY = y + 16;
      // The name field stretches to 6 px from the right edge.
      name.place(x + nameX, y + 16, w - nameX - 6, 14);
      text.place(x + 6, y + 46, iw, th);
    }
    // Ниже поля текста всё сдвигается вместе с его высотой.
    int yy = y + 46 + th;
    // The try row appears only when the line's channel is "try".
    if (tryShown) {
      yy += 6;
      if (place) tryY = yy;
      yy += 9;
    }
    yy += 6;
    if (place) size.place(x + 6, yy, iw);
    yy += 16;
    if (place) plate.place(x + 6, yy, iw);
    yy += 16;
    if (place) {
      outlineY = yy;
      outline.place(x + 6 + LABEL_W, yy, iw - LABEL_W);
    }
    yy += 14;
    // Lines in a frame get the group label, alignment and width block; other lines get the "add to
    // frame" link instead.
    if (inFrame) {
      yy += 8;
      if (place) groupY = yy;
      yy += 13;
      if (place) align.place(x + 6, yy, iw);
      yy += 18;
      if (place) width.place(x + 6, yy, iw);
      yy += 12;
    } else {
      yy += 8;
      if (place) addY = yy;
      yy += 11;
    }
    yy += 8;
    if (place) btnY = yy;
    yy += 14;
    yy += 6;
    return yy - y;
  }

  /**
   * Draws nothing if the line is gone. layout() runs first, so the positions used in this frame
   * are current, and ch, cx, cy and cw are saved for contains() and dump().
   */
  void render(class_332 ctx, class_327 font, int x, int y, int w,
              int mx, int my) {
    var rp = ref == null ? null : host.line(ref);
    if (rp == null) return;

    this.ch = layout(font, x, y, w, true);
    this.cx = x;
    this.cy = y;
    this.cw = w;
    var s = store() == null ? null : store().state();

    ctx.method_25294(x, y, x + w, y + ch, 0xF0201510);
    ctx.method_25294(x, y, x + 1, y + ch, 0xFF533B2A);
    ctx.method_25294(x + w - 1, y, x + w, y + ch, 0xFF533B2A);
    ctx.method_25294(x, y + ch - 1, x + w, y + ch, 0xFF533B2A);

    // --- канал ----------------------------------------------------------
    var row = ChannelTable.of(rp.ch());
    // The channel can be changed only if its row allows it and its editor label maps back to a
    // channel; mouseClicked repeats the same test.
    boolean channelEditable = row.channelEditable() && ChannelTable.chOfEditor(row.editorChannel()) != null;
    boolean textEditable = row.textEditable();
    // У файловой реплики, источник которой без meta, имя не правится.
    boolean txtOnly = !custom && rp.source() != null && rp.source().meta() == null;

    ctx.method_25303(font, L_CHANNEL, x + 6, y + 6, 0xFFD4AA70);
    ctx.method_25303(font, L_NAME, x + nameX, y + 6, 0xFFD4AA70);

    renderChannelField(ctx, font, row.editorChannel(), channelEditable, mx, my);

    name.setEnabled(!txtOnly);
    // Поле вне фокуса показывает текущее значение реплики.
    if (!name.focused()) name.setValue(rp.name());
    name.render(ctx, font, mx, my);

    boolean todo = "todo".equals(rp.ch());
    ctx.method_25303(font, todo ? L_TEXT_TODO : L_TEXT,
            x + 6, y + 36, 0xFFD4AA70);

    text.setEnabled(textEditable);
    if (!text.focused()) text.setValue(rp.text());
    text.render(ctx, font, mx, my);

    if (tryShown) {
      boolean on = Boolean.TRUE.equals(rp.tryOk());
      // The hover area of the checkbox matches the click test in mouseClicked: LABEL_W wide and 9
      // px high.
      boolean hv = mx >= x + 6 && mx < x + 6 + LABEL_W && my >= tryY && my < tryY + 9;
      VssDraw.checkbox(ctx, x + 6, tryY, on, hv);
      ctx.method_25303(font, L_TRY, x + 6 + 13, tryY + 1, 0xFFCFC5B8);
    }

    // --- настройки линии ------------------------------------------------
    var g = s == null ? null : s.text().groupOf(ref);
    var line = g == null ? null : g.lines().get(g.indexOf(ref));
    // Lines outside a frame group get disabled controls that show 100 for size and 0 for plate.
    size.setEnabled(line != null);
    plate.setEnabled(line != null);
    outline.setEnabled(line != null);
    // Ступени размера зависят от высоты кадра.
    int outH = edit.frameH();
    int[] even = TextLayout.evenSizes(outH);
    // evenSizes can give null, and shownSize then shows the raw size. Otherwise the shown value is
    // the effective size at the current frame height.
    size.setStops(even, shownSize(100, outH, even), SIZE_TICKS, null);
    size.setValue(shownSize(line == null ? 100 : g.sizeOf(line), outH, even));
    plate.setValue(line == null ? 0 : g.plateOf(line));
    size.render(ctx, font, mx, my);
    plate.render(ctx, font, mx, my);

    ctx.method_25303(font, L_OUTLINE, x + 6, outlineY + 3,
            DaldelinTokens.alpha(0xFFCFC5B8, line != null ? 1.0f : 0.32f));
    // Сегмент 0 — «Вкл», 1 — «Выкл».
    boolean on = line == null ? true : g.outlineOf(line);
    outline.render(ctx, font, on ? 0 : 1, mx, my);

    // --- блок «Кадр» ------------------------------------------------------
    if (g != null) {
      // For example, a group of three lines shows the group label followed by 3; a lone line gets
      // the single-line label.
      String gl = g.lines().size() > 1
              ? L_IN_FRAME_GROUP + g.lines().size()
              : L_IN_FRAME_SINGLE;
      ctx.method_25303(font, gl, x + 6, groupY, 0xFFD4AA70);
      int lx = x + 6 + font.method_1727(gl) + 4;
      // The rule after the label is drawn only if there is room before the right padding.
      if (lx < x + w - 6) ctx.method_25294(lx, groupY + 4, x + w - 6, groupY + 5, 0xFF533B2A);

      int ai = 0;
      // If the group's alignment is not in ALIGNS, the first segment is shown.
      for (int i = 0; i < ALIGNS.length; i++) if (ALIGNS[i].equals(g.align())) ai = i;
      align.render(ctx, font, ai, mx, my);
      width.setEnabled(true);
      width.setValue(g.width());
      width.render(ctx, font, mx, my);
    } else {
      link(ctx, font, L_ADD, x + 6, addY, true, false, mx, my, ADD);
    }

    // --- низ ------------------------------------------------------------
    if (custom) {
      // Удаление своей реплики — без подтверждения.
      link(ctx, font, L_DELETE, x + 6, btnY + 2, true, true, mx, my,
              DELETE_KEY);
    } else {
      // The revert link is enabled only while an edit exists for this ref.
      link(ctx, font, L_REVERT, x + 6, btnY + 2,
              s != null && s.log().edit(ref) != null, false, mx, my, REVERT);
    }
    renderDone(ctx, font, mx, my);
  }

  /**
   * Ключ нажатия для «Удалить реплику».
   */
  private static final Object DELETE_KEY = new Object();

  /**
   * Описание раскладки панели для {@link LayoutDump}: только части, видимые в клипе.
   */
  void dump(LayoutDump d, String parent, class_327 font, int clipTop, int clipBottom) {
    // Nothing is written until the panel has been drawn at least once, which is when ch becomes
    // positive. The box is cut to the clip; for example, cy=100 and ch=200 with a clip of 150..250
    // give a box from 150 to 250, 100 px high.
    var rp = ref == null ? null : host.line(ref);
    if (rp == null || ch <= 0) return;
    int top = Math.max(cy, clipTop), bot = Math.min(cy + ch, clipBottom);
    if (top >= bot) return; // панель целиком вне клипа
    String id = "ed";
    d.add(id, parent, cx, top, cw, bot - top);
    // Строка попадает в дамп, только если видна целиком.
    IntPredicate row = yy -> yy >= top && yy + 14 <= bot;
    if (row.test(cy + 6)) {
      d.vanilla(id + ".chLabel", id, font, L_CHANNEL, cx + 6, cy + 6);
      d.vanilla(id + ".nameLabel", id, font, L_NAME, cx + nameX, cy + 6);
    }
    if (row.test(channelY)) {
      String label = ChannelTable.of(rp.ch()).editorChannel();
      String v = VssDraw.ellipsize(font, label, channelW - 24);
      d.add(id + ".k8", id, channelX, channelY, channelW, 14);
      d.vanilla(id + ".k8.value", id + ".k8", font, v,
              channelX + (channelW - font.method_1727(v)) / 2, channelY + 3)
              .ellipsized(!v.equals(label), null);
      name.dump(d, id + ".name", id, font);
    }
    if (row.test(cy + 36)) {
      d.vanilla(id + ".textLabel", id, font,
              "todo".equals(rp.ch()) ? L_TEXT_TODO : L_TEXT, cx + 6, cy + 36);
    }
    // The text box is included when its bottom is inside the clip and its top, 46 px below the
    // panel top, is not above it.
    if (text.bottom() <= bot && cy + 46 >= top) text.dump(d, id + ".text", id, font);
    if (tryShown && row.test(tryY)) {
      d.add(id + ".try", id, cx + 6, tryY, 13 + font.method_1727(L_TRY), 9);
      d.vanilla(id + ".try.label", id + ".try", font, L_TRY, cx + 6 + 13, tryY + 1);
    }
    if (size.top() >= top && size.top() + Slider.H <= bot)
      size.dump(d, id + ".size", id, font);
    if (plate.top() >= top && plate.top() + Slider.H <= bot)
      plate.dump(d, id + ".plate", id, font);
    if (outlineY >= top && outlineY + Segments.H <= bot) {
      d.vanilla(id + ".outlineLabel", id, font, L_OUTLINE, cx + 6, outlineY + 3);
      outline.dump(d, id + ".outline", id, font);
    }
    var p = store();
    var g = p == null ? null : p.state().text().groupOf(ref);
    if (g != null) {
      String gl = g.lines().size() > 1
              ? L_IN_FRAME_GROUP + g.lines().size()
              : L_IN_FRAME_SINGLE;
      if (row.test(groupY)) d.vanilla(id + ".group", id, font, gl, cx + 6, groupY);
      if (align.top() >= top && align.top() + Segments.H <= bot)
        align.dump(d, id + ".align", id, font);
      if (width.top() >= top && width.top() + Slider.H <= bot)
        width.dump(d, id + ".width", id, font);
    } else if (row.test(addY)) {
      d.vanilla(id + ".add", id, font, L_ADD, cx + 6, addY);
    }
    if (row.test(btnY)) {
      d.vanilla(id + ".revert", id, font,
              custom ? L_DELETE : L_REVERT, cx + 6, btnY + 2);
      d.add(id + ".done", id, doneX, btnY + 1, doneW, 11)
              .text(L_DONE, LayoutDump.Font.FENRIS, 11f);
    }
    if (menuOpen) {
      int n = ChannelTable.editorChannels().size();
      // The popup box matches renderOverlay: it starts 15 px below the field and is n*12+4 px
      // high. Five channels, for example, give 64 px.
      d.add(id + ".channels", null, channelX, channelY + 14 + 1, MENU_W, n * MENU_ROW + 4).popup();
    }
  }

  /**
   * Поле канала; стрелки по краям — только у редактируемого канала.
   */
  private void renderChannelField(class_332 ctx, class_327 font,
                                  String label, boolean editable, int mx, int my) {
    int x = channelX, y = channelY;
    ctx.method_25294(x, y, x + channelW, y + 14, 0xFF1A1611);
    // Hover counts only when the field can be edited, so a locked channel never highlights.
    boolean hover = editable && mx >= x && mx < x + channelW && my >= y && my < y + 14;
    // Рамка подсвечена при фокусе на канале или открытом меню.
    int edge = focus != Focus.CHANNEL && !menuOpen
            ? (hover ? 0xFF8C5C18 : 0xFF533B2A) : 0xFFE8823C;
    VssDraw.border(ctx, x, y, channelW, 14, 1, edge);
    if (editable) {
      // The 12 px at each end are the previous and next zones, the same zones that mouseClicked
      // uses.
      boolean hp = hover && mx < x + 12, hn = hover && mx >= x + channelW - 12;
      Icons.draw(ctx, Icons.BACK, x + 3, y + 4, hp ? 0xFFFFC489 : 0xFFE8823C);
      Icons.draw(ctx, Icons.FORWARD, x + channelW - 8, y + 4, hn ? 0xFFFFC489 : 0xFFE8823C);
    }
    // Подпись обрезается по ширине поля.
    String v = VssDraw.ellipsize(font, label, channelW - 24);
    ctx.method_25303(font, v, x + (channelW - font.method_1727(v)) / 2, y + 3,
            editable ? 0xFFE8E2D8 : 0xFF9C958B);
  }

  private void link(class_332 ctx, class_327 font, String s, int x, int y,
                    boolean enabled, boolean danger, int mx, int my, Object key) {
    int w = font.method_1727(s);
    // The width of the revert or delete link is remembered here, and mouseClicked and
    // mouseReleased use it as the hit width.
    if (key == REVERT || key == DELETE_KEY) revertW = w;
    // The hover area reaches 1 px above and 2 px below the 9 px text row.
    boolean hover = enabled && mx >= x && mx < x + w && my >= y - 1 && my < y + 9 + 2;
    // The text moves down 1 px only while the mouse is over the link and the link is the pressed
    // key.
    int dy = hover && pressed == key ? 1 : 0; // сдвиг при нажатии
    int c = danger ? (hover ? 0xFFE07070 : 0xFFC85050) : (hover ? 0xFFFFF6E8 : 0xFFCFC5B8);
    c = DaldelinTokens.alpha(c, enabled ? 1.0f : 0.32f);
    ctx.method_25303(font, s, x, y + dy, c);
    // Подчёркивание у удаления — цветом текста.
    ctx.method_25294(x, y + dy + 9, x + w, y + dy + 9 + 1,
            danger ? c : DaldelinTokens.alpha(0x47E8E2D8, enabled ? 1.0f : 0.32f));
  }

  // --- «Готово» -----------------------------------------------------------

  /**
   * «Готово» шрифтом serif; при наведении плавно проявляется фон кнопки.
   */
  private void renderDone(class_332 ctx, class_327 font, int mx, int my) {
    class_2561 t = DaldelinTokens.serif(L_DONE);
    float sc = DaldelinTokens.serifScale(11f);
    doneW = Math.round(DaldelinTokens.width(font, t, sc));
    // The button is right-aligned 6 px from the panel edge.
    doneX = cx + cw - 6 - doneW;

    boolean hover = doneHovered(mx, my);
    long now = class_156.method_658();
    if (!hover) doneHoverSince = -1L;
    else if (doneHoverSince < 0) doneHoverSince = now;

    int dy = hover && pressed == DONE ? 1 : 0;
    if (hover && DaldelinTokens.plateTextures()) {
      // k rises from 0 to 0.85 over HOVER_FADE_MS. For example, 70 ms after the hover starts, k is
      // 0.5*0.85 = 0.425.
      float k = Math.min(1f, (now - doneHoverSince) / (float) HOVER_FADE_MS) * 0.85f;
      RenderSystem.enableBlend();
      RenderSystem.defaultBlendFunc();
      RenderSystem.setShaderColor(1f, 1f, 1f, k);
      ctx.method_25293(DaldelinTokens.BUTTON_HOVER, doneX - 10, btnY - 2 + dy, doneW + 20, 18,
              0, 0, DaldelinTokens.BUTTON_W, DaldelinTokens.BUTTON_H, DaldelinTokens.BUTTON_W, DaldelinTokens.BUTTON_H);
      // The shader colour is reset and blending turned off, so later drawing is not faded.
      RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
      RenderSystem.disableBlend();
    }
    DaldelinTokens.draw(ctx, font, t, doneX, btnY + 1 + dy, sc, hover ? 0xFFFFF6E8 : 0xFFE8E2D8);
    int ly = btnY + 13 + dy;
    ctx.method_25294(doneX, ly, doneX + doneW, ly + 1, DONE_STROKE);
  }

  private boolean doneHovered(int mx, int my) {
    // The hit area is 4 px wider than the label on each side and runs from btnY-1 to btnY+15.
    return mx >= doneX - 4 && mx < doneX + doneW + 4
            && my >= btnY - 1 && my < btnY + 14 + 1;
  }

  /**
   * Выпадающее меню каналов; рисуется поверх остального.
   */
  void renderOverlay(class_332 ctx, class_327 font, int mx, int my) {
    if (!menuOpen || ref == null) return;
    var rp = host.line(ref);
    if (rp == null) return;
    // The rows start 2 px below the top of the menu, each MENU_ROW high, and the current channel
    // gets a marker.
    List<String> items = ChannelTable.editorChannels();
    String cur = ChannelTable.of(rp.ch()).editorChannel();

    int x = channelX, y = channelY + 14 + 1;
    int h = items.size() * MENU_ROW + 4;
    ctx.method_51448().method_22903();
    ctx.method_51448().method_46416(0.0F, 0.0F, 420.0F);
    ctx.method_25294(x + 3, y + 3, x + MENU_W + 3, y + h + 3, 0x73000000);
    ctx.method_25294(x, y, x + MENU_W, y + h, VssDraw.opaque(0xF0201510));
    VssDraw.border(ctx, x, y, MENU_W, h, 1, 0xFF533B2A);
    // menuHover is rebuilt on every draw, so it shows only the most recent mouse position.
    menuHover = -1;
    for (int i = 0; i < items.size(); i++) {
      int ry = y + 2 + i * MENU_ROW;
      boolean hv = mx >= x + 1 && mx < x + MENU_W - 1 && my >= ry && my < ry + MENU_ROW;
      if (hv) {
        menuHover = i;
        ctx.method_25294(x + 1, ry, x + MENU_W - 1, ry + MENU_ROW, 0xFF4A3822);
      }
      if (items.get(i).equals(cur)) ctx.method_25294(x + 4, ry + 4, x + 7, ry + 7, 0xFFE8823C);
      ctx.method_25303(font, items.get(i), x + 11, ry + 2, hv ? 0xFFFFF6E8 : 0xFFE6D4BA);
    }
    ctx.method_51448().method_22909();
  }

  /**
   * The 2 px top padding is skipped before dividing. For example, my = y+25 gives row 2. Clicks in
   * the padding or outside the rows give -1.
   */
  private int menuItemAt(int mx, int my) {
    List<String> items = ChannelTable.editorChannels();
    int x = channelX, y = channelY + 14 + 1 + 2;
    if (mx < x || mx >= x + MENU_W || my < y || my >= y + items.size() * MENU_ROW) return -1;
    return (my - y) / MENU_ROW;
  }

  /**
   * Covers the whole menu box, padding included.
   */
  private boolean menuContains(int mx, int my) {
    int x = channelX, y = channelY + 14 + 1;
    return mx >= x && mx < x + MENU_W && my >= y && my < y + ChannelTable.editorChannels().size() * MENU_ROW + 4;
  }

  // --- ввод --------------------------------------------------------------

  boolean contains(int mx, int my) {
    // Uses the rectangle from the last render.
    return ref != null && mx >= cx && mx < cx + cw && my >= cy && my < cy + ch;
  }

  /**
   * Checks run in this order: open menu, outside the panel, channel field, name, text; then focus
   * is cleared and the remaining controls are tried. Most actions are only recorded in pressed and
   * run in mouseReleased.
   */
  boolean mouseClicked(class_327 font, int mx, int my) {
    if (ref == null) return false;
    if (menuOpen) {
      // При открытом меню любой клик поглощается: выбор пункта или просто закрытие.
      int i = menuItemAt(mx, my);
      // The menu closes before the pick is applied, so a click on an item both chooses the channel
      // and closes the list.
      menuOpen = false;
      if (i >= 0) setChannel(ChannelTable.editorChannels().get(i));
      if (!menuContains(mx, my) && i < 0) {
        // клик мимо меню только закрывает его
      }
      return true;
    }
    if (!contains(mx, my)) return false;
    var rp = host.line(ref);
    // If the line is gone, the click is still used up.
    if (rp == null) return true;
    var row = ChannelTable.of(rp.ch());
    boolean channelEditable = row.channelEditable() && ChannelTable.chOfEditor(row.editorChannel()) != null;

    if (mx >= channelX && mx < channelX + channelW && my >= channelY && my < channelY + 14) {
      // A click on a locked channel field is used up without focusing it.
      if (!channelEditable) return true;
      setFocus(Focus.CHANNEL);
      // Края поля — соседний канал, центр — меню.
      pressed = mx < channelX + 12 ? CHANNEL_PREV : mx >= channelX + channelW - 12 ? CHANNEL_NEXT : CHANNEL_VALUE;
      return true;
    }
    if (name.enabled() && name.hovered(mx, my)) {
      setFocus(Focus.NAME);
      name.clickAt(font, mx, my);
      return true;
    }
    if (text.enabled() && text.hovered(mx, my)) {
      setFocus(Focus.TEXT);
      text.clickAt(font, mx, my);
      return true;
    }
    // Клик мимо полей снимает фокус.
    setFocus(Focus.NONE);

    if (tryShown && mx >= cx + 6 && mx < cx + 6 + LABEL_W && my >= tryY && my < tryY + 9) {
      pressed = TRY;
      return true;
    }
    // Sliders track their own drag, so no press key is recorded for them.
    if (size.mouseClicked(mx, my) || plate.mouseClicked(mx, my)) return true;
    if (outline.mouseClicked(mx, my)) {
      pressed = OUTLINE;
      return true;
    }
    if (inFrame) {
      if (align.mouseClicked(mx, my)) {
        pressed = ALIGN;
        return true;
      }
      if (width.mouseClicked(mx, my)) return true;
    } else if (mx >= cx + 6 && mx < cx + 6 + 80 && my >= addY - 1 && my < addY + 9 + 2) {
      pressed = ADD;
      return true;
    }
    // Uses revertW from the last draw, over the rows btnY+1 up to btnY+13.
    if (mx >= cx + 6 && mx < cx + 6 + revertW && my >= btnY + 1 && my < btnY + 9 + 4) {
      pressed = custom ? DELETE_KEY : REVERT;
      return true;
    }
    if (doneHovered(mx, my)) {
      pressed = DONE;
      return true;
    }
    // Клик внутри панели поглощается.
    return true;
  }

  void mouseDragged(int mx) {
    // All three sliders receive the x position.
    size.mouseDragged(mx);
    plate.mouseDragged(mx);
    width.mouseDragged(mx);
  }

  boolean mouseReleased(int mx, int my) {
    // The non-short-circuit | makes sure every slider receives its release, even after one of them
    // reports a drag.
    boolean slid = size.mouseReleased() | plate.mouseReleased() | width.mouseReleased();
    Object p = pressed;
    // pressed is cleared before dispatch, so one press acts at most once.
    pressed = null;
    if (p == null || ref == null) return slid;
    if (p == OUTLINE) {
      int i = outline.mouseReleased(mx, my);
      // A release outside every segment does nothing and reports false.
      if (i < 0) return false;
      setOutline(i == 0);
      return true;
    }
    if (p == ALIGN) {
      int i = align.mouseReleased(mx, my);
      if (i >= 0) {
        applyGroup(g -> g.withAlign(ALIGNS[i]), null);
        return true;
      }
      return false;
    }
    // All the remaining actions need the current line.
    var rp = host.line(ref);
    if (rp == null) return false;
    if (p == CHANNEL_PREV || p == CHANNEL_NEXT) {
      cycleChannel(rp, p == CHANNEL_NEXT ? 1 : -1);
      return true;
    }
    if (p == CHANNEL_VALUE) {
      menuOpen = true;
      return true;
    }
    // The try box toggles only if the release is still inside its row vertically; null and false
    // both become true.
    if (p == TRY && my >= tryY && my < tryY + 9) {
      setTry(!Boolean.TRUE.equals(rp.tryOk()));
      return true;
    }
    if (p == ADD) {
      host.addToFrame(rp);
      return true;
    }
    // Revert and delete check only the x range of the link on release.
    if (p == REVERT && mx >= cx + 6 && mx < cx + 6 + revertW) {
      revert();
      return true;
    }
    if (p == DELETE_KEY && mx >= cx + 6 && mx < cx + 6 + revertW) {
      deleteCustom();
      return true;
    }
    if (p == DONE && doneHovered(mx, my)) {
      host.close();
      return true;
    }
    return false;
  }

  /**
   * Колесо над полем канала листает каналы; true — прокрутка поглощена.
   */
  boolean wheel(int mx, int my, double amount) {
    // Only scrolling over the channel field is handled, and it is used up even if the line is
    // gone. A negative amount moves to the next channel.
    if (ref == null || mx < channelX || mx >= channelX + channelW || my < channelY || my >= channelY + 14) return false;
    var rp = host.line(ref);
    if (rp != null) cycleChannel(rp, amount < 0 ? 1 : -1);
    return true;
  }

  /**
   * Соседний канал по кругу.
   */
  private void cycleChannel(ProjectLog.RpLine rp, int dir) {
    // Wraps around with floorMod. For example, with 4 channels, i=0 and dir=-1 give index 3. If
    // the current editor label is not in the list, nothing changes.
    var row = ChannelTable.of(rp.ch());
    if (!row.channelEditable()) return;
    var items = ChannelTable.editorChannels();
    int i = items.indexOf(row.editorChannel());
    if (i < 0) return;
    setChannel(items.get(Math.floorMod(i + dir, items.size())));
  }

  /**
   * When the channel field has focus, no characters are accepted.
   */
  boolean charTyped(char c) {
    return switch (focus) {
      case NAME -> name.charTyped(c);
      case TEXT -> text.charTyped(c);
      default -> false;
    };
  }

  /**
   * When focus is NONE, indexOf gives -1, so Tab lands on CHANNEL and Shift+Tab on NAME (-2 mod 3
   * = 1). CHANNEL is never skipped, even on a locked line.
   */
  boolean keyPressed(int key, int mods) {
    boolean shift = (mods & GLFW.GLFW_MOD_SHIFT) != 0;
    // Tab — по полям, Shift+Tab — обратно.
    if (key == GLFW.GLFW_KEY_TAB) {
      Focus[] order = {Focus.CHANNEL, Focus.NAME, Focus.TEXT};
      int i = Arrays.asList(order).indexOf(focus);
      for (int k = 1; k <= order.length; k++) {
        Focus next = order[Math.floorMod(i + (shift ? -k : k), order.length)];
        // Отключённые поля пропускаются.
        if ((next == Focus.NAME && !name.enabled()) || (next == Focus.TEXT && !text.enabled()))
          continue;
        setFocus(next);
        break;
      }
      return true;
    }
    if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
      // Enter: из имени — в текст, в тексте — закрыть панель, Shift+Enter — перенос строки.
      if (focus == Focus.NAME) setFocus(text.enabled() ? Focus.TEXT : Focus.NONE);
      else if (focus == Focus.TEXT && shift) text.newline();
      else if (focus == Focus.TEXT) host.close();
      else if (focus == Focus.CHANNEL) menuOpen = !menuOpen;
      return true;
    }
    if (focus == Focus.CHANNEL) {
      // Стрелки влево/вправо листают каналы.
      var rp = ref == null ? null : host.line(ref);
      // Any key is consumed while the channel field has focus.
      if (rp != null && (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT)) cycleChannel(rp, key == GLFW.GLFW_KEY_RIGHT ? 1 : -1);
      return true;
    }
    if (focus == Focus.NAME) return name.keyPressed(key, mods);
    if (focus == Focus.TEXT) return text.keyPressed(key, mods);
    return false;
  }

  // --- ключи нажатий -------------------------------------------------------

  private static final Object CHANNEL_PREV = new Object(), CHANNEL_NEXT = new Object(), CHANNEL_VALUE = new Object(),
          TRY = new Object(), ADD = new Object(), REVERT = new Object(), DONE = new Object(),
          ALIGN = new Object(), OUTLINE = new Object();

  /**
   * Центр поля по имени ("channel", "name", "text").
   */
  int[] fieldPoint(String which) {
    // Gives the screen centre of a field; the channel centre is 7 px down the 14 px field. Returns
    // null when closed or for an unknown name.
    if (ref == null) return null;
    return switch (which) {
      case "channel" -> new int[]{channelX + channelW / 2, channelY + 7};
      case "name" -> new int[]{name.x() + name.w() / 2, name.y() + name.h() / 2};
      case "text" -> new int[]{text.x() + text.w() / 2, text.y() + text.h() / 2};
      default -> null;
    };
  }

  /**
   * Точки начала и конца перетаскивания ползунка от текущего значения к {@code value}.
   */
  int[] sliderDrag(String which, int value) {
    // The width slider counts only while the line is in a frame, as last measured by layout(). The
    // result is {fromX, fromY, toX, toY}.
    Slider s = switch (which) {
      case "size" -> size;
      case "plate" -> plate;
      case "width" -> inFrame ? width : null;
      default -> null;
    };
    if (s == null || ref == null) return null;
    int[] from = s.pointOf(s.value()), to = s.pointOf(value);
    return new int[]{from[0], from[1], to[0], to[1]};
  }

  /**
   * Состояние редактора одной строкой.
   */
  String describe() {
    // "edited" is always true for custom lines, and the undo flag asks the history about the
    // current item's number.
    if (ref == null) return "editor=closed";
    var rp = host.line(ref);
    var p = store();
    var s = p == null ? null : p.state();
    var g = s == null ? null : s.text().groupOf(ref);
    var line = g == null ? null : g.lines().get(g.indexOf(ref));
    return String.format(Locale.ROOT,
            "editor=%s custom=%s focus=%s channel=%s ch=%s name='%s' text='%s' try=%s edited=%s"
                    + " inFrame=%s size=%s sizeShown=%s stops=%s plate=%s align=%s width=%s"
                    + " menu=%s undo=%s",
            ref, custom, focus,
            rp == null ? "?" : ChannelTable.of(rp.ch()).editorChannel(),
            rp == null ? "?" : rp.ch(),
            // В фокусе — значение из поля.
            focus == Focus.NAME ? name.value() : rp == null ? "" : nz(rp.name()),
            focus == Focus.TEXT ? text.value() : rp == null ? "" : nz(rp.text()),
            rp == null ? null : rp.tryOk(), rp != null && (rp.edited() || custom),
            g != null, line == null ? "-" : line.size(), size.value(),
            Arrays.toString(TextLayout.evenSizes(edit.frameH())).replace(" ", ""),
            line == null ? "-" : line.plate(), g == null ? "-" : g.align(),
            g == null ? "-" : g.width(), menuOpen,
            p != null && edit.current() != null && p.history().canUndo(edit.current().n()));
  }

  /**
   * Размер, показываемый на шкале: при таблице ступеней — эффективный для высоты кадра.
   */
  private static int shownSize(int size, int outH, int[] even) {
    // Without a table of steps, the size is shown as stored; with one, it is the effective size at
    // the current frame height, rounded.
    return even == null ? size : (int) Math.round(TextLayout.sizeEff(size, outH));
  }

  // --- тексты и метрики --------------------------------------------------

  private static final String[] ALIGNS = {ProjectState.Group.LEFT, ProjectState.Group.CENTER, ProjectState.Group.RIGHT};

  /**
   * Метки на шкале размера.
   */
  private static final int[] SIZE_TICKS = {50, 100, 150, 200};

  /**
   * LABEL_W is the width of the label column: the outline segments start after it, and the try box
   * hit area is that wide.
   */
  private static final int ROW_H = 14, LABEL_W = 60;
  static final int PAD = 6;

  private static final int DONE_STROKE = 0x8CE8823C;
  /**
   * Length of the fade-in of the Done background, in milliseconds.
   */
  private static final long HOVER_FADE_MS = 140L;

  static final String L_CHANNEL = "Канал", L_NAME = "Имя", L_TEXT = "Текст",
          L_TEXT_TODO = "Текст — реплика * действие", L_TRY = "Удачно", L_SIZE = "Размер",
          L_PLATE = "Подложка", L_WIDTH = "Ширина",
          L_ADD = "Добавить в кадр", L_REVERT = "Отменить изменения",
          L_DELETE = "Удалить реплику", L_DONE = "Готово",
          L_NAME_PH = "Имя персонажа", L_OUTLINE = "Обводка", L_ON = "Вкл", L_OFF = "Выкл";

  /**
   * The group size is appended to this label in render and dump.
   */
  private static final String L_IN_FRAME_GROUP = "В кадре · в группе из ";
  private static final String L_IN_FRAME_SINGLE = "В кадре · отдельная строка";
  private static final String L_ALIGN_LEFT = "Слева", L_ALIGN_CENTER = "По центру", L_ALIGN_RIGHT = "Справа";
}
