/*
 * Wraps text into lines and paints it, three lines a page, as one of three things: a bubble over a
 * hero, a titled panel at the bottom, or a centred message box. setDialog or setMessage fills the
 * lines, and the paint methods draw nothing once close has cleared them. Key handling turns the
 * pages; past the last page it clears the text and zeroes battleState and phase.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogBox {
    public static Image background = Util.loadImage("/ui/bg.png");
    private static final int PAGE_LINES = 3;
    private byte speaker;
    private int x;
    private String title;
    private String[] lines;
    private int page;

    /** Speaker 3 is the short hint over hero x; any other speaker is a dialog at the bottom. */
    public final void setDialog(byte speaker, int x, int y, String title, String text) {
        this.speaker = speaker;
        this.x = x;
        this.title = title;
        // Speaker 3's bubble may use the full screen width; other speakers wrap 24 px narrower so
        // the text fits inside the bottom panel.
        this.lines = Util.splitLines(text, speaker == 3 ? Globals.screenWidth : Globals.screenWidth - 24);
    }

    public final void setMessage(String text, boolean flag) {
        this.lines = Util.splitLines(text, Globals.screenWidth - 40);
    }

    public final void paintDialog(Graphics graphics) {
        if (this.lines == null) {
            return;
        }
        int lineHeight = Globals.font.getHeight();
        if (this.speaker == 3) {
            // For speaker 3, x holds an index into GameCanvas.heroes, not a coordinate, and only
            // the first wrapped line is shown.
            Hero hero = GameCanvas.heroes[this.x];
            int width = Globals.font.stringWidth(this.lines[0]) + 8;
            // Clamps the bubble onto the screen: a width of 60 over hero x 20 gives -10, which is
            // raised to 0; over hero x 230 it gives 200, which is lowered to 180.
            int left = Math.max(0, Math.min(Globals.screenWidth - width, hero.x - (width / 2)));
            graphics.setColor(16777215);
            graphics.fillRoundRect(left, hero.y - 90, width, lineHeight + 4, 8, 8);
            graphics.setColor(0);
            Util.drawText(graphics, this.lines[0], left + 4, hero.y - 88, 0);
            return;
        }
        // Leaves room for the title line plus three page lines, lifted 50 px off the bottom edge.
        int top = Globals.screenHeight - 50 - ((PAGE_LINES + 1) * lineHeight);
        drawBox(graphics, top, (PAGE_LINES + 1) * lineHeight + 8);
        graphics.setColor(16763904);
        Util.drawText(graphics, this.title, 12, top + 4, 0);
        drawPage(graphics, 12, top + 4 + lineHeight);
    }

    public final void paintMessage(Graphics graphics) {
        if (this.lines == null) {
            return;
        }
        int height = PAGE_LINES * Globals.font.getHeight() + 8;
        int top = (Globals.screenHeight - height) / 2;
        drawBox(graphics, top, height);
        drawPage(graphics, 20, top + 4);
    }

    private void drawBox(Graphics graphics, int top, int height) {
        graphics.setColor(1118481);
        graphics.fillRect(4, top, Globals.screenWidth - 8, height);
        graphics.setColor(12026897);
        graphics.drawRect(4, top, Globals.screenWidth - 9, height - 1);
    }

    private void drawPage(Graphics graphics, int left, int top) {
        graphics.setColor(16777215);
        // page is the index of the first line on the current page and grows by three each turn.
        for (int i = 0; i < PAGE_LINES && this.page + i < this.lines.length; i++) {
            Util.drawText(graphics, this.lines[this.page + i], left, top + (i * Globals.font.getHeight()), 0);
        }
        // The arrow appears only while lines remain beyond this page.
        if (this.page + PAGE_LINES < this.lines.length) {
            Util.drawText(graphics, "▼", Globals.screenWidth - 10, top + (PAGE_LINES * Globals.font.getHeight()), 40);
        }
    }

    /** The confirm keys turn the page; after the last page the game goes on. */
    public final void handleDialogKey(int keyCode) {
        if (keyCode != -5 && keyCode != 53 && keyCode != -22) {
            return;
        }
        this.page += PAGE_LINES;
        // Past the last line, the text is cleared and page is rewound, and zeroing battleState and
        // phase lets the game and the script go on; null lines end the same way at once.
        if (this.lines == null || this.page >= this.lines.length) {
            close();
            reset();
            GameCanvas.battleState = 0;
            GameCanvas.phase = 0;
        }
    }

    public final void handleMessageKey(int keyCode) {
        handleDialogKey(keyCode);
    }

    public final void close() {
        this.lines = null;
    }

    public final void reset() {
        this.page = 0;
    }
}
