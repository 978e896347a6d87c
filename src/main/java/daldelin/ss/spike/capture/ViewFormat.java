package daldelin.ss.spike.capture;

/** Форматы кадра вьюфайндера. */
public enum ViewFormat {
    WIDE("16:9", "16-9", 16, 9),
    CLASSIC("4:3", "4-3", 4, 3),
    SQUARE("1:1", "1-1", 1, 1);

    /** Подпись формата (в том числе аргумент команды). */
    public final String label;
    /** Метка формата для имён файлов. */
    public final String fileTag;
    public final int num, den;

    ViewFormat(String label, String fileTag, int num, int den) {
        this.label = label;
        this.fileTag = fileTag;
        this.num = num;
        this.den = den;
    }

    public double aspect() {
        return (double) num / den;
    }

    /** Ширина для высоты {@code h}, округлённая вниз до чётной. */
    public int widthForHeight(int h) {
        // E.g. height 1080 at 4:3 gives 1440; rounding 1.0 at odd heights stays odd until masked,
        // and the mask drops the low bit to keep it even.
        int w = (int) Math.round(h * (double) num / den);
        return w & ~1;
    }
}
