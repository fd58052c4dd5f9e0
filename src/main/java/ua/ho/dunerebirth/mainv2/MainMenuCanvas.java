/*
 * Two-mode lobby screen: a game list with online, game and player counts, and a centred pop-up
 * menu, switched by the left soft key. One `selectedIndex` serves both modes and is reset to 0 on
 * every switch. Other code fills `gameList` and the three counters, which are only drawn here.
 * Each key press first runs through the soft-key cases, then through the game-action navigation
 * for the current mode. FIRE dispatches to DuneRebirth, and every key ends with a repaint.
 */
package ua.ho.dunerebirth.mainv2;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Main menu screen with game list, chat button, and a submenu. Shows active
 * games and player counts, and allows creating or joining games, opening the
 * profile and viewing the best players.
 */
public final class MainMenuCanvas extends MenuCanvas {

    private boolean menuOpen;
    /**
     * One display string per row; in list mode `selectedIndex` is a position in it and is passed
     * to joinGame.
     */
    Vector gameList;
    private DuneRebirth game;
    /**
     * Means a gameList position while the menu is closed and a menuItems position while it is
     * open.
     */
    private int selectedIndex;
    private String chatLabel;
    private String menuLabel;
    private String noGamesLabel;
    private String gamesLabel;
    int onlineCount;
    int gameCount;
    int playingCount;
    private String createLabel;
    private String profileLabel;
    private String bestPlayersLabel;
    private String exitLabel;
    private String[] menuItems;

    public MainMenuCanvas(DuneRebirth game) {
        chatLabel = "Чат";
        menuLabel = "Меню";
        noGamesLabel = "Нет игр";
        gamesLabel = "Игры";
        createLabel = "Создать игру";
        profileLabel = "Профиль";
        bestPlayersLabel = "Лучшие игроки";
        exitLabel = "Выход";
        // The order must match cases 0 to 3 in keyPressed: create, profile, best players, exit.
        menuItems = new String[]{this.createLabel, this.profileLabel, this.bestPlayersLabel, this.exitLabel};
        this.setFullScreenMode(true);
        this.getHeight();
        game.font.getHeight();
        this.gameList = new Vector();
        this.game = game;
    }

    protected final void paint(final Graphics graphics) {
        graphics.setFont(this.game.font);
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.setColor(255, 128, 0);
        if (!this.menuOpen) {
            // Row 0 holds the centred title, row 1 the counters (online on the left, games on the
            // right, playing in the centre), and the list starts below them.
            graphics.drawString(this.gamesLabel, this.getWidth() / 2 - this.game.font.stringWidth(this.gamesLabel) / 2, 0, 0);
            graphics.drawString(new StringBuffer().append("Online:").append(this.onlineCount).toString(), 0, graphics.getFont().getHeight(), 0);
            graphics.drawString(new StringBuffer().append("Игр:").append(this.gameCount).toString(), this.getWidth() - graphics.getFont().stringWidth(new StringBuffer().append("Игр:").append(this.gameCount).toString()) - 2, graphics.getFont().getHeight(), 0);
            graphics.drawString(new StringBuffer().append("Играют:").append(this.playingCount).toString(), this.getWidth() / 2 - graphics.getFont().stringWidth(new StringBuffer().append("Играют:").append(this.playingCount).toString()) / 2, graphics.getFont().getHeight(), 0);
            if (this.gameList.isEmpty()) {
                graphics.drawString(this.noGamesLabel, 0, (this.game.font.getHeight() << 1) + 2, 0);
            } else {
                for (int i = 0; i < this.gameList.size(); ++i) {
                    // Each entry sits at i * fh + 3 + 2 * fh; with a 14-pixel font, entry 0 is at
                    // y 31 and entry 1 at y 45.
                    graphics.drawString((String) this.gameList.elementAt(i), 0, i * graphics.getFont().getHeight() + 3 + (graphics.getFont().getHeight() << 1), 0);
                }
                // The highlight box starts one pixel lower than its entry and is fh + 1 high; for
                // example, with fh 14 and entry 1 it spans y 46 to 61.
                graphics.drawRect(0, this.selectedIndex * graphics.getFont().getHeight() + 2 + (graphics.getFont().getHeight() << 1) + 2, this.getWidth(), graphics.getFont().getHeight() + 1);
            }
            graphics.drawString(this.menuLabel, 0, this.getHeight() - graphics.getFont().getHeight() - 2, 0);
            graphics.drawString(this.chatLabel, this.getWidth() - graphics.getFont().stringWidth(this.chatLabel) - 2, this.getHeight() - graphics.getFont().getHeight() - 2, 0);
        } else {
            for (int i = 0; i < this.menuItems.length; ++i) {
                // The block starts at height / 2 - fh * 4, so all four items sit above the centre
                // line; with height 320 and fh 16 they fall at y 96, 112, 128 and 144.
                graphics.drawString(this.menuItems[i], this.getWidth() / 2 - graphics.getFont().stringWidth(this.menuItems[i]) / 2, this.getHeight() / 2 - graphics.getFont().getHeight() * this.menuItems.length + graphics.getFont().getHeight() * i, 0);
            }
            // The width is that of the label with "4" appended, and the box starts three pixels to
            // the left, leaving a margin on both sides.
            graphics.drawRect(this.getWidth() / 2 - graphics.getFont().stringWidth(this.menuItems[this.selectedIndex]) / 2 - 3, this.getHeight() / 2 - graphics.getFont().getHeight() * this.menuItems.length + graphics.getFont().getHeight() * this.selectedIndex, graphics.getFont().stringWidth(new StringBuffer().append(this.menuItems[this.selectedIndex]).append(4).toString()), graphics.getFont().getHeight());
            // The bottom-left label names the list that the left soft key returns to.
            graphics.drawString("Список игр", 0, this.getHeight() - graphics.getFont().getHeight() - 1, 0);
        }
    }

    public final void keyPressed(final int keyCode) {
        if (!this.menuOpen) {
            switch (keyCode) {
                // The right soft key opens the chat and hands this canvas to showChat.
                case -7: {
                    game.showChat(this);
                    break;
                }
                case -6: {
                    // The left soft key opens the menu with its first item selected.
                    this.menuOpen = true;
                    this.selectedIndex = 0;
                    break;
                }
            }
            final int gameAction = this.getGameAction(keyCode);
            // With an empty list, up, down and fire do nothing; otherwise up and down wrap around,
            // so with three games, pressing up at 0 goes to 2.
            if (!this.gameList.isEmpty()) {
                switch (gameAction) {
                    case 1: {
                        --this.selectedIndex;
                        if (this.selectedIndex < 0) {
                            this.selectedIndex = this.gameList.size() - 1;
                            break;
                        }
                        break;
                    }
                    case 6: {
                        ++this.selectedIndex;
                        if (this.selectedIndex >= this.gameList.size()) {
                            this.selectedIndex = 0;
                            break;
                        }
                        break;
                    }
                    case 8: {
                        // Joins using the highlighted position in gameList.
                        game.joinGame(this.selectedIndex);
                        break;
                    }
                }
            }
        } else {
            switch (keyCode) {
                case -6: {
                    this.menuOpen = false;
                    this.selectedIndex = 0;
                    break;
                }
            }
            // In the menu, up and down stop at the first and last item instead of wrapping.
            switch (this.getGameAction(keyCode)) {
                case 1: {
                    --this.selectedIndex;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = 0;
                        break;
                    }
                    break;
                }
                case 6: {
                    ++this.selectedIndex;
                    if (this.selectedIndex >= this.menuItems.length) {
                        this.selectedIndex = this.menuItems.length - 1;
                        break;
                    }
                    break;
                }
                case 8: {
                    // These cases follow the order of menuItems.
                    switch (this.selectedIndex) {
                        case 0: {
                            game.showNewGame();
                            break;
                        }
                        case 1: {
                            game.requestProfile(null);
                            break;
                        }
                        case 2: {
                            game.seeBestPlayers();
                            break;
                        }
                        case 3: {
                            game.exit();
                            break;
                        }
                    }
                    break;
                }
            }
        }
        // Runs after every key, including keys that changed nothing.
        this.repaint();
    }

    /**
     * Required by MenuCanvas; the screen keeps no state to set up or release.
     */
    public final void onShow() {
    }

    public final void onHide() {
    }
}
