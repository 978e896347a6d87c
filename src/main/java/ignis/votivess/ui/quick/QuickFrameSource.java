/*
 * Shows the current frame of the quick strip inside the editor viewport, draws the pending,
 * low-VRAM, failed and empty states over it, and lets the user drag the crop box. geometry() fits
 * the frame into the viewport and stores the scale, the picture rectangle, the crop and whether
 * dragging is allowed. The draw methods, the hit tests and the mouse handlers all read these
 * stored fields, so geometry() must run before them on each pass. The retry and remove links fire
 * only on release, and only if the pointer is still over them. A drag takes its sizes from a
 * snapshot made on press and writes the new crop centre into the project inside one history
 * gesture.
 */
package ignis.votivess.ui.quick;

import ignis.votivess.core.Consts;
import ignis.votivess.frame.FrameCrop;
import ignis.votivess.model.ProjectState;
import ignis.votivess.model.ProjectStore;
import ignis.votivess.quick.session.QuickDay;
import ignis.votivess.quick.session.QuickSession;
import ignis.votivess.quick.session.QuickTexture;
import ignis.votivess.ui.Icons;
import ignis.votivess.ui.DaldelinTokens;
import ignis.votivess.ui.VssLayout;
import ignis.votivess.ui.edit.Cursors;
import ignis.votivess.ui.edit.FrameSource;
import ignis.votivess.ui.edit.FrameUnderlay;
import ignis.votivess.ui.edit.FxPanel;
import ignis.votivess.ui.widgets.VssDraw;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

/**
 * Источник кадра для быстрой ленты: картинка, перетаскивание кропа
 * и состояния ожидания/ошибки/пустой ленты.
 */
final class QuickFrameSource implements FrameSource, FrameUnderlay {

  /** Тексты плейсхолдеров и ошибок на месте кадра. */
  static final String PENDING_TEXT = "Проявляю быстрый кадр…";
  /**
   * Used for a frame that failed as "missing", for a MISSING texture, and as the fallback title in
   * renderFailed.
   */
  static final String FAILED_TITLE = "Быстрый кадр не открылся";
  static final String FAILED_TEXT =
      "Файл повреждён или удалён. Реплики и текст сохранены в проекте.";
  static final String FAILED_REMOVE = "Убрать из ленты";
  static final String EMPTY_TITLE = "Быстрых кадров нет";
  static final String EMPTY_TEXT =
      "Слепки этого дня откроются в мастерской после выхода с сервера.";
  static final String EMPTY_TEXT_OFFLINE =
      "Слепки этого дня открываются в мастерской из галереи.";
  static final String NO_PACK = "Без обработки";
  static final String NOT_SNAPPED_TITLE = "Быстрый кадр не снялся";
  static final String UNREAD_TITLE = "Кадр не прочитался";
  static final String UNREAD_TEXT =
      "Файл занят другой программой (антивирус?) или повреждён. Попробуй ещё раз.";
  static final String NO_MEMORY_TEXT =
      "Не хватило памяти, чтобы открыть кадр — закрой лишние программы и открой снова";
  /**
   * renderLowVram tries this long text first and falls back to LOW_VRAM_SHORT when the band is too
   * narrow.
   */
  static final String LOW_VRAM_TEXT =
      "Мало видеопамяти — показана миниатюра, PNG сохранится в полном размере";
  static final String LOW_VRAM_SHORT = "Мало видеопамяти — показана миниатюра";
  /** Действие-повтор на полосе low-VRAM и на плейсхолдере ошибки. */
  static final String RETRY = "ПОВТОРИТЬ";

  /** Подсказки о слепке в записи: на сервере и офлайн. */
  static final String MARKER_ONLINE =
      "Слепок есть в записи — откроется в мастерской после выхода с сервера";
  /**
   * Appended to the failure text only when the frame has a marker; the online or offline variant
   * is picked by session.offline().
   */
  static final String MARKER_OFFLINE =
      "Слепок есть в записи — открой его в мастерской из галереи";
  /** Подпись импортированного скрина. */
  static final String IMPORT_LABEL = "Свой скрин";

  /** Полоса low-VRAM: высота и отступ от краёв (U). */
  private static final int BAND_H = 14;
  /**
   * Horizontal padding inside the low-VRAM band on both sides, counted twice in the width checks.
   */
  private static final int BAND_PAD = 6;
  /** Отступ между текстом/ссылками и действием «ПОВТОРИТЬ». */
  private static final int LINKS_GAP = 16;
  /**
   * Fallback capture size when the frame reports no positive width and height, so the picture box
   * keeps a finite aspect.
   */
  private static final int THUMB_W = 320;
  private static final int THUMB_H = 180;
  /** Яркость кадра в ожидании и при ошибке. */
  private static final float PENDING_BRIGHT = 0.6f;
  private static final float FAILED_BRIGHT = 0.4f;
  /**
   * Spinner side in U; renderPending stacks it, a 6-unit gap and one 9-unit text line.
   */
  private static final int SPIN = 16;

  private final QuickSession session;
  /**
   * Supplies the pack name, the import flag, the import file and the per-frame meta passed to the
   * preview.
   */
  private final FrameFacts facts;

  /**
   * Viewport in U, set by geometry() as the px values divided by the scale; placeholders centre on
   * it and contains() tests against it.
   */
  private int x, y, w, h;
  /** Масштаб в момент геометрии: отрисовка считает в U, геометрия приходит в px вьюпорта. */
  private int geoS = 1;
  /** Картинка в px вьюпорта. */
  private int picW, picH;
  /**
   * Picture origin in viewport px; cursor() compares mx*geoS against it, not U values.
   */
  private int picX, picY;

  /* --- перетаскивание рамки: кроп считается от размера кадра, не от окна вьюшки --- */
  private int geoCapW, geoCapH;
  /**
   * Crop rectangle in frame pixels from the last geometry() pass that had a frame; the preview and
   * press read it.
   */
  private FrameCrop.Rect geoCrop;
  /**
   * Recomputed by every geometry() call, so a drag can only start on a frame that is ready and
   * sized and that has a project state.
   */
  private boolean geoDraggable;
  /**
   * pressed is set by any left press; dragging only after the threshold passes and a history
   * gesture has begun.
   */
  private boolean pressed, dragging;
  private double pressGx, pressGy;
  /**
   * Snapshot taken at press time; the drag maths uses these so a new geometry() pass mid-drag
   * cannot shift the crop under the cursor.
   */
  private ProjectStore dragProject;
  private QuickDay.Frame dragFrame;
  private FrameCrop.Rect dragStart;
  private int dragCapW, dragCapH;
  private int dragPicW, dragPicH;

  /** Действие на плейсхолдере ошибки: «Убрать из ленты» (U-координаты). */
  private int linkX, linkY, linkW;
  /**
   * Cleared at the start of each geometry() and set again only when renderFailed draws the link,
   * so a stale hit zone never reacts.
   */
  private boolean linkShown, linkPressed;
  /** Действие-повтор: «ПОВТОРИТЬ» (U-координаты). */
  private int retryX, retryY, retryW;
  /**
   * Same lifecycle as the link flags: cleared in geometry(), set by drawRetry.
   */
  private boolean retryShown, retryPressed;

  /**
   * Owned here; release() frees its resources.
   */
  private final QuickPreview preview = new QuickPreview();

  /**
   * Keeps the session and facts references for use by every later call.
   */
  QuickFrameSource(QuickSession session, FrameFacts facts) {
    this.session = session;
    this.facts = facts;
  }

  /** Доступна ли глубина кадра сейчас. */
  boolean depthAvailable() {
    // With no frame, nothing needs masking, so depth counts as available.
    var f = session.frame();
    if (f == null) return true; // не о чем маскировать
    // Once the full texture is loaded its own depth flag decides; until then the frame's stored
    // depth flag is used.
    var t = session.textures().full(f.base(), f.n());
    return t == null ? f.depth() : t.hasDepth();
  }

  /** Освобождает ресурсы превью. */
  void release() {
    preview.release();
  }

  /** Отладочная строка превью. */
  String describePreview() {
    return preview.describe();
  }

  @Override
  public FrameSource.Geometry geometry(ProjectState state, int vx, int vy, int vw, int vh) {
    // The scale is clamped to at least 1 so the divisions below cannot divide by zero.
    int s = Math.max(1, VssLayout.scale());
    geoS = s;
    x = vx / s;
    y = vy / s;
    w = vw / s;
    h = vh / s;
    // Reset before any early return so that, with no frame, neither link nor dragging stays live
    // from an earlier layout.
    linkShown = false;
    retryShown = false;
    geoDraggable = false;

    QuickDay.Frame f = session.frame();
    if (f == null) return null;
    // A frame counts as failed if it is marked failed or its texture is broken; both dim the
    // picture and block dragging.
    boolean failed = f.failed() || session.textures().broken(f);

    // размер КАДРА, не вьюшки: миниатюра-заглушка не диктует
    // каркас рамки (иначе кроп ездит при каждой подмене текстуры)
    int capW = f.w() > 0 && f.h() > 0 ? f.w() : THUMB_W;
    int capH = f.w() > 0 && f.h() > 0 ? f.h() : THUMB_H;
    // Fits by width first, then by height if too tall. Example: viewport 400×300 and capture
    // 1920×1080 give ph = round(400*1080/1920) = 225 ≤ 300, so the picture is 400×225 and py = vy
    // + (300-225)/2 = vy + 37.
    int pw = vw, ph = (int) Math.round(vw * (double) capH / capW);
    if (ph > vh) {
      ph = vh;
      pw = (int) Math.round(vh * (double) capW / capH);
    }
    int px = vx + (vw - pw) / 2;
    int py = vy + (vh - ph) / 2;

    // Without a state the default view aspect and no stored crop centre are used.
    String aspect = state == null ? ProjectState.View.DEFAULT.aspect() : state.view().aspect();
    FrameCrop.Rect crop = FrameCrop.rect(capW, capH, aspect, state == null ? null : state.crop(f.n()));

    // Maps the crop from frame pixels to viewport px. Example: crop x 240 in a 1920-wide frame
    // shown 400 px wide gives fx0 = px + round(240*400/1920) = px + 50.
    int fx0 = px + (int) Math.round(crop.x() * (double) pw / capW);
    int fy0 = py + (int) Math.round(crop.y() * (double) ph / capH);
    int fx1 = px + (int) Math.round((crop.x() + crop.w()) * (double) pw / capW);
    int fy1 = py + (int) Math.round((crop.y() + crop.h()) * (double) ph / capH);

    picX = px;
    picY = py;
    picW = pw;
    picH = ph;
    geoCapW = capW;
    geoCapH = capH;
    geoCrop = crop;
    geoDraggable = !failed && !f.pending() && f.w() > 0 && f.h() > 0 && state != null;
    // The last argument is false for a failed frame.
    return new FrameSource.Geometry(px, py, pw, ph, fx0, fy0, fx1, fy1, !failed);
  }

  @Override
  public void drawPicture(class_332 ctx, FrameSource.Geometry g) {
    QuickDay.Frame f = session.frame();
    if (f == null) return;
    QuickTexture tex = session.textures();
    boolean failed = f.failed() || tex.broken(f);
    // No texture view means nothing is drawn this pass.
    var v = tex.view(f);
    if (v == null) return;

    // Failed frames get the darker shade, pending ones the lighter one; -1 is passed otherwise.
    int shade = failed ? VssDraw.shade(FAILED_BRIGHT, 1f)
        : f.pending() ? VssDraw.shade(PENDING_BRIGHT, 1f) : -1;
    // миниатюра не в аспекте кадра: вписываем её целиком и режем бокс под её аспект
    int tx = g.picX(), ty = g.picY(), tw = g.picW(), th = g.picH();
    // For a thumbnail, the box is shrunk to the thumbnail's aspect and centred. Example: frame
    // 1920×1080 and thumbnail 100×100: 1920*100 > 1080*100, so cw = round(th*100/100) = th and the
    // box narrows to a square centred horizontally.
    if (!v.full() && f.w() > 0 && f.h() > 0 && v.w() > 0 && v.h() > 0) {
      // сравнение в long, чтобы произведения размеров не переполнили int
      if ((long) f.w() * v.h() > (long) f.h() * v.w()) {
        int cw = (int) Math.round(th * (double) v.w() / v.h());
        tx += (tw - cw) / 2;
        tw = cw;
      } else {
        int ch = (int) Math.round(tw * (double) v.h() / v.w());
        ty += (th - ch) / 2;
        th = ch;
      }
    }
    VssDraw.texture(ctx, v.id(), tx, ty, tw, th, 0, 0, 1, 1, shade, failed);

    // превью обработки — только на проявленном полном кадре
    if (!failed && !f.pending() && v.full() && geoCrop != null) {
      ProjectStore p = session.project();
      // The project may still be loading (null) or already closed; the preview is skipped then.
      if (p == null || p.isClosed()) return;
      int fw = g.fx1() - g.fx0(), fh = g.fy1() - g.fy0();
      // The preview is drawn only inside the crop box and returns 0 when it has nothing to show.
      int id = preview.texture(f.key(), tex.full(f.base(), f.n()),
          geoCrop, fw, fh, p.state().frame(), facts.meta(f));
      if (id != 0) {
        // UV по Y перевёрнут
        VssDraw.texture(ctx, id, g.fx0(), g.fy0(), fw, fh, 0, 1, 1, 0, -1, false);
      }
    }
  }

  @Override
  public void drawUnderText(class_332 ctx, class_327 font, FrameSource.Geometry g, int mx, int my) {
    QuickDay.Frame f = session.frame();
    // Pending wins over low VRAM; the low-VRAM band needs a geometry to place itself.
    if (f != null && f.pending())
      renderPending(ctx, font);
    else if (f != null && g != null && session.textures().lowVram(f)) renderLowVram(ctx, font, g, mx, my);
  }

  @Override
  public void drawStates(class_332 ctx, class_327 font, FrameSource.Geometry g, int mx, int my) {
    QuickDay.Frame f = session.frame();
    // geometry() returns null when there is no frame, so either null means an empty strip.
    if (g == null || f == null) {
      renderEmpty(ctx, font);
      return;
    }
    // While a frame is pending the failure placeholder is held back even if the frame or texture
    // is already marked bad.
    if (!f.pending() && (f.failed() || session.textures().broken(f)))
      renderFailed(ctx, font, f, mx, my);
  }

  /* ===== подписи ===== */

  private boolean labelsMuted;

  /** Глушит подписи полоски. */
  void muteLabels(boolean mute) {
    // When muted, rightLabel returns null and compactLabel returns an empty string.
    labelsMuted = mute;
  }

  @Override
  public String sizeLabel(ProjectState state) {
    QuickDay.Frame f = session.frame();
    String aspect = state == null ? ProjectState.View.DEFAULT.aspect() : state.view().aspect();
    String id = FrameCrop.Aspect.of(aspect).id;
    // Without known frame dimensions only the aspect id is shown, since the crop size cannot be
    // computed.
    if (f == null || f.w() <= 0 || f.h() <= 0) return id;
    FrameCrop.Rect r = FrameCrop.rect(f.w(), f.h(), aspect, state == null ? null : state.crop(f.n()));
    // Crop size is computed in frame pixels from the stored crop centre, not from the viewport.
    return id + " · " + r.w() + "×" + r.h();
  }

  /** Пакет обработки (или импорт) и подпись обработки кадра. */
  @Override
  public String rightLabel(ProjectState state) {
    if (labelsMuted) return null;
    QuickDay.Frame f = session.frame();
    // A null pack means no label; an empty pack shows NO_PACK, and an imported frame always shows
    // IMPORT_LABEL.
    String pack = f == null ? null : facts.pack(f);
    if (pack == null) return null;
    StringBuilder sb = new StringBuilder(facts.imported(f) ? IMPORT_LABEL
        : pack.isEmpty() ? NO_PACK : pack);
    if (state != null) {
      // When depth is not available, the frame settings passed to the label are first run through
      // QuickPreview.withoutDepthEffects.
      var fr = depthAvailable() ? state.frame()
          : QuickPreview.withoutDepthEffects(state.frame());
      sb.append(FxPanel.processingLabel(fr));
    }
    return sb.toString();
  }

  /** Компактный лейбл — с тем же гейтом labelsMuted. */
  @Override
  public String compactLabel(ProjectState state) {
    return labelsMuted ? "" : FrameSource.super.compactLabel(state);
  }

  /* ===== состояния ===== */

  private void renderPending(class_332 ctx, class_327 font) {
    // Veils the whole viewport, then centres the spinner and text as one block.
    ctx.method_25294(x, y, x + w, y + h, DaldelinTokens.VEIL);
    int total = SPIN + 6 + 9;
    int top = y + (h - total) / 2;
    Icons.spinner(ctx, x + (w - SPIN) / 2, top, SPIN, DaldelinTokens.INK);
    int tw = font.method_1727(PENDING_TEXT);
    ctx.method_25303(font, PENDING_TEXT, x + (w - tw) / 2, top + SPIN + 6, DaldelinTokens.INK);
  }

  /** Заголовок плейсхолдера ошибки по причине; null, если заголовка нет. */
  static String failTitle(QuickDay.Frame f, QuickTexture tex) {
    // For failed frames, reason "missing" gives FAILED_TITLE and any other reason
    // NOT_SNAPPED_TITLE. For a broken texture, no kind or NO_VRAM gives null, MISSING gives
    // FAILED_TITLE, and any other kind UNREAD_TITLE.
    if (f.failed())
      return "missing".equals(f.why()) ? FAILED_TITLE : NOT_SNAPPED_TITLE;
    var b = tex.brokenKind(f);
    return b == null || b == QuickTexture.Broken.NO_VRAM
        ? null : b == QuickTexture.Broken.MISSING ? FAILED_TITLE : UNREAD_TITLE;
  }

  private void renderFailed(class_332 ctx, class_327 font, QuickDay.Frame f, int mx, int my) {
    // kind stays null for frames marked failed, so a failed frame never offers retry.
    var kind = f.failed() ? null : session.textures().brokenKind(f);
    String titleText = failTitle(f, session.textures());
    // A null title from failTitle falls back to FAILED_TITLE here.
    if (titleText == null) titleText = FAILED_TITLE;
    StringBuilder text = new StringBuilder();
    // Frames that failed for a reason other than "missing" show the reason text from QuickDay plus
    // the marker hint; "missing" falls through to FAILED_TEXT.
    if (f.failed() && !"missing".equals(f.why())) {
      text.append(QuickDay.reason(f.why())).append('.');
      if (f.marker() != null)
        text.append(' ').append(session.offline() ? MARKER_OFFLINE : MARKER_ONLINE).append('.');
    } else if (kind == QuickTexture.Broken.UNREADABLE) {
      text.append(UNREAD_TEXT);
    } else if (kind == QuickTexture.Broken.NO_MEMORY) {
      text.append(NO_MEMORY_TEXT).append('.');
    } else {
      text.append(FAILED_TEXT);
    }
    // повтор предлагается только для нечитаемого файла и нехватки памяти
    boolean retry = kind == QuickTexture.Broken.UNREADABLE
        || kind == QuickTexture.Broken.NO_MEMORY;

    class_2561 title = DaldelinTokens.serif(titleText);
    float ts = DaldelinTokens.serifScale(13.0f);
    // Wrap width is the smaller of WRAP and the viewport width less 32 units of margin.
    List<class_5481> body = font.method_1728(class_2561.method_43470(text.toString()), Math.min(WRAP, w - 32));
    int linkH = 11;
    // Block height: icon, 8 gap, 13 title, 6 gap, 9 per body line, 10 gap and the 11-unit link
    // row; the block is centred vertically from this total.
    int total = Icons.CROSS_BIG.h() + 8 + 13 + 6 + body.size() * 9 + 10 + linkH;
    int top = y + (h - total) / 2;
    int cx = x + w / 2;
    Icons.draw(ctx, Icons.CROSS_BIG, cx - Icons.CROSS_BIG.w() / 2, top, DaldelinTokens.DANGER);
    top += Icons.CROSS_BIG.h() + 8;
    DaldelinTokens.drawCentered(ctx, font, title, cx, top, ts, DaldelinTokens.INK);
    top += 19;
    for (class_5481 l : body) {
      ctx.method_35720(font, l, cx - font.method_30880(l) / 2, top, DaldelinTokens.INK2);
      top += 9;
    }
    top += 10;
    linkW = font.method_1727(FAILED_REMOVE);
    // When retry is shown it sits left of the remove link, and the pair is centred as one row.
    int rowW = linkW + (retry ? font.method_1727(RETRY) + LINKS_GAP : 0);
    int lx = cx - rowW / 2;
    if (retry) {
      drawRetry(ctx, font, lx, top, mx, my);
      lx += retryW + LINKS_GAP;
    }
    linkX = lx;
    linkY = top;
    linkShown = true;
    boolean hover = linkHovered(mx, my);
    // A pressed link shifts down one unit, but only while the pointer is still over it.
    int ly = linkY + (linkPressed && hover ? 1 : 0); // +1 вниз, пока нажато
    int color = hover ? DaldelinTokens.DANGER_HI : DaldelinTokens.DANGER;
    ctx.method_25303(font, FAILED_REMOVE, linkX, ly, color);
    // One-unit underline just below the 9-unit text line, in the same colour as the text.
    ctx.method_25294(linkX, ly + 9, linkX + linkW, ly + 9 + 1, color);
  }

  /** «ПОВТОРИТЬ» — ссылка с подчёркиванием и hover-цветом. */
  private void drawRetry(class_332 ctx, class_327 font, int rx, int ry, int mx, int my) {
    // Stores the link position for hit tests; called from both renderFailed and renderLowVram, so
    // the same flags serve both.
    retryW = font.method_1727(RETRY);
    retryX = rx;
    retryY = ry;
    retryShown = true;
    boolean hover = retryHovered(mx, my);
    int dy = retryPressed && hover ? 1 : 0;
    ctx.method_25303(font, RETRY, retryX, retryY + dy, hover ? DaldelinTokens.INK_HI : DaldelinTokens.INK2);
    ctx.method_25294(retryX, retryY + dy + 9, retryX + retryW, retryY + dy + 9 + 1,
        hover ? DaldelinTokens.INK_HI : DaldelinTokens.UNDERLINE);
  }

  /**
   * Кадр показан миниатюрой из-за нехватки видеопамяти:
   * полоска-совет снизу картинки с действием «ПОВТОРИТЬ».
   */
  private void renderLowVram(class_332 ctx, class_327 font, FrameSource.Geometry g, int mx, int my) {
    // The band is laid out in U, so the px geometry is divided by the scale stored at geometry
    // time.
    int s = Math.max(1, geoS);
    int px0 = g.picX() / s, px1 = (g.picX() + g.picW()) / s;
    int py1 = (g.picY() + g.picH()) / s;
    int bw = px1 - px0;
    int retryWidth = font.method_1727(RETRY);
    String text = LOW_VRAM_TEXT;
    // Three steps: full text, short text, then the short text ellipsized to the leftover width,
    // clamped at 0.
    if (2 * BAND_PAD + font.method_1727(text) + LINKS_GAP + retryWidth > bw) text = LOW_VRAM_SHORT;
    if (2 * BAND_PAD + font.method_1727(text) + LINKS_GAP + retryWidth > bw)
      text = VssDraw.ellipsize(font, text, Math.max(0, bw - 2 * BAND_PAD - LINKS_GAP - retryWidth));
    // The band sits at the bottom edge of the picture, BAND_H units high.
    int by = py1 - BAND_H;
    ctx.method_25294(px0, by, px1, py1, DaldelinTokens.VEIL);
    // Centres the 9-unit line in the band: (14-9)/2 + 1 = 3 units from the band top.
    int ty = by + (BAND_H - 9) / 2 + 1;
    ctx.method_25303(font, text, px0 + BAND_PAD, ty, DaldelinTokens.INK2);
    drawRetry(ctx, font, px1 - BAND_PAD - retryWidth, ty, mx, my);
  }

  private boolean retryHovered(int mx, int my) {
    // Hit zone runs from one unit above the text to two below its 9-unit line, covering the
    // underline and press shift.
    return retryShown && mx >= retryX && mx < retryX + retryW
        && my >= retryY - 1 && my < retryY + 9 + 2;
  }

  private void renderEmpty(class_332 ctx, class_327 font) {
    class_2561 title = DaldelinTokens.serif(EMPTY_TITLE);
    float ts = DaldelinTokens.serifScale(16.0f);
    List<class_5481> body = font.method_1728(
        class_2561.method_43470(session.offline() ? EMPTY_TEXT_OFFLINE : EMPTY_TEXT),
        Math.min(WRAP, w - 32));
    // 24 units for the title, then 9 per wrapped body line.
    int total = 24 + body.size() * 9;
    int top = y + (h - total) / 2;
    int cx = x + w / 2;
    DaldelinTokens.drawCentered(ctx, font, title, cx, top, ts, DaldelinTokens.INK);
    top += 24;
    for (class_5481 l : body) {
      ctx.method_35720(font, l, cx - font.method_30880(l) / 2, top, DaldelinTokens.INK2);
      top += 9;
    }
  }

  /** Максимальная ширина переноса текста плейсхолдеров. */
  private static final int WRAP = 360;

  private boolean linkHovered(int mx, int my) {
    // Unlike retry, the zone starts at linkY itself and extends two units below the text line.
    return linkShown && mx >= linkX && mx < linkX + linkW
        && my >= linkY && my < linkY + 9 + 2;
  }

  private boolean contains(int mx, int my) {
    // Tests the U viewport from the last geometry().
    return mx >= x && mx < x + w && my >= y && my < y + h;
  }

  /* ===== мышь ===== */

  @Override
  public boolean clickLink(int mx, int my) {
    // Retry is checked first; both links only arm on press and act on release.
    if (retryHovered(mx, my)) {
      retryPressed = true;
      return true; // нажатое состояние до отпускания
    }
    if (!linkHovered(mx, my)) return false;
    linkPressed = true;
    return true;
  }

  @Override
  public boolean pressEmpty(double gx, double gy, int button, boolean shift) {
    // Any left press on empty space is claimed even if no drag can start.
    if (button != 0) return false; // только левая кнопка
    pressed = true;
    pressGx = gx;
    pressGy = gy;
    // The drag snapshot is taken only for a draggable frame; otherwise dragProject stays null and
    // dragEmpty ignores movement.
    if (geoDraggable && geoCrop != null) {
      dragProject = session.project();
      dragFrame = session.frame();
      dragStart = geoCrop;
      dragCapW = geoCapW;
      dragCapH = geoCapH;
      // Picture size is clamped to 1 because dragEmpty divides by it.
      dragPicW = Math.max(1, picW);
      dragPicH = Math.max(1, picH);
    }
    return true;
  }

  /**
   * Тянем рамку: дельта курсора в физ. px окна переводится в px кадра
   * через размеры на момент нажатия. Порог дрожи — 4 единицы матрицы.
   */
  @Override
  public boolean dragEmpty(double gx, double gy) {
    if (!pressed) return false;
    if (dragProject == null) return true; // тянуть нечего
    QuickDay.Frame f = session.frame();
    // проект сменился/закрылся или кадр другой — жест прекращаем без применения
    if (session.project() != dragProject || dragProject.isClosed()
        || f == null || !f.key().equals(dragFrame.key())) {
      cancelGesture();
      return true;
    }
    if (!dragging) {
      // Distance is measured in U via the matrix scale; a non-positive scale counts as 1.
      double k = VssLayout.matrixScale();
      double du = Math.hypot(gx - pressGx, gy - pressGy) / (k <= 0 ? 1 : k);
      if (du < Consts.DRAG_U) return true;
      // без запаса по осям жест истории не начинаем
      if (!slackX(dragStart, dragCapW) && !slackY(dragStart, dragCapH)) return true;
      dragProject.history().beginGesture("quick.crop");
      dragging = true;
    }
    double phys = class_310.method_1551().method_22683().method_4495();
    // Delta to frame pixels: a 10-unit move with factor 2, capture width 1920 and picture width
    // 400 gives 10*2*1920/400 = 96 frame px.
    double dx = (gx - pressGx) * phys * dragCapW / dragPicW;
    double dy = (gy - pressGy) * phys * dragCapH / dragPicH;
    // Keeps the rectangle inside the frame; if the crop is as wide as the frame the range
    // collapses to 0.
    int nx = clamp((int) Math.round(dragStart.x() + dx), 0, dragCapW - dragStart.w());
    int ny = clamp((int) Math.round(dragStart.y() + dy), 0, dragCapH - dragStart.h());
    // The project stores a crop centre, not a corner, so the moved rectangle is converted back
    // before applying.
    double[] c = FrameCrop.center(new FrameCrop.Rect(nx, ny, dragStart.w(),
        dragStart.h()), dragCapW, dragCapH);
    ProjectState st = dragProject.state();
    // Each move applies a new state under the same "quick.crop" key inside the gesture opened
    // above.
    dragProject.apply(st.withCrop(dragFrame.n(), new ProjectState.Vec2(c[0], c[1])),
        "quick.crop");
    return true;
  }

  @Override
  public boolean releaseEmpty(double gx, double gy) {
    if (retryPressed) {
      retryPressed = false;
      // Act only if released over the same control, tested in U.
      if (retryHovered(VssLayout.toU(gx), VssLayout.toU(gy))) session.retryCurrent();
      return true;
    }
    if (linkPressed) {
      linkPressed = false;
      if (linkHovered(VssLayout.toU(gx), VssLayout.toU(gy))) session.removeCurrent();
      return true;
    }
    if (!pressed) return true;
    // A press with no drag returns false; a finished drag returns true.
    boolean click = !dragging;
    cancelGesture();
    return !click;
  }

  @Override
  public boolean wheelEmpty(double gx, double gy, double amount) {
    // Wheel events are never handled here.
    return false;
  }

  @Override
  public Cursors.Kind cursor(double gx, double gy) {
    // During a drag the cursor follows the snapshot, not the current geometry.
    if (dragging && dragStart != null)
      return of(slackX(dragStart, dragCapW), slackY(dragStart, dragCapH));
    int mx = VssLayout.toU(gx), my = VssLayout.toU(gy);
    if (geoDraggable && geoCrop != null && contains(mx, my)) {
      // проверка попадания в картинку — в px вьюпорта, не в U
      int pxm = mx * geoS, pym = my * geoS;
      if (pxm >= picX && pxm < picX + picW && pym >= picY && pym < picY + picH)
        return of(slackX(geoCrop, geoCapW), slackY(geoCrop, geoCapH));
      return Cursors.Kind.ARROW;
    }
    return Cursors.Kind.ARROW;
  }

  @Override
  public void cancelGesture() {
    // The history gesture is closed only if it was opened and the project is still open.
    if (dragging && dragProject != null && !dragProject.isClosed())
      dragProject.history().endGesture();
    pressed = false;
    dragging = false;
    dragProject = null;
    dragFrame = null;
    dragStart = null;
  }

  /** Курсор по осям, вдоль которых у рамки есть запас. */
  private static Cursors.Kind of(boolean slackX, boolean slackY) {
    if (slackX && slackY) return Cursors.Kind.ALL;
    if (slackX) return Cursors.Kind.HRESIZE;
    if (slackY) return Cursors.Kind.VRESIZE;
    return Cursors.Kind.ARROW;
  }

  private static boolean slackX(FrameCrop.Rect r, int capW) {
    return r.w() < capW;
  }

  private static boolean slackY(FrameCrop.Rect r, int capH) {
    return r.h() < capH;
  }

  private static int clamp(int v, int lo, int hi) {
    // Example with lo 0, hi 840: -5 becomes 0 and 2000 becomes 840; if hi is below lo, the result
    // is lo.
    return v < lo ? lo : Math.min(v, Math.max(lo, hi));
  }

  int[] removePoint() {
    // Centre of the remove link, 4 units down the text line, or null when it was not drawn.
    return linkShown ? new int[]{linkX + linkW / 2, linkY + 4} : null;
  }

  int[] retryPoint() {
    // Same for retry: its centre, or null when not shown.
    return retryShown ? new int[]{retryX + retryW / 2, retryY + 4} : null;
  }

  /** Отладочный дамп состояния ленты и кадра. */
  String describe() {
    QuickDay.Frame f = session.frame();
    ProjectStore p = session.project();
    QuickDay day = session.day();
    var b = f == null ? null : session.textures().brokenKind(f);
    // A broken texture overrides the frame state and is reported as FAILED.
    String head = "frames=" + (day == null ? 0 : day.size())
        + " state=" + (f == null ? "NONE" : session.textures().broken(f) ? "FAILED" : f.state().name())
        + (f != null && f.why() != null ? " why=" + f.why() : "")
        + (b != null ? " broken=" + b : "")
        + (f != null && facts.imported(f) ? " import='" + facts.importFile(f) + "'" : "") + " ";
    return head + describeFrame(f, p);
  }

  private String describeFrame(QuickDay.Frame f, ProjectStore p) {
    if (f == null) return "frame=none";
    if (p == null) return "frame=" + f.key() + " project=loading";
    ProjectState st = p.state();
    ProjectState.Vec2 c = st.crop(f.n());
    String rect = f.w() > 0 && f.h() > 0
        ? FrameCrop.rect(f.w(), f.h(), st.view().aspect(), c).toString() : "cap?";
    return "frame=" + f.key()
        + " aspect=" + FrameCrop.Aspect.of(st.view().aspect()).id
        + " crop=" + (c == null ? "center" : String.format(Locale.ROOT, "(%.4f,%.4f)", c.x(), c.y()))
        + " rect=" + rect
        + " cap=" + f.w() + "x" + f.h()
        + " dragging=" + dragging
        + " undo=" + p.history().canUndo(f.n())
        + " redo=" + p.history().canRedo(f.n());
  }
}
