/*
 * Finds the top-level window owned by the current process on Windows and returns it with the
 * module handle. The foreground window is tried first and a title lookup second. Each candidate is
 * accepted only if GetWindowThreadProcessId reports this process's id.
 */
package net.calnotix.legacy.vulkan;

final class Win32MinecraftWindow {
    private final Object hInstance;
    private final Object hWnd;

    static Win32MinecraftWindow find(String title) throws Exception {
        String os = System.getProperty("os.name", "").toLowerCase();
        // Any other operating system fails before any native library is loaded.
        if (!os.contains("win")) {
            throw new UnsupportedOperationException("Main-window Vulkan takeover currently supports Windows only");
        }

        ReflectiveJna kernel32 = ReflectiveJna.loadLibrary("kernel32");
        ReflectiveJna user32 = ReflectiveJna.loadLibrary("user32");

        Object hInstance = kernel32.callPointer("GetModuleHandleW", new Object[]{null});
        if (hInstance == null) throw new IllegalStateException("GetModuleHandleW returned NULL");

        // Prefer the foreground window; fall back to a title lookup if it belongs to another process.
        int processId = kernel32.callInt("GetCurrentProcessId");
        Object hWnd = user32.callPointer("GetForegroundWindow");
        if (!belongsToProcess(user32, hWnd, processId)) {
            // A null title falls back to a fixed default title. FindWindowW gets a null class
            // name, so only the title is matched.
            Object windowName = user32.wString(title == null ? "Minecraft 1.12.2" : title);
            hWnd = user32.callPointer("FindWindowW", null, windowName);
        }

        // The second check rejects both a missing result and a same-titled window that belongs to
        // another process.
        if (!belongsToProcess(user32, hWnd, processId)) {
            throw new IllegalStateException("Could not resolve the Minecraft Win32 window handle");
        }
        return new Win32MinecraftWindow(hInstance, hWnd);
    }

    private static boolean belongsToProcess(ReflectiveJna jna, Object hWnd, int processId) throws Exception {
        if (hWnd == null) return false;
        // The zero-filled 4-byte buffer receives the owning process id; the function's own return
        // value, the thread id, is ignored.
        Object pidOut = jna.memory(4L);
        jna.callInt("GetWindowThreadProcessId", hWnd, pidOut);
        return jna.getInt(pidOut, 0L) == processId;
    }

    private Win32MinecraftWindow(Object hInstance, Object hWnd) {
        this.hInstance = hInstance;
        this.hWnd = hWnd;
    }

    Object hInstance() { return this.hInstance; }
    Object hWnd() { return this.hWnd; }
}
