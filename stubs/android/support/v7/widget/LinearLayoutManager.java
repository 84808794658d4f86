// Stand-in for the Android support library's LinearLayoutManager (not served by any registry here): scrolls and reads the positions of the RecyclerView stand-in's framework ListView.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /**
     * Ignored before setLayoutManager; the library keeps it for later.
     */
    public void scrollToPosition(int position) {
        if (listView != null) {
            listView.setSelection(position);
        }
    }

    /** The first row shown whole, or -1 when none is. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (listView == null) {
            return -1;
        }
        for (int i = 0; i < listView.getChildCount(); i++) {
            View row = listView.getChildAt(i);
            if (row.getTop() >= 0 && row.getBottom() <= listView.getHeight()) {
                return listView.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }
}
