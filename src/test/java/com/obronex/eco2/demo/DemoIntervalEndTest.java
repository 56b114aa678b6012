package com.obronex.eco2.demo;

/** At 22:30, the quarter hour in which the demo's last interval of the day has just ended: asleep, as at 03:30. */
public class DemoIntervalEndTest extends DemoAwayClockTest {

  @Override
  protected int clockHour() {
    return 22;
  }
}
