/*
 * Tests PageScroller's layout and focus movement on lists whose items are all the same size, built
 * by list() over a fixed area. GameCanvas.menuId is set first because under menu 8 the focus stops
 * at the ends of the list instead of wrapping.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class PageScrollerTest
{
  private static PageScroller list(int items, int size)
  {
    int[] sizes = new int[items];
    for (int i = 0; i < items; i++)
      sizes[i] = size;
    PageScroller scroller = new PageScroller();
    scroller.init(0, new int[] {52, 63, 300, 290}, sizes, 8, true, 0, false);
    return scroller;
  }

  @Test
  public void aShortListIsCentredAndTheFocusWrapsAtBothEnds()
  {
    GameCanvas.menuId = 0;
    PageScroller menu = list(6, 24);
    assertFalse(menu.overflows);
    // A list that fits is centred: its offset is the area's top plus half the room left over.
    assertEquals(PageScroller.areaTop + (PageScroller.areaHeight - PageScroller.totalSize) / 2, menu.offset);
    // Key 5 from item 0 wraps to the last item, and key 6 from the last item wraps back to 0.
    menu.onKey((char) 5, 0);
    assertEquals(5, menu.focusIndex);
    menu.onKey((char) 6, 0);
    assertEquals(0, menu.focusIndex);
  }

  @Test
  public void aLongListScrollsToKeepTheFocusInsideAndTheMissionListDoesNotWrap()
  {
    GameCanvas.menuId = 0;
    PageScroller list = list(20, 24);
    assertTrue(list.overflows);
    int top = list.offset;
    for (int i = 0; i < 12; i++)
      list.onKey('8', 0);
    assertEquals(12, list.focusIndex);
    // Twelve DOWNs move the focus past the visible area, so the list scrolls up and shows item 12.
    assertTrue(list.offset < top);
    assertTrue(list.firstVisible > 0 && list.lastVisible >= 12);
    GameCanvas.menuId = 8;
    PageScroller missions = list(8, 274);
    // Under menu 8, '2' at the top and nine '8's from there stop at 0 and 7 without wrapping.
    missions.onKey('2', 0);
    assertEquals(0, missions.focusIndex);
    for (int i = 0; i < 9; i++)
      missions.onKey('8', 0);
    assertEquals(7, missions.focusIndex);
  }
}
