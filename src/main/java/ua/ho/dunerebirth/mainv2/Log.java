/*
 * Writes each message as a line to standard output, one caller at a time.
 */
package ua.ho.dunerebirth.mainv2;

public final class Log
{
  public static synchronized void log(String text)
  {
    System.out.println(text);
  }
}
