package ignis.votivess.core;

/** Подписи размеров для интерфейса. */
public final class SizeText {
  private SizeText() {}

  private static final double MB = 1_048_576.0;

  private static final double GB = 1_073_741_824.0;

  /** До гигабайта — мегабайты, до 10 ГБ — с одним знаком, дальше целые гигабайты. */
  public static String bytes(long b) {
    // Zero and negative sizes both show as 0.
    if (b <= 0) return "0 МБ";
    long mb = Math.round(b / MB);
    // Anything under half a megabyte still shows as 1 MB, not 0.
    if (mb < 1024) return Math.max(1, mb) + " МБ";
    // Example: 1.5 GiB gives tenths 15, shown as "1,5 ГБ"; from 10 GiB up only whole gigabytes.
    long tenths = Math.round(b / GB * 10);
    if (tenths < 100) return tenths(tenths) + " ГБ";
    return Math.round(b / GB) + " ГБ";
  }

  /** Гигабайты: целое без дробной части, иначе с одним знаком. */
  public static String gb(double gb) {
    long tenths = Math.round(gb * 10);
    // Example: 2.0 gives "2 ГБ", 0.5 gives "0,5 ГБ".
    return (tenths % 10 == 0 ? Long.toString(tenths / 10) : tenths(tenths)) + " ГБ";
  }

  /** Мегабайты VRAM в гигабайтах с одним знаком. */
  public static String vram(int mb) {
    // Negative input is clamped to 0; 600 MB gives 6 tenths, "0,6 ГБ".
    return tenths(Math.round(Math.max(0, mb) / 1024.0 * 10)) + " ГБ";
  }

  private static String tenths(long t) {
    // Comma as decimal separator; abs keeps the digit positive for negative input.
    return t / 10 + "," + Math.abs(t % 10);
  }
}
