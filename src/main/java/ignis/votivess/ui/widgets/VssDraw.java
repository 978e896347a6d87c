package ignis.votivess.ui.widgets;

import com.mojang.blaze3d.systems.RenderSystem;

import ignis.votivess.DaldelinSS;
import ignis.votivess.ui.Icons;
import ignis.votivess.ui.DaldelinTokens;
import ignis.votivess.ui.VssLayout;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5250;
import net.minecraft.class_5481;
import net.minecraft.class_5944;
import net.minecraft.class_757;

import org.joml.Matrix4f;

/**
 * Графические примитивы DaldelinSS: текстуры со своим шейдером, рамки, тултипы,
 * плашки-уведомления и вложенные клип-области.
 */
public final class VssDraw
{
  private VssDraw() {}

  /** Id серого шейдера. */
  private static final class_2960 GRAY_ID =
      class_2960.method_60655("votivess", "gray_tex");

  private static class_5944 gray;
  private static boolean registered;

  /** Тултип: внутренние отступы и ширина переноса строк. */
  private static final int TIP_PAD_X = 4;
  private static final int TIP_PAD_Y = 3;
  private static final int TIP_WRAP = 220;

  /** Смещение по Z для слоя «поверх всего» (тултипы). */
  public static final float Z_OVER = 400f;

  /**
   * Регистрация шейдера {@code gray_tex} (один раз). Ссылка на шейдер обновляется при каждой
   * его загрузке.
   */
  public static void registerShaders()
  {
    if (registered)
      return;
    registered = true;
    // The callback runs on every shader reload, so gray always points to the current instance. The
    // registered flag only stops the listener from being added twice.
    CoreShaderRegistrationCallback.EVENT.register(ctx ->
        ctx.register(GRAY_ID, class_290.field_1585, shader -> {
          gray = shader;
          DaldelinSS.LOG.debug("DaldelinSS: шейдер {} загружен", GRAY_ID);
        }));
  }

  /**
   * Текстура по идентификатору: {@code (x,y,w,h)} в GUI-координатах, {@code u0..v1} — UV.
   * {@code argb} — тинт 0xAARRGGBB, {@code grayed} — рисовать серым шейдером.
   * При пустом размере или нулевой альфе ничего не рисует.
   */
  public static void texture(class_332 ctx, class_2960 tex,
                             int x, int y, int w, int h,
                             float u0, float v0, float u1, float v1,
                             int argb, boolean grayed)
  {
    if (w <= 0 || h <= 0 || (argb >>> 24) == 0)
      return;
    // Pending batched GUI geometry is flushed before the shader texture and state change, so
    // earlier draws keep their own state.
    ctx.method_51452();
    RenderSystem.setShaderTexture(0, tex);
    quad(ctx, x, y, w, h, u0, v0, u1, v1, argb, grayed);
  }

  /**
   * То же для текстуры по GL-id. {@code glId == 0} — текстуры нет, рисовать нечего.
   */
  public static void texture(class_332 ctx, int glId,
                             int x, int y, int w, int h,
                             float u0, float v0, float u1, float v1,
                             int argb, boolean grayed)
  {
    if (glId == 0 || w <= 0 || h <= 0 || (argb >>> 24) == 0)
      return;
    ctx.method_51452();
    RenderSystem.setShaderTexture(0, glId);
    quad(ctx, x, y, w, h, u0, v0, u1, v1, argb, grayed);
  }

  /**
   * Один текстурированный прямоугольник: выбрать шейдер, при неполной альфе включить
   * смешивание, задать тинт, нарисовать и вернуть цвет шейдера по умолчанию.
   */
  private static void quad(class_332 ctx, int x, int y, int w, int h,
                           float u0, float v0, float u1, float v1, int argb, boolean grayed)
  {
    // Before the gray shader has loaded, gray is null and the quad is drawn with the ordinary
    // position-texture shader, so grayed icons come out in colour rather than being skipped.
    class_5944 g = grayed ? gray : null;
    if (g != null)
      RenderSystem.setShader(() -> g);
    else
      RenderSystem.setShader(class_757::method_34542);
    // Blending is enabled only for partial alpha and turned off again afterwards, so fully opaque
    // quads leave the blend state as they found it.
    boolean blend = (argb >>> 24) != 255;
    if (blend)
    {
      RenderSystem.enableBlend();
      RenderSystem.defaultBlendFunc();
    }
    // The tint is passed through the shader colour and reset to white after the draw; otherwise
    // every later textured draw would inherit this tint.
    RenderSystem.setShaderColor(((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f,
        (argb & 0xFF) / 255f, (argb >>> 24) / 255f);
    Matrix4f m = ctx.method_51448().method_23760().method_23761();
    class_287 b = class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1585);
    // The vertices go counter-clockwise in screen order: top-left, bottom-left, bottom-right,
    // top-right. They use the current pose matrix, so pose translations such as Z_OVER apply.
    b.method_22918(m, x, y, 0f).method_22913(u0, v0);
    b.method_22918(m, x, y + h, 0f).method_22913(u0, v1);
    b.method_22918(m, x + w, y + h, 0f).method_22913(u1, v1);
    b.method_22918(m, x + w, y, 0f).method_22913(u1, v0);
    class_286.method_43433(b.method_60800());
    RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    if (blend)
      RenderSystem.disableBlend();
  }

  /**
   * Серый цвет 0xAARRGGBB из яркости {@code level} и альфы {@code alpha}; обе обрезаются
   * до 0..1.
   */
  public static int shade(float level, float alpha)
  {
    // With level 0.5 the value is round(127.5) = 128, which gives 0x808080 plus the alpha byte.
    int v = Math.round(Math.max(0f, Math.min(1f, level)) * 0xFF);
    int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 0xFF);
    return a << 24 | v << 16 | v << 8 | v;
  }

  /** Рамка толщиной {@code t} внутри прямоугольника. */
  public static void border(class_332 ctx, int x, int y, int w, int h, int t, int color)
  {
    // t is not checked against the size; when t exceeds half of w or h, the side bars have
    // negative height and the edges overlap.
    if (w <= 0 || h <= 0)
      return;
    ctx.method_25294(x, y, x + w, y + t, color); // верх
    ctx.method_25294(x, y + h - t, x + w, y + h, color); // низ
    ctx.method_25294(x, y + t, x + t, y + h - t, color); // лево
    ctx.method_25294(x + w - t, y + t, x + w, y + h - t, color); // право
  }

  /** 9×9: вкл — заливка и галочка, выкл — рамка (без наведения полупрозрачная). */
  public static void checkbox(class_332 ctx, int x, int y, boolean on, boolean hover)
  {
    if (on)
    {
      ctx.method_25294(x, y, x + 9, y + 9, hover ? 0xFFFFC489 : 0xFFE8823C);
      Icons.draw(ctx, Icons.CHECK, x + 1, y + 2, 0xFF1A0E06);
    }
    else
      border(ctx, x, y, 9, 9, 1, hover ? 0xFFFFF6E8 : 0x73E8E2D8);
  }

  /**
   * Тултип с подложкой и рамкой. {@code fieldW/H} — границы области: не влезающий справа или
   * снизу тултип переносится на другую сторону курсора. Текст со знаком № рисуется построчно
   * через {@link Icons#drawWithNumero}.
   */
  public static void tooltip(class_332 ctx, class_327 font, class_2561 text,
                             int mx, int my, int fieldW, int fieldH)
  {
    // Texts containing № take a separate path because their width comes from Icons.widthWithNumero
    // rather than from the font's own wrapping. That path is used only when every row fits
    // TIP_WRAP; otherwise the text falls back to normal wrapping.
    List<String> rows = numeroRows(font, text);
    if (rows != null)
    {
      // Строки со знаком № рисуются своим путём, с цветом каждой строки
      List<Integer> colors = new ArrayList<>();
      // Only the colours are needed here; the rows come from numeroRows, which splits the text the
      // same way, so the indices match.
      splitRows(text, new ArrayList<>(), colors);
      numeroTooltip(ctx, font, rows, colors, mx, my, fieldW, fieldH);
      return;
    }
    List<class_5481> lines = font.method_1728(text, TIP_WRAP);
    if (lines.isEmpty())
      return;
    // tooltipRect returns null only for an empty line list, which was already handled above, so r
    // is not null here.
    var r = tooltipRect(font, text, mx, my, fieldW, fieldH);
    int x = r[0], y = r[1], w = r[2], h = r[3];
    ctx.method_51448().method_22903();
    // The tooltip is pushed up by Z_OVER inside its own pose push/pop so that it lands above other
    // GUI layers, and the shift does not leak out.
    ctx.method_51448().method_46416(0, 0, Z_OVER);
    ctx.method_25294(x, y, x + w, y + h, opaque(0xF0201510));
    border(ctx, x, y, w, h, 1, 0xFF533B2A);
    int ty = y + TIP_PAD_Y;
    for (var l : lines)
    {
      ctx.method_51430(font, l, x + TIP_PAD_X, ty, 0xFFE6D4BA, true);
      // Each row is 9 pixels high. The rectangle height is rows·9 + 2·TIP_PAD_Y − 1; for example,
      // 2 rows give 18 + 6 − 1 = 23.
      ty += 9;
    }
    ctx.method_51448().method_22909();
  }

  /**
   * Делит компонент на строки по переводу строки. Цвет строки — цвет её первого непустого
   * окрашенного сегмента, иначе цвет текста по умолчанию.
   */
  private static void splitRows(class_2561 text, List<String> rows, List<Integer> colors)
  {
    StringBuilder cur = new StringBuilder();
    Integer[] color = { null }; // цвет текущей строки — из первого окрашенного сегмента
    text.method_27658((style, str) -> {
      // Each styled segment can hold several line breaks; every '\n' closes the current row, and
      // the text after the last one carries over to the next segment.
      for (int s = 0, n;; s = n + 1)
      {
        n = str.indexOf('\n', s);
        String part = n < 0 ? str.substring(s) : str.substring(s, n);
        // A row's colour is taken from its first non-empty segment that has a colour; uncoloured
        // segments before it do not fix the default.
        if (!part.isEmpty() && color[0] == null && style.method_10973() != null)
          color[0] = 0xFF000000 | style.method_10973().method_27716();
        cur.append(part);
        if (n < 0)
          break;
        rows.add(cur.toString());
        colors.add(color[0] == null ? 0xFFE6D4BA : color[0]);
        cur.setLength(0);
        color[0] = null;
      }
      return Optional.empty();
    }, class_2583.field_24360);
    // The last row is always added, even when it is empty, so there is always one more row than
    // there are '\n' characters.
    rows.add(cur.toString());
    colors.add(color[0] == null ? 0xFFE6D4BA : color[0]);
  }

  private static void numeroTooltip(class_332 ctx, class_327 font, List<String> rows,
                                    List<Integer> colors, int mx, int my, int fieldW, int fieldH)
  {
    int tw = 0;
    for (var r : rows)
      tw = Math.max(tw, Icons.widthWithNumero(font, r));
    var rect = place(tw + TIP_PAD_X * 2, rows.size() * 9 + TIP_PAD_Y * 2 - 1,
        mx, my, fieldW, fieldH);
    int x = rect[0], y = rect[1], w = rect[2], h = rect[3];
    ctx.method_51448().method_22903();
    ctx.method_51448().method_46416(0, 0, Z_OVER);
    ctx.method_25294(x, y, x + w, y + h, opaque(0xF0201510));
    border(ctx, x, y, w, h, 1, 0xFF533B2A);
    for (int i = 0; i < rows.size(); i++)
      Icons.drawWithNumero(ctx, font, rows.get(i), x + TIP_PAD_X, y + TIP_PAD_Y + i * 9,
          colors.get(i));
    ctx.method_51448().method_22909();
  }

  /** Прямоугольник тултипа {@code {x,y,w,h}} либо {@code null}, если строк нет. */
  public static int[] tooltipRect(class_327 font, class_2561 text, int mx, int my,
                                  int fieldW, int fieldH)
  {
    // This must compute the same geometry as tooltip(), so that hit-testing and drawing agree.
    List<String> rows = numeroRows(font, text);
    int tw = 0, n;
    if (rows != null)
    {
      for (var r : rows)
        tw = Math.max(tw, Icons.widthWithNumero(font, r));
      n = rows.size();
    }
    else
    {
      List<class_5481> lines = font.method_1728(text, TIP_WRAP);
      if (lines.isEmpty())
        return null;
      for (var l : lines)
        tw = Math.max(tw, font.method_30880(l));
      n = lines.size();
    }
    return place(tw + TIP_PAD_X * 2, n * 9 + TIP_PAD_Y * 2 - 1, mx, my, fieldW, fieldH);
  }

  /** Строки для рисования со знаком № либо {@code null}: знака нет или строка шире переноса. */
  private static List<String> numeroRows(class_327 font, class_2561 text)
  {
    if (text.getString().indexOf('\u2116') < 0)
      return null;
    List<String> rows = new ArrayList<>();
    splitRows(text, rows, new ArrayList<>());
    for (var r : rows)
      if (Icons.widthWithNumero(font, r) > TIP_WRAP)
        return null;
    return rows;
  }

  private static int[] place(int w, int h, int mx, int my, int fieldW, int fieldH)
  {
    // The tooltip is placed 8 px to the right of and 12 px below the cursor. If it crosses the 2
    // px edge margin, it flips to the left or above the cursor, clamped so that it starts no less
    // than 2 px from the edge.
    int x = mx + 8, y = my + 12;
    if (x + w > fieldW - 2)
      x = Math.max(2, mx - 8 - w); // правый хвост — левее курсора
    if (y + h > fieldH - 2)
      y = Math.max(2, my - 4 - h); // нижний — выше
    return new int[] { x, y, w, h };
  }

  /** Подсказка: основной текст и, если задан, ключ в скобках бледнее. */
  public static class_2561 tip(String main, String key)
  {
    class_5250 t = class_2561.method_43470(main).method_27694(s -> s.method_36139(0xE6D4BA));
    if (key != null)
      t.method_10852(class_2561.method_43470(" (" + key + ")").method_27694(s -> s.method_36139(0x9E8C6E)));
    return t;
  }

  // ---------- плашки-уведомления ----------

  /** Делает цвет непрозрачным: альфа 0xFF. */
  public static int opaque(int argb)
  {
    return 0xFF000000 | argb;
  }

  /** Плашка ошибки с крестиком. Возвращает ширину плашки. */
  public static int errorPlate(class_332 ctx, class_327 font, String text, int x, int y, float alpha)
  {
    int w = plateWidth(font, text);
    ctx.method_25294(x, y, x + w, y + PLATE_H, DaldelinTokens.alpha(opaque(0xE81E1812), alpha));
    border(ctx, x, y, w, PLATE_H, 1, DaldelinTokens.alpha(0xFF533B2A, alpha));
    Icons.draw(ctx, Icons.CROSS, x + 5, y + (PLATE_H - Icons.CROSS.h()) / 2,
        DaldelinTokens.alpha(0xFFC85050, alpha));
    // почти прозрачную плашку рисуем без текста
    if (alpha >= 0.05f)
      Icons.drawWithNumero(ctx, font, text, x + PLATE_TEXT_X, y + PLATE_TEXT_Y, DaldelinTokens.alpha(0xFFE8E2D8, alpha));
    return w;
  }

  private static final int PLATE_H = 14;
  private static final int PLATE_TEXT_X = 17; // за значком
  private static final int PLATE_TEXT_Y = 3;
  private static final int PLATE_PAD_R = 6; // отступ справа после текста
  private static final int PLATE_LINK_GAP = 8;
  private static final int PLATE_CHECK_W = 11; // ширина галочки перед ссылкой

  /** Высота плашки нотиса. */
  public static int plateHeight()
  {
    return PLATE_H;
  }

  private static final ArrayDeque<int[]> SCISSORS = new ArrayDeque<>();

  /**
   * Клип-область {@code x1,y1}–{@code x2,y2} в GUI-координатах. Вложенная область
   * пересекается с внешней; области хранятся стеком.
   */
  public static void scissor(class_332 ctx, int x1, int y1, int x2, int y2)
  {
    // Pending batched GUI draws are flushed first so that they are not clipped by the new area.
    ctx.method_51452();
    int s = VssLayout.scale();
    int fbH = class_310.method_1551().method_22683().method_4506();
    // GL scissor rectangles are in framebuffer pixels with the origin at the bottom-left, so GUI
    // y2 (the lower edge) becomes the bottom: with scale 2 and framebuffer height 480, y2 = 100
    // gives ry = 480 - 200 = 280. Negative extents are clamped to zero width or height.
    int rx = x1 * s, ry = fbH - y2 * s, rw = Math.max(0, (x2 - x1) * s), rh = Math.max(0, (y2 - y1) * s);
    int[] outer = SCISSORS.peek();
    if (outer != null)
    {
      // A nested area is intersected with the one on top of the stack, so an inner clip can never
      // draw outside its parent; a disjoint pair yields a zero-sized area that clips everything.
      int nx = Math.max(rx, outer[0]), ny = Math.max(ry, outer[1]);
      int nx2 = Math.min(rx + rw, outer[0] + outer[2]), ny2 = Math.min(ry + rh, outer[1] + outer[3]);
      rx = nx;
      ry = ny;
      rw = Math.max(0, nx2 - nx);
      rh = Math.max(0, ny2 - ny);
    }
    int[] r = { rx, ry, rw, rh };
    // The stored rectangle is already in framebuffer pixels and already intersected, so noScissor
    // can restore it as is without recomputing.
    SCISSORS.push(r);
    RenderSystem.enableScissor(r[0], r[1], r[2], r[3]);
  }

  /**
   * Every scissor call must be matched by exactly one noScissor call; an extra call on an empty
   * stack simply disables clipping.
   */
  public static void noScissor(class_332 ctx)
  {
    ctx.method_51452();
    SCISSORS.poll();
    int[] outer = SCISSORS.peek();
    // стек пуст — клип выключается, иначе восстанавливается внешняя область
    if (outer == null)
      RenderSystem.disableScissor();
    else
      RenderSystem.enableScissor(outer[0], outer[1], outer[2], outer[3]);
  }

  /**
   * Плашка-нотис с одной ссылкой или без неё, прижатая к {@code right}.
   *
   * @return {@code {x, w, x ссылки, w ссылки}}; без ссылки — место, где стояла бы ссылка, и
   *         нулевая ширина.
   */
  public static int[] noticePlate(class_332 ctx, class_327 font, boolean ok, String text,
                                   String link, int right, int y, float alpha,
                                   int mx, int my, boolean linkDown)
  {
    var links = link == null ? java.util.List.<PlateLink>of()
        : java.util.List.of(new PlateLink(link, true, false));
    // down = 0 marks the only link as pressed, and −1 matches no index.
    int[] r = noticePlate(ctx, font, ok, text, links, right, y, alpha, mx, my,
        linkDown ? 0 : -1);
    // Without a link, the third value points to where a link would begin (the end of the text plus
    // the gap), and its width is 0.
    return link == null ? new int[] { r[0], r[1], r[0] + PLATE_TEXT_X
        + Icons.widthWithNumero(font, text) + PLATE_LINK_GAP, 0 } : new int[] { r[0], r[1], r[2], r[3] };
  }

  /** Ссылка на плашке: подпись, доступность и галочка перед ней. */
  public record PlateLink(String label, boolean enabled, boolean check) {}

  /**
   * Плашка с галочкой или крестиком, текстом и рядом ссылок, прижатая к {@code right}.
   * {@code down} — индекс нажатой ссылки: под курсором она сдвигается на 1px вниз;
   * недоступная ссылка рисуется тусклее и не подсвечивается.
   *
   * @return {@code {x, w}}, затем {@code x} и {@code w} каждой ссылки.
   */
  public static int[] noticePlate(class_332 ctx, class_327 font, boolean ok, String text,
                                   java.util.List<PlateLink> links, int right, int y, float alpha,
                                   int mx, int my, int down)
  {
    int tw = Icons.widthWithNumero(font, text);
    int w = PLATE_TEXT_X + tw + PLATE_PAD_R;
    // The plate width is the text width plus, for each link, the gap, an optional check mark and
    // the label width. The drawing loop below must advance lx by the same amounts, or the links
    // would drift out of the plate.
    for (var l : links)
      w += PLATE_LINK_GAP + (l.check() ? PLATE_CHECK_W : 0) + font.method_1727(l.label());
    int x = right - w;
    int[] out = new int[2 + links.size() * 2];
    out[0] = x;
    out[1] = w;
    ctx.method_51448().method_22903();
    // The z-shift of 350 is below Z_OVER, so tooltips still draw on top of notices.
    ctx.method_51448().method_46416(0, 0, 350);
    ctx.method_25294(x, y, x + w, y + PLATE_H, DaldelinTokens.alpha(opaque(0xE81E1812), alpha));
    border(ctx, x, y, w, PLATE_H, 1, DaldelinTokens.alpha(0xFF533B2A, alpha));
    if (ok)
    {
      Icons.draw(ctx, Icons.CHECK, x + 5, y + (PLATE_H - Icons.CHECK.h()) / 2,
          DaldelinTokens.alpha(0xFFE8823C, alpha));
    }
    else
      Icons.draw(ctx, Icons.CROSS, x + 5, y + (PLATE_H - Icons.CROSS.h()) / 2,
          DaldelinTokens.alpha(0xFFC85050, alpha));
    int lx = x + PLATE_TEXT_X + tw;
    // Below an alpha of 0.05, the text and links are not drawn, but their positions are still
    // filled into the output, so hit areas stay stable during a fade.
    boolean vis = alpha >= 0.05f;
    if (vis)
      Icons.drawWithNumero(ctx, font, text, x + PLATE_TEXT_X, y + PLATE_TEXT_Y,
          DaldelinTokens.alpha(0xFFE8E2D8, alpha));
    for (int i = 0; i < links.size(); i++)
    {
      var l = links.get(i);
      lx += PLATE_LINK_GAP;
      if (l.check())
      {
        if (vis)
          Icons.draw(ctx, Icons.CHECK, lx, y + (PLATE_H - Icons.CHECK.h()) / 2,
              DaldelinTokens.alpha(0xFFE8823C, alpha));
        lx += PLATE_CHECK_W;
      }
      int lw = font.method_1727(l.label());
      out[2 + i * 2] = lx;
      out[3 + i * 2] = lw;
      if (vis)
      {
        // Only an enabled link under the cursor reacts; the pressed offset applies only while it
        // is hovered.
        boolean hover = l.enabled() && mx >= lx && mx < lx + lw && my >= y && my < y + PLATE_H;
        int dy = hover && down == i ? 1 : 0;
        float a = l.enabled() ? alpha : alpha * 0.32f;
        int col = DaldelinTokens.alpha(hover ? 0xFFFFF6E8 : 0xFFCFC5B8, a);
        ctx.method_25303(font, l.label(), lx, y + PLATE_TEXT_Y + dy, col);
        ctx.method_25294(lx, y + PLATE_TEXT_Y + dy + 9, lx + lw, y + PLATE_TEXT_Y + dy + 9 + 1,
            DaldelinTokens.alpha(0x47E8E2D8, a));
      }
      lx += lw;
    }
    ctx.method_51448().method_22909();
    return out;
  }

  /** Ширина плашки без ссылок. */
  public static int plateWidth(class_327 font, String text)
  {
    return PLATE_TEXT_X + Icons.widthWithNumero(font, text) + PLATE_PAD_R;
  }

  /** Обрезает строку по ширине {@code maxW}, добавляя многоточие. */
  public static String ellipsize(class_327 font, String s, int maxW)
  {
    if (s == null || maxW <= 0)
      return "";
    if (font.method_1727(s) <= maxW)
      return s;
    String dots = "…";
    // Space for the ellipsis is reserved first; if not even the dots fit, the result is an empty
    // string.
    int room = maxW - font.method_1727(dots);
    if (room <= 0)
      return "";
    return font.method_27523(s, room) + dots;
  }
}
