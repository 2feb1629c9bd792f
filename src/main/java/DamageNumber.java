/*
 * Floating damage figures: each one draws its amount digit by digit from a strip of ten
 * equal-width glyphs, centred on the hit point plus the current scrollX, and clears alive after
 * its sixteenth paint so the owner can drop it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DamageNumber {
    public boolean alive = true;
    private String digits;
    private int x;
    private int y;
    private Image image;
    private int timer;

    public DamageNumber(int amount, int x, int y, int kind) {
        this.digits = String.valueOf(amount);
        this.x = x;
        this.y = y;
        this.image = kind == 1 ? Globals.numberImage1 : Globals.numberImage2;
    }

    /** Rises 2 px a frame above the hit and blinks out over its last frames. */
    public final void paint(Graphics graphics) {
        int width = this.image.getWidth() / 10;
        int left = (this.x + GameCanvas.scrollX) - ((this.digits.length() * width) / 2);
        // Ticks 0 to 9 always draw, and ticks 10 to 15 draw only on even values, which makes the
        // blink; tick 11, for example, is skipped.
        if (this.timer < 10 || this.timer % 2 == 0) {
            for (int i = 0; i < this.digits.length(); i++) {
                graphics.drawRegion(this.image, (this.digits.charAt(i) - '0') * width, 0, width, this.image.getHeight(), 0, left + (i * width), this.y - 60 - (this.timer * 2), 20);
            }
        }
        this.timer++;
        if (this.timer >= 16) {
            this.alive = false;
        }
    }
}
