/*
 * Creates a new MySPThreeDayViewAdapter for each factory request from the list widget.
 */
package uk.co.obvolia.myShiftPlanner;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class ThreeDayViewService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new MySPThreeDayViewAdapter(this);
    }
}
