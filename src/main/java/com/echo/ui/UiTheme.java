/*
 * Holds a fixed set of int colour constants for the UI, read statically by name; the private
 * constructor keeps the class from being instantiated.
 */
package com.echo.ui;

public final class UiTheme {
    public static final int BG = 0xFF140A0A;
    public static final int HEADER = 0xFF1A0F0F;
    public static final int FOOTER = 0xFF160C0C;
    public static final int PANEL = 0xFF1E1212;
    public static final int PANEL_ELEVATED = 0xFF261616;
    /**
     * Same value as PANEL but a separate constant, so either can change without affecting the
     * other.
     */
    public static final int ROW = 0xFF1E1212;
    public static final int ROW_HOVER = 0xFF2A1818;
    public static final int ROW_SELECTED = 0xFF351C1C;
    public static final int BORDER = 0xFF4A2A2A;
    public static final int ACCENT = 0xFFE85D5D;
    public static final int ACCENT_DIM = 0xFFB83D3D;
    public static final int TEXT_PRIMARY = 0xFFF4E8E8;
    public static final int TEXT_MUTED = 0xFFA38F8F;
    /**
     * Same value as FOOTER, DROPDOWN_MENU and SCROLL_TRACK.
     */
    public static final int INPUT = 0xFF160C0C;
    public static final int DROPDOWN_MENU = 0xFF160C0C;
    public static final int INPUT_HOVER = 0xFF241414;
    public static final int INPUT_FOCUS = 0xFF2E1A1A;
    public static final int SCROLL_TRACK = 0xFF160C0C;
    public static final int TEXT_DIM = 0xFF7A5C5C;
    public static final int TAB = 0xFF221414;
    /**
     * Same value as INPUT_FOCUS.
     */
    public static final int TAB_HOVER = 0xFF2E1A1A;
    public static final int TAB_ACTIVE = 0xFF3D2222;
    public static final int ERROR = 0xFFFF6B6B;
    public static final int WARNING = 0xFFE8B86D;
    public static final int INFO = 0xFFFF9A9A;
    public static final int SUCCESS = 0xFF7DD68A;
    /**
     * Shares BG's low 24 bits; only the top byte differs, 0xE0 rather than the 0xFF every other
     * constant here uses.
     */
    public static final int OVERLAY = 0xE0140A0A;

    private UiTheme() {
    }
}
