/*
 * Shows the top three players with their wins and scores, centered on screen, and returns to the
 * game list on key code -6. names, wins and scores are parallel arrays filled from outside. Each
 * player takes a block four font heights tall, holding a name line, a wins line and a score line.
 */
package ua.ho.dunerebirth.mainv2;

import javax.microedition.lcdui.Graphics;

public final class RatingScreen extends MenuCanvas {
    private final DuneRebirth game;
    String[] names;
    String[] wins;
    String[] scores;
    /**
     * There is one color per rank, so names must not hold more than this array's three entries.
     */
    private int[] rowColors = new int[]{16776960, 8947848, 8930304};
    private String emptyMessage = "Рейтинг не обновлен";
    private String backLabel = "Назад";

    public RatingScreen(DuneRebirth game) {
        this.game = game;
        this.names = new String[3];
        this.wins = new String[3];
        this.scores = new String[3];
    }

    protected final void paint(Graphics graphics) {
        graphics.setFont(this.game.font);
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.setColor(255, 128, 0);
        int i;
        // The constructor allocates three slots, so the empty message appears only if names is
        // later set to null or to an empty array.
        if (this.names != null && this.names.length != 0) {
            for (i = 0; i < this.names.length; i++) {
                graphics.setColor(this.rowColors[i]);
                // The block top is height/2 minus half of 4 * fontHeight * count. With height 200,
                // font 10 and three players that is 100 - 60 = 40, so player i starts at 40 + 40i,
                // with wins at +10 and score at +20.
                graphics.drawString(
                    i + 1 + ")Игрок:" + this.names[i],
                    this.getWidth() / 2 - graphics.getFont().stringWidth(i + 1 + ")Игрок:" + this.names[i]) / 2,
                    this.getHeight() / 2
                        - (
                            (graphics.getFont().getHeight() * this.names.length << 2)
                                / 2
                        )
                        + (graphics.getFont().getHeight() << 2) * i,
                    0
                );
                graphics.drawString(
                    "Победы:" + this.wins[i],
                    this.getWidth() / 2 - graphics.getFont().stringWidth("Победы:" + this.wins[i]) / 2,
                    this.getHeight() / 2
                        - (
                            (graphics.getFont().getHeight() * this.names.length << 2)
                                / 2
                        )
                        + (graphics.getFont().getHeight() << 2) * i
                        + graphics.getFont().getHeight(),
                    0
                );
                graphics.drawString(
                    "Очки:" + this.scores[i],
                    this.getWidth() / 2 - graphics.getFont().stringWidth("Очки:" + this.scores[i]) / 2,
                    this.getHeight() / 2
                        - (
                            (graphics.getFont().getHeight() * this.names.length << 2)
                                / 2
                        )
                        + (graphics.getFont().getHeight() << 2) * i
                        + (graphics.getFont().getHeight() << 1),
                    0
                );
            }
        } else {
            graphics.drawString(
                this.emptyMessage,
                this.getWidth() / 2 - graphics.getFont().stringWidth(this.emptyMessage) / 2,
                0,
                0
            );
        }

        graphics.setColor(255, 128, 0);
        // The back label is always drawn at the bottom-left in the menu orange, whichever branch
        // ran.
        graphics.drawString(this.backLabel, 0, this.getHeight() - graphics.getFont().getHeight(), 0);
    }

    public final void keyPressed(int key) {
        // Only key code -6 acts. Falling into the empty default has no effect.
        switch (key) {
            case -6:
                this.game.gameList();
            default:
        }
    }

    public final void onShow() {
    }

    public final void onHide() {
    }
}
