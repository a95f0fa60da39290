package unnamed;

/** Constants of the windows. */
public final class GameConstants {
    /** Fill colour of the talk panel (Game.drawTextBox). */
    public static final int palette = 0xfff1b6;
}
