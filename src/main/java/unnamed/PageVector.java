package unnamed;

import java.util.Vector;

/**
 * The rows (SizedVector) of a MessageCanvas. cursor is the first row drawn, position the last row
 * that the latest paint drew, scrolled the cursor of that paint.
 */
public final class PageVector extends Vector {
    public int cursor = 0;
    public int scrolled = 0;
    public int position = 0;

    public final void addSegment(SizedVector row) {
        addElement(row);
    }

    public final void setCursor(int row) {
        cursor = row;
    }

    public final boolean canScrollUp() {
        return cursor > 0;
    }

    /**
     * True while rows below the last one drawn remain.
     */
    public final boolean canScrollDown() {
        return position < size() - 1;
    }
}
