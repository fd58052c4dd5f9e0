/*
 * Splits a string into lines narrower than w in the given font and returns them as a Vector of
 * strings. Every line is prefixed with a tag taken from the input: "-1" if the text starts with
 * it, otherwise its first character. Breaks are made at spaces, and a word too wide for one line
 * is cut character by character. The results and working values are held in static fields that
 * each call overwrites, and a null Graphics returns null.
 */
package ua.ho.dunerebirth.mainv2;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextWrapper
{
  private static int maxWidth;
  private static int lineHeight;
  private static Vector lines;
  private static Graphics graphics;
  
  public static Vector wrapText(int x, int y, int w, int h, int align, Font font, Graphics g, String text)
  {
    if (g == null) {
      return null;
    }
    String teg = "";
    if (text.startsWith("-1")) {
      teg = "-1";
    } else {
      // text must be non-null and non-empty, because its first character is taken as the tag.
      teg = text.substring(0, 1);
    }
    text = text.substring(teg.length(), text.length());
    maxWidth = w;
    graphics = g;
    
    int clipX = g.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    
    graphics.setFont(font);
    lineHeight = graphics.getFont().getHeight();
    lines = null;
    lines = new Vector(1);
    
    int startIndex = 0;
    int startOffset = 0;
    
    boolean keepgoing = true;
    int lineW = 0;
    int spaceIndex = 0;
    int totalLength = text.length();
    while (keepgoing)
    {
      // Searching from startIndex+1 skips the space that ended the previous word. For "ab cd", the
      // words measured are "ab" and then " cd", including its leading space.
      spaceIndex = text.indexOf(" ", startIndex + 1);
      if (spaceIndex <= startIndex)
      {
        // With no space left (-1), the rest of the text becomes the last word and the loop ends
        // after this pass.
        spaceIndex = totalLength;
        keepgoing = false;
      }
      int wordW = graphics.getFont().stringWidth(text.substring(startIndex, spaceIndex));
      // The comparison is strict, so a line that would be exactly maxWidth wide is wrapped as
      // well.
      if (lineW + wordW < maxWidth)
      {
        lineW += wordW;
        startIndex = spaceIndex;
      }
      else
      {
        // A first word too wide for the line starts the text: there is no line before it and
        // no space to skip.
        if (startIndex > 0)
        {
          lines.addElement(teg + "" + text.substring(startOffset, startIndex));
          // The +1 skips the space that would otherwise start the next line.
          startOffset = startIndex + 1;
        }
        lineW = wordW;
        if (wordW > maxWidth)
        {
          // Word is wider than a line: split it into chunks that fit
          int subIndex = startIndex;
          while (lineW > maxWidth)
          {
            int max = 0;
            // subIndex grows until the tagged prefix reaches maxWidth, then steps back one
            // character so the chunk fits. A remainder that is still too wide goes round the outer
            // loop again.
            while (max < maxWidth)
            {
              max = graphics.getFont().stringWidth(teg + "" + text.substring(startOffset, ++subIndex));
            }
            subIndex--;
            int subW = graphics.getFont().stringWidth(text.substring(startOffset, subIndex));
            
            lines.addElement(teg + "" + text.substring(startOffset, subIndex));
            
            lineW -= subW;
            startIndex = (startOffset = subIndex);
          }
          lineW = 0;
        }
        else
        {
          startIndex = spaceIndex;
        }
      }
    }
    // Whatever follows the last break is always added, so the result holds at least one line.
    lines.addElement(teg + "" + text.substring(startOffset, totalLength));
    int linesHeight = lines.size();
    return lines;
  }
  }
