/*
 * Shared settings and state read across the game: screen size and panel origin, font, digit
 * images, save store name, bag contents and timing values.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Globals {
    // The layout's fixed coordinates are for a 240x320 screen.
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * Centres a 176x208 panel; on 240x320 this gives 32 and 56.
     */
    public static int panelX = (screenWidth - 176) / 2;
    public static int panelY = (screenHeight - 208) / 2;
    public static Font font;
    public static boolean swapSoftKeys = false;
    public static Image numberImage1;
    public static Image numberImage2;
    public static RecordStore recordStore;
    public static String recordStoreName = "save";
    /**
     * Holds up to 30 item ids; bagCount says how many entries are in use.
     */
    public static int[] bagItems = new int[30];
    public static int bagCount = 0;
    public static int[][] enemySlots = new int[2][5];
    public static int scrollStep = 5;
    public static int frameDelay = 80;
    public static String moreGamesUrl = "http://studio.example/";
}
