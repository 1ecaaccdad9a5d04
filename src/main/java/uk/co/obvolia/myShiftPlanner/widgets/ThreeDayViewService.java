/*
 * Hands the widget host a new MySPThreeDayViewAdapter for each list bound to this service.
 */
package uk.co.obvolia.myshiftplanner.widgets;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class ThreeDayViewService extends RemoteViewsService {

    @Override
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new MySPThreeDayViewAdapter(this);
    }
}
