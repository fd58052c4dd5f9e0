/*
 * Shows per-player game statistics as horizontal bars, one category per page: units
 * destroyed/lost, buildings destroyed/lost, and spice collected. setRecords must run before the
 * screen is painted. It stores the records, returns to the first page, and finds per-column maxima
 * that scale each bar to at most 32 px. Key code -7 pages forward and, after the last page,
 * switches to the game list. onHide drops the records, so setRecords has to be called again before
 * the next paint.
 */
package ua.ho.dunerebirth.mainv2;

import javax.microedition.lcdui.Graphics;

public final class StatsScreen extends MenuCanvas {
    private DuneRebirth game;
    /**
     * Holds the page index 0 to 2, which is also the index into categoryName; keyPressed keeps it
     * in that range.
     */
    private int category;
    private String nextSelect = "Дальше";
    private unnamed.Player[] records;
    /**
     * Titles for pages 0 to 2, in the order the switch in paint draws them.
     */
    private String[] categoryName = {
        "Юниты(Уничтожено/Потеряно)", "Здания(Уничтожено/Потеряно)", "Собрано спайса"
    };
    /**
     * Per-column maxima from setRecords, starting at 0. They are the denominators for the bar
     * widths in paint.
     */
    private int maxUnitsLost;
    private int maxUnitsDestroyed;
    private int maxSpice;
    private int maxBuildingsDestroyed;
    private int maxBuildingsLost;

    /**
     * Records the maxima of these records, used to scale the bars. The pages start again at the
     * first. The flag argument is not read.
     */
    public final void setRecords(unnamed.Player[] data, boolean flag) {
        // The array reference is kept as is, so later changes made by the caller show up on the
        // next paint.
        this.records = data;
        this.category = 0;
        // The maxima restart at zero on each call, so a column whose values are all zero or below
        // stays at zero.
        this.maxUnitsDestroyed = this.maxUnitsLost = this.maxBuildingsDestroyed = this.maxBuildingsLost = this.maxSpice = 0;

        // An empty array leaves every maximum at zero, and paint then draws only the title and the
        // next label.
        for (int i = 0; i < data.length; i++) {
            if (this.maxUnitsDestroyed < data[i].unitsDestroyed) {
                this.maxUnitsDestroyed = data[i].unitsDestroyed;
            }

            if (this.maxUnitsLost < data[i].unitsLost) {
                this.maxUnitsLost = data[i].unitsLost;
            }

            if (this.maxBuildingsDestroyed < data[i].buildingsDestroyed) {
                this.maxBuildingsDestroyed = data[i].buildingsDestroyed;
            }

            if (this.maxBuildingsLost < data[i].buildingsLost) {
                this.maxBuildingsLost = data[i].buildingsLost;
            }

            if (this.maxSpice < data[i].spiceHarvested) {
                this.maxSpice = data[i].spiceHarvested;
            }
        }
    }

    /**
     * records stays null until setRecords runs.
     */
    public StatsScreen(DuneRebirth game) {
        this.game = game;
    }

    protected final void paint(Graphics graphics) {
        graphics.setFont(this.game.font);
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.setColor(255, 128, 0);
        graphics.drawString(
            this.categoryName[this.category],
            this.getWidth() / 2 - graphics.getFont().stringWidth(this.categoryName[this.category]) / 2,
            0,
            0
        );

        // Each record uses three font-height rows: name, first bar, second bar. The block top is
        // height/2 - (fontHeight * count * 3 + 5) / 2. With height 200, font 10 and four records
        // that is 100 - 62 = 38, so record i's name is at 38 + 30i.
        for (int i = 0; i < this.records.length; i++) {
            // race must be a valid index into GameCanvas.colorTable.
            graphics.setColor(GameCanvas.colorTable[this.records[i].race]);
            graphics.drawString(
                this.records[i].name,
                0,
                this.getHeight() / 2
                    - (graphics.getFont().getHeight() * this.records.length * 3 + 5) / 2
                    + graphics.getFont().getHeight() * i * 3,
                0
            );
            // The page index picks the columns. Page 0 draws both unit bars, page 1 both building
            // bars, and page 2 only the spice bar.
            switch (this.category) {
                case 0:
                    // Bar width is value / max * 32 in float, then truncated. For example, 5
                    // destroyed against a maximum of 20 gives 8 px, and the record holding the
                    // maximum gets the full 32. The bar starts one font height plus 1 px below the
                    // name row.
                    graphics.fillRect(
                        0,
                        this.getHeight() / 2
                            - (graphics.getFont().getHeight() * this.records.length * 3 + 5) / 2
                            + graphics.getFont().getHeight() * i * 3
                            + graphics.getFont().getHeight()
                            + 1,
                        (int)((float)this.records[i].unitsDestroyed / this.maxUnitsDestroyed * 32.0F),
                        graphics.getFont().getHeight()
                    );
                    // The second bar sits one row lower (fontHeight << 1, plus 1 px), directly
                    // under the first.
                    graphics.fillRect(
                        0,
                        this.getHeight() / 2
                            - (graphics.getFont().getHeight() * this.records.length * 3 + 5) / 2
                            + graphics.getFont().getHeight() * i * 3
                            + (graphics.getFont().getHeight() << 1)
                            + 1,
                        (int)((float)this.records[i].unitsLost / this.maxUnitsLost * 32.0F),
                        graphics.getFont().getHeight()
                    );
                    // Numbers are right-aligned at the screen edge, on the same rows as their
                    // bars.
                    graphics.drawString(
                        "" + this.records[i].unitsDestroyed,
                        this.getWidth() - graphics.getFont().stringWidth("" + this.records[i].unitsDestroyed),
                        this.getHeight() / 2
                            - (graphics.getFont().getHeight() * this.records.length * 3 + 5) / 2
                            + graphics.getFont().getHeight() * i * 3
                            + graphics.getFont().getHeight()
                            + 1,
                        0
                    );
                    graphics.drawString(
                        "" + this.records[i].unitsLost,
                        this.getWidth() - graphics.getFont().stringWidth("" + this.records[i].unitsLost),
                        this.getHeight() / 2
                            - (graphics.getFont().getHeight() * this.records.length * 3 + 5) / 2
                            + graphics.getFont().getHeight() * i * 3
                            + (graphics.getFont().getHeight() << 1)
                            + 1,
                        0
                    );
                    break;
                // Uses the same layout as case 0, with the building columns and their maxima.
                case 1:
                    graphics.fillRect(
                        0,
                        this.getHeight() / 2
                            - (graphics.getFont().getHeight() * this.records.length * 3 + 5) / 2
                            + graphics.getFont().getHeight() * i * 3
                            + graphics.getFont().getHeight()
                            + 1,
                        (int)((float)this.records[i].buildingsDestroyed / this.maxBuildingsDestroyed * 32.0F),
                        graphics.getFont().getHeight()
                    );
                    graphics.fillRect(
                        0,
                        this.getHeight() / 2
                            - (graphics.getFont().getHeight() * this.records.length * 3 + 5) / 2
                            + graphics.getFont().getHeight() * i * 3
                            + (graphics.getFont().getHeight() << 1)
                            + 1,
                        (int)((float)this.records[i].buildingsLost / this.maxBuildingsLost * 32.0F),
                        graphics.getFont().getHeight()
                    );
                    graphics.drawString(
                        "" + this.records[i].buildingsDestroyed,
                        this.getWidth() - graphics.getFont().stringWidth("" + this.records[i].buildingsDestroyed),
                        this.getHeight() / 2
                            - (graphics.getFont().getHeight() * this.records.length * 3 + 5) / 2
                            + graphics.getFont().getHeight() * i * 3
                            + graphics.getFont().getHeight()
                            + 1,
                        0
                    );
                    graphics.drawString(
                        "" + this.records[i].buildingsLost,
                        this.getWidth() - graphics.getFont().stringWidth("" + this.records[i].buildingsLost),
                        this.getHeight() / 2
                            - (graphics.getFont().getHeight() * this.records.length * 3 + 5) / 2
                            + graphics.getFont().getHeight() * i * 3
                            + (graphics.getFont().getHeight() << 1)
                            + 1,
                        0
                    );
                    break;
                // Spice has a single bar and number, so the third row of each block stays empty.
                case 2:
                    graphics.fillRect(
                        0,
                        this.getHeight() / 2
                            - (graphics.getFont().getHeight() * this.records.length * 3 + 5) / 2
                            + graphics.getFont().getHeight() * i * 3
                            + graphics.getFont().getHeight()
                            + 1,
                        (int)((float)this.records[i].spiceHarvested / this.maxSpice * 32.0F),
                        graphics.getFont().getHeight()
                    );
                    graphics.drawString(
                        "" + this.records[i].spiceHarvested,
                        this.getWidth() - graphics.getFont().stringWidth("" + this.records[i].spiceHarvested),
                        this.getHeight() / 2
                            - (graphics.getFont().getHeight() * this.records.length * 3 + 5) / 2
                            + graphics.getFont().getHeight() * i * 3
                            + graphics.getFont().getHeight()
                            + 1,
                        0
                    );
            }
        }

        // The next label goes bottom-right in the menu orange, reset after the per-record colors.
        graphics.setColor(255, 128, 0);
        graphics.drawString(
            this.nextSelect, this.getWidth() - graphics.getFont().stringWidth(this.nextSelect), this.getHeight() - graphics.getFont().getHeight(), 0
        );
    }

    /**
     * Key code -7 advances the category. After the third (spice) it goes back to the first and
     * leaves for the game list instead of repainting. Any other key falls through to an empty
     * default.
     */
    public final void keyPressed(int key) {
        switch (key) {
            case -7:
                this.category++;
                if (this.category == 3) {
                    this.category = 0;
                    this.game.gameList();
                } else {
                    this.repaint();
                }
            default:
        }
    }

    public final void onShow() {
    }

    public final void onHide() {
        // paint reads records without a null check, so setRecords must be called before this
        // screen is painted again.
        this.records = null;
    }
}
