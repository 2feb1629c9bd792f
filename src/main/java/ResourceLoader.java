/*
 * A lazily created single instance whose load sets the shared medium system font for the name
 * "font" and ignores any other name.
 */
import javax.microedition.lcdui.Font;

public final class ResourceLoader {
    private static ResourceLoader instance;

    public static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    public final void load(String name) {
        if (name.equals("font")) {
            Globals.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        }
    }
}
