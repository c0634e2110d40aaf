/*
 * Manages a child window laid on top of a parent window's client area. create measures the parent
 * and builds the child, syncToParent follows later size changes, showAfterFirstPresent reveals the
 * child once, and close destroys it. The width, height and visible fields carry state between
 * these calls, so a resize keeps whatever visibility is already in effect. After close clears the
 * handle, syncToParent and showAfterFirstPresent do nothing.
 */
package net.calnotix.legacy.vulkan;

final class Win32VulkanOverlay {
    private static final int WS_CHILD = 0x40000000;
    private static final int WS_VISIBLE = 0x10000000;
    private static final int WS_CLIPSIBLINGS = 0x04000000;
    private static final int WS_CLIPCHILDREN = 0x02000000;
    private static final int WS_EX_TRANSPARENT = 0x00000020;
    private static final int WS_EX_NOACTIVATE = 0x08000000;
    private static final int SWP_NOACTIVATE = 0x0010;
    private static final int SWP_NOOWNERZORDER = 0x0200;
    private static final int SWP_SHOWWINDOW = 0x0040;

    private final ReflectiveJna user32;
    private final Object hInstance;
    private final Object parentHwnd;
    private Object overlayHwnd;
    private int width;
    private int height;
    private boolean visible;

    static Win32VulkanOverlay create(Win32MinecraftWindow parent) throws Exception {
        ReflectiveJna user32 = ReflectiveJna.loadLibrary("user32");
        int[] size = readClientSize(user32, parent.hWnd());
        // An empty client area, with a width or height of 0, aborts creation before any window
        // exists.
        if (size[0] <= 0 || size[1] <= 0) {
            throw new IllegalStateException("Minecraft client area is not visible yet");
        }

        // Child window covering the parent's client area; created hidden and input-transparent.
        Object hWnd = user32.callPointer("CreateWindowExW",
                Integer.valueOf(WS_EX_TRANSPARENT | WS_EX_NOACTIVATE),
                user32.wString("STATIC"),
                user32.wString("Vulcanizator Vulkan output"),
                Integer.valueOf(WS_CHILD | WS_CLIPCHILDREN | WS_CLIPSIBLINGS),
                Integer.valueOf(0),
                Integer.valueOf(0),
                Integer.valueOf(size[0]),
                Integer.valueOf(size[1]),
                parent.hWnd(),
                null,
                parent.hInstance(),
                null);
        if (hWnd == null) {
            throw new IllegalStateException("CreateWindowExW(Vulkan child overlay) returned NULL");
        }

        // EnableWindow with 0 disables the child, so it takes no mouse or keyboard input.
        user32.callInt("EnableWindow", hWnd, Integer.valueOf(0));
        // A null insert-after handle equals HWND_TOP. SWP_SHOWWINDOW is left out, so the child
        // stays hidden until showAfterFirstPresent.
        user32.callInt("SetWindowPos", hWnd, null,
                Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(size[0]), Integer.valueOf(size[1]),
                Integer.valueOf(SWP_NOACTIVATE | SWP_NOOWNERZORDER));
        return new Win32VulkanOverlay(user32, parent.hInstance(), parent.hWnd(), hWnd, size[0], size[1]);
    }

    private Win32VulkanOverlay(ReflectiveJna user32,
                               Object hInstance,
                               Object parentHwnd,
                               Object overlayHwnd,
                               int width,
                               int height) {
        this.user32 = user32;
        this.hInstance = hInstance;
        this.parentHwnd = parentHwnd;
        this.overlayHwnd = overlayHwnd;
        this.width = width;
        this.height = height;
    }

    Object hInstance() { return this.hInstance; }
    Object hWnd() { return this.overlayHwnd; }
    int width() { return this.width; }
    int height() { return this.height; }

    /**
     * Returns true only when the parent has a non-empty size that differs from the stored one, for
     * example a change from 854x480 to 1280x720. An unchanged or empty size, or a closed overlay,
     * returns false without calling SetWindowPos.
     */
    boolean syncToParent() throws Exception {
        if (this.overlayHwnd == null) return false;
        int[] size = readClientSize(this.user32, this.parentHwnd);
        if (size[0] <= 0 || size[1] <= 0) return false;
        if (size[0] == this.width && size[1] == this.height) return false;

        this.user32.callInt("SetWindowPos", this.overlayHwnd, null,
                Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(size[0]), Integer.valueOf(size[1]),
                Integer.valueOf(SWP_NOACTIVATE | SWP_NOOWNERZORDER | (this.visible ? SWP_SHOWWINDOW : 0)));
        this.width = size[0];
        this.height = size[1];
        return true;
    }

    void showAfterFirstPresent() {
        // Runs at most once. A failed SetWindowPos is swallowed with visible still false, so the
        // next call tries again.
        if (this.overlayHwnd == null || this.visible) return;
        try {
            this.user32.callInt("SetWindowPos", this.overlayHwnd, null,
                    Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(this.width), Integer.valueOf(this.height),
                    Integer.valueOf(SWP_NOACTIVATE | SWP_NOOWNERZORDER | SWP_SHOWWINDOW));
            this.visible = true;
        } catch (Throwable ignored) { }
    }

    /**
     * The handle is cleared even if DestroyWindow fails, so later calls do nothing.
     */
    void close() {
        if (this.overlayHwnd != null) {
            try { this.user32.callInt("DestroyWindow", this.overlayHwnd); }
            catch (Throwable ignored) { }
            this.overlayHwnd = null;
        }
    }

    // Reads a RECT (left, top, right, bottom as 32-bit ints) and returns {width, height}.
    private static int[] readClientSize(ReflectiveJna user32, Object hWnd) throws Exception {
        Object rect = user32.memory(16L);
        // GetClientRect returns 0 on failure; the same check covers the parent at creation and on
        // every sync.
        if (user32.callInt("GetClientRect", hWnd, rect) == 0) {
            throw new IllegalStateException("GetClientRect(Minecraft) failed");
        }
        int left = user32.getInt(rect, 0L);
        int top = user32.getInt(rect, 4L);
        int right = user32.getInt(rect, 8L);
        int bottom = user32.getInt(rect, 12L);
        // Clamping at 0 turns a negative difference into an empty size, which callers treat as not
        // visible. For example, left 0 and right 854 give a width of 854.
        return new int[]{Math.max(0, right - left), Math.max(0, bottom - top)};
    }
}
