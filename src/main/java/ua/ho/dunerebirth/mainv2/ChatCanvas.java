/*
 * Full-screen chat screen that keeps two scrolling buffers of wrapped lines, one for player
 * messages and one for system messages, and draws whichever `useSystem` selects. `addMessage`
 * wraps the text with TextWrapper, using the Graphics saved by the last paint, then appends each
 * line to the chosen buffer, trims the oldest and repaints. The soft keys hand control back to
 * DuneRebirth: the right one opens the message editor and the left one returns to the previous
 * screen.
 */
package ua.ho.dunerebirth.mainv2;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ChatCanvas
        extends Canvas {

    private Vector messages;
    private Vector systemMessages;
    private DuneRebirth game;
    private Font font;
    private String writeLabel;
    private String exitLabel;
    private int maxLines;
    /**
     * Starts true, so the system buffer is shown until something clears this flag.
     */
    boolean useSystem;
    Graphics graphics;

    public ChatCanvas(final DuneRebirth game) {
        this.writeLabel = "Написать";
        this.exitLabel = "Выход";
        this.useSystem = true;
        this.game = game;
        this.font = game.font;
        this.setFullScreenMode(true);
        // Rows are the font height plus one pixel, minus one row for the soft-key labels; for
        // example, a height of 320 with a 15-pixel font gives 320 / 16 - 1 = 19.
        this.maxLines = this.getHeight() / (this.font.getHeight() + 1) - 1;
        this.messages = new Vector();
        this.systemMessages = new Vector();
    }

    protected final void paint(final Graphics graphics) {
        // Kept so that `addMessage` can hand it to TextWrapper; before the first paint that
        // argument is null.
        this.graphics = graphics;
        graphics.setFont(this.font);
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.setColor(255, 128, 0);
        int count = (!this.useSystem) ? this.messages.size() : this.systemMessages.size();
        if (!this.useSystem) {
            this.messages.size();
        } else {
            this.systemMessages.size();
        }
        int row = 0;
        // Stops at whichever comes first, the screen's row limit or the end of the selected
        // buffer.
        for (int i = 0; i < this.maxLines && i != count; ++i) {
            final String line = (String) ((!this.useSystem) ? this.messages.elementAt(i) : this.systemMessages.elementAt(i));
            // Each line starts with the sender's colour index, or "-1" for white text
            if (line.startsWith("-1")) {
                graphics.setColor(16777215);
                // Skips the two-character "-1" prefix.
                graphics.drawSubstring(line, 2, line.length() - 2, 0, row * this.font.getHeight() + 1, 0);
            } else {
                // Only one digit is read, so colour indexes run from 0 to 9 and the text starts at
                // the second character.
                graphics.setColor(GameCanvas.colorTable[Integer.parseInt(line.substring(0, 1))]);
                graphics.drawSubstring(line, 1, line.length() - 1, 0, row * this.font.getHeight() + 1, 0);
            }
            ++row;
        }
        graphics.setColor(255, 128, 0);
        // "Write" sits bottom-right and "Exit" bottom-left, matching the soft keys -7 and -6 in
        // keyPressed.
        graphics.drawString(this.writeLabel, this.getWidth() - graphics.getFont().stringWidth(this.writeLabel) - 2, this.getHeight() - graphics.getFont().getHeight() - 2, 0);
        graphics.drawSubstring(this.exitLabel, 0, this.exitLabel.length(), 0, this.getHeight() - graphics.getFont().getHeight() - 2, 0);
    }

    public final void addMessage(final String message, final boolean isSystem) {
        final Vector wrapText;
        // A null result adds nothing and skips the repaint.
        if ((wrapText = TextWrapper.wrapText(0, 0, this.getWidth(), this.getHeight(), 0, this.font, this.graphics, message)) == null) {
            return;
        }
        for (int i = 0; i < wrapText.size(); ++i) {
            if (!isSystem) {
                this.messages.addElement(new StringBuffer().append("").append(wrapText.elementAt(i)).toString());
                // The trim fires when the size reaches maxLines, so each buffer keeps at most
                // maxLines - 1 lines.
                if (this.maxLines == this.messages.size()) {
                    this.messages.removeElementAt(0);
                }
            } else {
                this.systemMessages.addElement(wrapText.elementAt(i));
                if (this.maxLines == this.systemMessages.size()) {
                    this.systemMessages.removeElementAt(0);
                }
            }
        }
        // The wrapped lines are already copied into a buffer, so the wrapper's vector is emptied.
        wrapText.removeAllElements();
        System.gc();
        this.repaint();
    }

    public final void keyPressed(final int keyCode) {
        switch (keyCode) {
            case -7: {
                game.editMessage();
                return;
            }
            case -6: {
                game.previous();
                break;
            }
        }
    }
}
