/*
 * Shows a full-screen credits list and returns to the main menu on any key. Lines are centered
 * horizontally, one font height apart, and the first one sits three font heights above the
 * vertical middle, plus 2 px.
 */
package ua.ho.dunerebirth.mainv2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CreditsScreen extends Canvas {
    private String[] creditLines;
    private int[] lineColors;
    private DuneRebirth game;

    public CreditsScreen(DuneRebirth game) {
        // creditLines and lineColors are parallel arrays and must keep the same length, because
        // paint picks each line's color by the same index.
        this.creditLines = new String[]{"Ivan(studio.example)", "Программист", "Petro_77", "Мэпмейкер,помощник", "Oleg", "Рип графики"};
        this.lineColors = new int[]{16777215, 16711680, 16777215, 16711680, 16777215, 16711680};
        this.setFullScreenMode(true);
        this.game = game;
    }

    protected final void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.setColor(16711680);

        for(int i = 0; i < this.creditLines.length; ++i) {
            graphics.setColor(this.lineColors[i]);
            graphics.drawString(this.creditLines[i], this.getWidth() / 2 - graphics.getFont().stringWidth(this.creditLines[i]) / 2, this.getHeight() / 2 - graphics.getFont().getHeight() * 3 + graphics.getFont().getHeight() * i + 2, 0);
        }

    }

    public final void keyPressed(int key) {
        this.game.mainMenu();
    }
}
