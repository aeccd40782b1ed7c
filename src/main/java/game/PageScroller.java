/*
 * Keeps a vertical list of items with given pixel heights scrolled inside a screen area, and draws
 * up and down arrows beside it. initFilled or init must run first. initLayout stores the area,
 * sizes and gap in static fields shared by every instance, then sets offset, the screen y of item
 * 0's top. recalcVisible derives the first and last visible indices from that offset. onKey turns
 * two key pairs into navigate calls, which either move the focus item by item and shift offset to
 * keep it in view, or shift offset by pixels between clamped limits; paint reads the same state to
 * pick which arrows to draw.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class PageScroller {

    public static int mode;
    public static int areaTop;
    public static int areaHeight;
    public static int[] itemSizes;
    /**
     * Height of all items plus the gaps between them, with no trailing gap; three 20-pixel items
     * with gap 4 give 68.
     */
    public static int totalSize;
    public static int gap;
    /**
     * 0 means down, 1 means up and -1 means no key; navigate branches on this value, not on its
     * key argument.
     */
    private int lastKey = -1;
    public int style;
    /**
     * A startOffset of -1 means none was given, and initLayout derives one.
     */
    public int offset = -1;
    public int focusIndex;
    public int firstVisible;
    public int lastVisible;
    public boolean scrollable;
    public boolean overflows;
    public boolean holdToScroll;

    /**
     * Aligns the bottom of lastVisible with the area bottom. With focus, both bounds become index.
     * Otherwise an index beyond one page (area height divided by the first item's span) jumps to
     * the last page, and a smaller index keeps the current bounds. recalcVisible is not called, so
     * the bounds set here stand as written.
     */
    public final void scrollTo(int index, boolean focus) {
        if (focus) {
            this.firstVisible = index;
            this.lastVisible = index;
        } else if (index > areaHeight / (itemSizes[0] + gap)) {
            this.firstVisible = itemSizes.length - areaHeight / (itemSizes[0] + gap) - 1;
            this.lastVisible = itemSizes.length - 1;
        }
        this.offset = areaTop + areaHeight - sizeUpTo(this.lastVisible, false);
        this.focusIndex = index;
    }

    public final void initFilled(int scrollMode, int[] viewRect, int count,
                                 int itemHeight, int spacing, boolean snapToFit,
                                 int movementMode, boolean userScrollable,
                                 int startIndex, int startOffset) {
        int[] sizes = new int[count];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = itemHeight;
        }
        // Every item gets the same height, which lets the snap-to-fit step in initLayout apply.
        initLayout(scrollMode, viewRect, sizes, spacing, snapToFit,
                   movementMode, userScrollable, startIndex, startOffset);
    }

    public final void init(int scrollMode, int[] viewRect, int[] sizes,
                           int spacing, boolean snapToFit, int movementMode,
                           boolean userScrollable) {
        // Focus starts at item 0, and -1 makes initLayout compute the offset.
        initLayout(scrollMode, viewRect, sizes, spacing, snapToFit,
                   movementMode, userScrollable, 0, -1);
    }

    private void initLayout(int scrollMode, int[] viewRect, int[] sizes,
                            int spacing, boolean snapToFit, int movementMode,
                            boolean userScrollable, int startIndex, int startOffset) {
        mode = scrollMode;
        // The 12-pixel margins above and below the area hold the arrows that paint draws at
        // areaTop-9 and areaTop+areaHeight+3.
        areaTop = viewRect[1] + 12;
        areaHeight = viewRect[3] - 24;
        itemSizes = sizes;
        gap = spacing;
        this.style = movementMode;
        this.scrollable = true;
        if (this.style == 1) {
            this.scrollable = false;
        }
        this.focusIndex = startIndex;
        this.firstVisible = 0;
        this.offset = startOffset;
        this.holdToScroll = userScrollable;
        totalSize = sizeUpTo(sizes.length - 1, true);

        boolean allEqual = true;
        int firstSize = sizes[0];
        // Stops at the first mismatch; snapping below needs all heights equal.
        for (int i = 1; i < sizes.length && allEqual; i++) {
            if (firstSize != sizes[i]) {
                allEqual = false;
            }
        }

        if (totalSize <= areaHeight) {
            // The shift binds after the subtraction, so the spare height is halved: area 100 and
            // total 68 give areaTop+16.
            this.offset = areaTop + (areaHeight - totalSize >> 1);
            this.overflows = false;
        } else {
            this.overflows = true;
            if (snapToFit && allEqual) {
                // Shrinks the area to whole items and recentres it. With area 100, item 20 and gap
                // 4: perPage is 4 and fitHeight 96; 96+20 exceeds 100, so fitHeight becomes 92,
                // which is four items and three gaps, and areaTop moves down 4.
                int perPage = areaHeight / (sizes[0] + gap);
                int fitHeight = perPage * (sizes[0] + gap);
                if (fitHeight + sizes[0] <= areaHeight) {
                    fitHeight += sizes[0];
                } else {
                    fitHeight -= gap;
                }
                areaTop += areaHeight - fitHeight >> 1;
                areaHeight = fitHeight;
            }
            if (this.offset == -1) {
                // firstVisible is 0 here and sizeUpTo(-1) is 0, so item 0 starts at areaTop.
                this.offset = areaTop - sizeUpTo(this.firstVisible - 1, true);
            }
        }
        recalcVisible();
    }

    /**
     * firstVisible is the first item whose bottom passes areaTop, and it stays -1 if none does.
     * lastVisible is the item before the first one starting at or below the area bottom, so partly
     * cut items count as visible.
     */
    private void recalcVisible() {
        this.firstVisible = -1;
        this.lastVisible = itemSizes.length - 1;
        int y = this.offset;

        for (int i = 0; i < itemSizes.length; i++) {
            if (this.firstVisible == -1 && y + itemSizes[i] > areaTop) {
                this.firstVisible = i;
            }
            if (y >= areaTop + areaHeight) {
                this.lastVisible = i - 1;
                return;
            }
            y += itemSizes[i] + gap;
        }
    }

    /**
     * Sums items 0..count, adding each gap after them except after the array's last item; the gap
     * after item count is added only with includeLastGap. For heights 20 and gap 4,
     * sizeUpTo(1,false) is 44 and sizeUpTo(1,true) is 48.
     */
    private static int sizeUpTo(int count, boolean includeLastGap) {
        int result = 0;
        for (int i = 0; i <= count && i < itemSizes.length; i++) {
            result += itemSizes[i];
            if (i < itemSizes.length - 1 && (i < count || includeLastGap)) {
                result += gap;
            }
        }
        return result;
    }

    // direction -1 uses the configured style: 0 moves the focus item by item, 1 scrolls by pixels
    private void navigate(long time, int key, int scrollAmount, int direction) {
        this.lastKey = key;
        if (itemSizes == null) return;

        if (direction == -1) {
            direction = this.style;
        }

        // Style 0: key 0 moves focus down, key 1 up. At an end the focus wraps unless
        // GameCanvas.menuId is 8.
        if (direction == 0) {
            if (this.lastKey == 0) {
                if (this.focusIndex < itemSizes.length - 1) {
                    this.focusIndex++;
                } else if (this.firstVisible != 0) {
                    if (GameCanvas.menuId != 8) {
                        this.focusIndex = 0;
                        this.firstVisible = 0;
                        this.lastVisible = areaHeight / (itemSizes[0] + gap);
                        this.offset = areaTop;
                    }
                } else if (GameCanvas.menuId != 8) {
                    this.focusIndex = 0;
                }

                // The view stays unless the focus reached lastVisible-1 or beyond and lastVisible
                // reaches past the area bottom.
                if (totalSize <= areaHeight || this.focusIndex < this.lastVisible) {
                    if (this.focusIndex < this.lastVisible - 1) {
                        return;
                    }
                    if (this.offset + sizeUpTo(this.lastVisible, false) <= areaTop + areaHeight) {
                        return;
                    }
                } else {
                    // Keeps one item below the focus in view, clamped to the last index.
                    this.lastVisible = this.focusIndex + 1;
                    if (this.lastVisible > itemSizes.length - 1) {
                        this.lastVisible = itemSizes.length - 1;
                    }
                }

                // Puts lastVisible's bottom at the area bottom, then moves the list down so the
                // focus top is not above areaTop, and never leaves space above item 0.
                this.offset = areaTop + areaHeight - sizeUpTo(this.lastVisible, false);
                int totalVisHeight = sizeUpTo(this.focusIndex - 1, true);
                if (this.offset + totalVisHeight < areaTop) {
                    this.offset = areaTop - totalVisHeight;
                }
                if (this.offset > areaTop) {
                    this.offset = areaTop;
                }
            } else if (this.lastKey == 1) {
                if (this.focusIndex > 0) {
                    this.focusIndex--;
                } else if (this.lastVisible != itemSizes.length - 1) {
                    // Mirrors the downward wrap: the focus jumps to the last item, and a scrolled
                    // view jumps to the last page.
                    if (GameCanvas.menuId != 8) {
                        this.focusIndex = itemSizes.length - 1;
                        this.firstVisible = itemSizes.length - areaHeight / (itemSizes[0] + gap) - 1;
                        this.lastVisible = itemSizes.length - 1;
                        this.offset = areaTop + areaHeight - sizeUpTo(this.lastVisible, false);
                    }
                } else if (GameCanvas.menuId != 8) {
                    this.focusIndex = itemSizes.length - 1;
                }

                if (totalSize <= areaHeight || this.focusIndex > this.firstVisible) {
                    if (this.focusIndex != this.firstVisible + 1) {
                        return;
                    }
                    if (this.offset + sizeUpTo(this.firstVisible - 1, false) >= areaTop) {
                        return;
                    }
                } else {
                    // Keeps one item above the focus in view, clamped to 0.
                    this.firstVisible = this.focusIndex - 1;
                    if (this.firstVisible < 0) {
                        this.firstVisible = 0;
                    }
                }

                // sizeUpTo(k-1,true) is the height of everything above item k, so firstVisible's
                // top lands on areaTop.
                this.offset = areaTop - sizeUpTo(this.firstVisible - 1, true);
                int totalVisHeight = sizeUpTo(this.focusIndex, false);
                if (this.offset + totalVisHeight > areaTop + areaHeight) {
                    this.offset = areaTop + areaHeight - totalVisHeight;
                }
                // If the list would end above the area bottom, it is pinned back to the top.
                if (this.offset + totalSize < areaTop + areaHeight) {
                    this.offset = areaTop;
                }
            }
        } else if (direction == 1 && totalSize > areaHeight) {
            if (this.lastKey == 0) {
                this.offset -= scrollAmount;
            } else if (this.lastKey == 1) {
                this.offset += scrollAmount;
            }

            // Clamps offset between the two ends. With areaTop 50, height 92 and total 200, offset
            // stays within -58..50.
            if (this.offset + totalSize < areaTop + areaHeight) {
                this.offset = areaTop + areaHeight - totalSize;
            } else if (this.offset > areaTop) {
                this.offset = areaTop;
            }
        }
        // Early returns above skip this, keeping the bounds they left.
        recalcVisible();
    }

    public final void onKey(char event, long time) {
        switch (event) {
            // Either value of a pair scrolls the same way, by 2 pixels in pixel mode.
            case '8':
            case 6:
                this.lastKey = 0;
                navigate(time, 0, 2, -1);
                break;
            case '2':
            case 5:
                this.lastKey = 1;
                navigate(time, 1, 2, -1);
                break;
            default:
                break;
        }
    }

    public final void clearKey() {
        this.lastKey = -1;
    }

    /**
     * Returns the screen y of firstVisible's top; when firstVisible is -1 the loop does not run
     * and offset is returned.
     */
    public final int computeOffset() {
        int y = this.offset;
        for (int i = 0; i < this.firstVisible; i++) {
            y += itemSizes[i] + gap;
        }
        return y;
    }

    public static int itemSpan(int index) {
        return itemSizes[index] + gap;
    }

    public final void paint(Graphics g, int color) {
        // The clip is reset so arrows in the margins are not cut by an earlier clip; x 176 is the
        // centre of this 352-pixel width.
        g.setClip(0, 0, 352, 416);
        int arrowWidth = 6;

        if (this.style == 1) {
            // In style 1, arrows show whenever offset is away from the clamp limit that pixel
            // scrolling enforces on that side.
            if (this.offset != areaTop) {
                drawArrow(g, 176, areaTop - 12 + 3, arrowWidth, true, color);
            }
            if (this.offset != areaTop + areaHeight - totalSize) {
                drawArrow(g, 176, areaTop + areaHeight + 3, arrowWidth, false, color);
            }
        }

        // Mode 4 shows arrows by focus position, while other modes show them by whether the first
        // and last items are in view.
        if (mode == 4) {
            if (this.focusIndex > 0) {
                drawArrow(g, 176, areaTop - 12 + 3, arrowWidth, true, color);
            }
            if (this.focusIndex >= itemSizes.length - 1) return;
        } else {
            if (this.firstVisible > 0) {
                drawArrow(g, 176, areaTop - 12 + 3, arrowWidth, true, color);
            }
            if (this.lastVisible >= itemSizes.length - 1) return;
        }

        drawArrow(g, 176, areaTop + areaHeight + 3, arrowWidth, false, color);
    }

    /**
     * Draws height rows of horizontal lines. An up arrow grows from 1 pixel wide at cy to 11
     * pixels at height 6; a down arrow starts at 11 and narrows to 1.
     */
    private static void drawArrow(Graphics g, int cx, int cy, int height,
                                  boolean pointUp, int color) {
        g.setColor(color);
        int half = 0;
        if (!pointUp) {
            half = height - 1;
        }
        for (int i = 0; i < height; i++) {
            g.drawLine(cx - (half - i), cy + i, cx + (half - i), cy + i);
        }
    }
}
