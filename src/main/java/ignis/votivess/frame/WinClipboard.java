/*
 * Puts an image on the Windows clipboard through JNA in two stages: prepare copies the DIB and PNG
 * bytes into movable global memory blocks, and put opens the clipboard, empties it and hands the
 * blocks over. load brings in the native libraries once and registers the "PNG" format, and
 * prepare calls it, so prepare must run before put or readBackAndFree. A Prepared owns whichever
 * blocks the clipboard has not taken. put or readBackAndFree releases the rest, except when put
 * returns BUSY, which leaves the Prepared whole for a retry.
 */
package ignis.votivess.frame;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.BaseTSD;

import ignis.votivess.DaldelinSS;

import java.io.IOException;

// Запись картинки в буфер обмена Windows через user32/kernel32 (JNA): CF_DIB и, если формат
// зарегистрирован, именованный формат «PNG» в том же открытии буфера.
final class WinClipboard {
    /**
     * Standard clipboard format number for a device-independent bitmap, passed straight to
     * SetClipboardData.
     */
    static final int CF_DIB = 8;

    /**
     * The clipboard only accepts memory allocated with this movable flag.
     */
    private static final int GMEM_MOVEABLE = 2;

    private static volatile User32 user32;
    private static volatile Kernel32 kernel32;
    /**
     * Stays 0 when registration failed; put then skips the PNG block.
     */
    private static volatile int pngFormat;

    public interface User32 extends Library {
        boolean OpenClipboard(Pointer window);

        boolean EmptyClipboard();

        Pointer SetClipboardData(int format, Pointer memory);

        boolean CloseClipboard();

        int RegisterClipboardFormatW(WString name);
    }

    public interface Kernel32 extends Library {
        Pointer GlobalAlloc(int flags, BaseTSD.SIZE_T bytes);

        Pointer GlobalLock(Pointer memory);

        boolean GlobalUnlock(Pointer memory);

        Pointer GlobalFree(Pointer memory);
    }

    /**
     * dib and png are nulled once the clipboard takes them, so free only releases blocks still
     * owned here.
     */
    static final class Prepared {
        Pointer dib;
        Pointer png;
        final int pngFormat;
        final long dibBytes;
        final long pngBytes;

        Prepared(Pointer dib, Pointer png, int pngFormat, long dibBytes, long pngBytes) {
            this.dib = dib;
            this.png = png;
            this.pngFormat = pngFormat;
            this.dibBytes = dibBytes;
            this.pngBytes = pngBytes;
        }

        // освобождает блоки, которые не забрал SetClipboardData
        void free() {
            if (dib != null) kernel32.GlobalFree(dib);
            if (png != null) kernel32.GlobalFree(png);
            // Nulling makes a second free call do nothing.
            dib = png = null;
        }
    }

    static final String BUSY = "busy";

    record Put(boolean ok, boolean pngOk, double mainMs, String why) {}

    private WinClipboard() {
    }

    static Prepared prepare(byte[] dib, byte[] png) throws IOException {
        load();
        Pointer hDib = fill(dib);
        Pointer hPng;
        try {
            hPng = fill(png);
        } catch (IOException | RuntimeException e) {
            // The DIB block is already allocated, so it is freed here before rethrowing; otherwise
            // it would leak.
            kernel32.GlobalFree(hDib);
            throw e;
        }
        return new Prepared(hDib, hPng, pngFormat, dib.length, png.length);
    }

    // ok=true — DIB лёг в буфер (PNG — отдельно, pngOk). Если буфер не открылся и попытка не
    // последняя, возвращается BUSY и Prepared остаётся целым для повтора; иначе он освобождается.
    static Put put(Prepared p, long hwnd, boolean lastTry) {
        // The timing includes the OpenClipboard attempt, so a busy clipboard shows up in mainMs.
        long t0 = System.nanoTime();
        if (!user32.OpenClipboard(new Pointer(hwnd))) {
            // Read at once, before another native call can overwrite the last error.
            int err = Native.getLastError();
            if (!lastTry) return new Put(false, false, ms(t0), BUSY);
            p.free();
            return new Put(false, false, ms(t0), "OpenClipboard: буфер занят (ошибка " + err + ")");
        }
        boolean ok = false;
        boolean pngOk = false;
        String why = null;
        try {
            if (!user32.EmptyClipboard()) {
                why = "EmptyClipboard (ошибка " + Native.getLastError() + ")";
            } else {
                // After a successful SetClipboardData the system owns the block, so p.dib is
                // cleared to keep free from releasing it.
                if (user32.SetClipboardData(CF_DIB, p.dib) != null) {
                    p.dib = null;
                    ok = true;
                } else {
                    why = "SetClipboardData(CF_DIB) (ошибка " + Native.getLastError() + ")";
                }
                // PNG is tried even if the DIB failed; pngFormat 0 means the format was never
                // registered.
                if (p.pngFormat != 0
                        && user32.SetClipboardData(p.pngFormat, p.png) != null) {
                    p.png = null;
                    pngOk = true;
                }
            }
        } finally {
            // CloseClipboard and free run even if a call throws, so the clipboard is not left open
            // and untaken blocks are not leaked.
            user32.CloseClipboard();
            p.free();
        }
        return new Put(ok, pngOk, ms(t0), why);
    }

    // читает подготовленные блоки обратно (DIB, PNG) и освобождает их
    static byte[][] readBackAndFree(Prepared p) {
        try {
            // A null handle reads as an empty array, so after a put the taken blocks come back as
            // byte[0].
            return new byte[][]{read(p.dib, p.dibBytes), read(p.png, p.pngBytes)};
        } finally {
            p.free();
        }
    }

    private static synchronized void load() throws IOException {
        // Fast exit without the lock is only sound because user32 is volatile and assigned last.
        if (user32 != null) return;
        try {
            Kernel32 k = Native.load("kernel32", Kernel32.class);
            User32 u = Native.load("user32", User32.class);
            int f = u.RegisterClipboardFormatW(new WString("PNG"));
            if (f == 0) {
                DaldelinSS.LOG.warn("DaldelinSS clip: формат «PNG» не зарегистрирован — положу только CF_DIB");
            }
            // kernel32 and pngFormat are set before user32, so a thread that sees user32 non-null
            // also sees both.
            kernel32 = k;
            pngFormat = f;
            user32 = u;
        } catch (Throwable t) {
            throw new IOException("JNA недоступна: " + t, t);
        }
    }

    private static Pointer fill(byte[] data) throws IOException {
        Pointer h = kernel32.GlobalAlloc(GMEM_MOVEABLE, new BaseTSD.SIZE_T(data.length));
        if (h == null)
            throw new IOException("GlobalAlloc(" + data.length + "): ошибка " + Native.getLastError());
        Pointer at = kernel32.GlobalLock(h);
        if (at == null) {
            kernel32.GlobalFree(h);
            throw new IOException("GlobalLock: ошибка " + Native.getLastError());
        }
        try {
            // The copy goes through the locked address, but the movable handle h is what gets
            // returned and later handed to the clipboard.
            at.write(0, data, 0, data.length);
        } finally {
            kernel32.GlobalUnlock(h);
        }
        return h;
    }

    private static byte[] read(Pointer h, long bytes) {
        if (h == null) return new byte[0];
        Pointer at = kernel32.GlobalLock(h);
        if (at == null) return new byte[0];
        try {
            // The sizes come from Java array lengths in prepare, so the int cast cannot truncate.
            return at.getByteArray(0, (int) bytes);
        } finally {
            kernel32.GlobalUnlock(h);
        }
    }

    private static double ms(long t0) {
        // Nanoseconds to milliseconds, e.g. 2_500_000 ns gives 2.5.
        return (System.nanoTime() - t0) / 1e6;
    }
}
