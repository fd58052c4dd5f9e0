/*
 * Plain holder of a long start time and a public int count.
 */
package ua.ho.dunerebirth.mainv2;

public final class Ticker
{
  long startTime = 0L;
  public int count;
  }
