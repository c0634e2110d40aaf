/*
 * Creates a 16 by 16 popup window through user32, using the module handle from kernel32, so that a
 * Win32 surface has a target. create returns the module handle and the window together, and close
 * destroys the window at most once.
 */
package net.calnotix.legacy.vulkan;

final class Win32HelperWindow {
    private static final int WS_POPUP = 0x80000000;

    private final ReflectiveJna user32;
    private final Object hInstance;
    private Object hWnd;

    static Win32HelperWindow create() throws Exception {
        ReflectiveJna kernel32 = ReflectiveJna.loadLibrary("kernel32");
        ReflectiveJna user32 = ReflectiveJna.loadLibrary("user32");
        // The explicit one-element array passes a single null argument, which asks for the running
        // executable's handle, instead of handing a null array to the varargs call.
        Object hInstance = kernel32.callPointer("GetModuleHandleW", new Object[]{null});
        if (hInstance == null) throw new IllegalStateException("GetModuleHandleW returned NULL");

        // A small, never-shown popup window used only as a swapchain target.
        Object className = user32.wString("STATIC");
        Object windowName = user32.wString("Vulcanizator hidden swapchain");
        // The window has extended style 0 and no parent, menu or creation data. STATIC is a
        // system-registered class, so nothing needs registering first.
        Object hWnd = user32.callPointer("CreateWindowExW",
                Integer.valueOf(0),
                className,
                windowName,
                Integer.valueOf(WS_POPUP),
                Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(16), Integer.valueOf(16),
                null, null, hInstance, null);
        if (hWnd == null) throw new IllegalStateException("CreateWindowExW returned NULL");
        return new Win32HelperWindow(user32, hInstance, hWnd);
    }

    private Win32HelperWindow(ReflectiveJna user32, Object hInstance, Object hWnd) {
        this.user32 = user32;
        this.hInstance = hInstance;
        this.hWnd = hWnd;
    }

    Object getHInstance() { return this.hInstance; }
    Object getHWnd() { return this.hWnd; }

    /**
     * Repeat calls do nothing because the handle is cleared. A failing DestroyWindow is ignored,
     * and the handle is still dropped.
     */
    void close() {
        if (this.hWnd != null) {
            try {
                this.user32.callInt("DestroyWindow", this.hWnd);
            } catch (Throwable ignored) {}
            this.hWnd = null;
        }
    }
}
