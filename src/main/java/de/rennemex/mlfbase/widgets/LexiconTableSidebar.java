package de.rennemex.mlfbase.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * A–Z bar beside an indexed list: touching a letter moves the list to the first row starting with it
 * (the list's adapter is a SectionIndexer taking the letter's char code).
 */
public class LexiconTableSidebar extends View {

    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private ListView listView;
    private int reservedHeight = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LexiconTableSidebar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    /**
     * The letters shrink to fit the display height less heightPx (filter panel and search bar) when that is
     * less than the bar's own height.
     */
    public void adjustLetterSizeToFilter(int heightPx) {
        reservedHeight = Math.max(0, heightPx);
        invalidate();
    }

    private float letterHeight() {
        int usable = getResources().getDisplayMetrics().heightPixels - reservedHeight;
        return (usable > 0 ? Math.min(usable, getHeight()) : getHeight()) / (float) LETTERS.length();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = letterHeight();
        paint.setTextSize(Math.min(cell * 0.8f, getWidth() * 0.8f));
        for (int i = 0; i < LETTERS.length(); i++) {
            canvas.drawText(LETTERS.substring(i, i + 1), getWidth() / 2f, cell * (i + 1) - cell * 0.2f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        float cell = letterHeight();
        int index = cell > 0 ? (int) (event.getY() / cell) : 0;
        index = Math.max(0, Math.min(LETTERS.length() - 1, index));
        if (listView == null)
            return true;
        ListAdapter adapter = listView.getAdapter();
        if (adapter instanceof HeaderViewListAdapter)
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        if (adapter instanceof SectionIndexer) {
            int position = ((SectionIndexer) adapter).getPositionForSection(LETTERS.charAt(index));
            if (position >= 0)
                listView.setSelection(position);
        }
        return true;
    }
}
