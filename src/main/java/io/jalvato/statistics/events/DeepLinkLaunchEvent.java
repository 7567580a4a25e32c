/*
 * An event whose eventData is just {"url": ...}, under category 9161, which the tests expect as
 * the last segment of the POST path.
 */
package io.jalvato.statistics.events;

import io.jalvato.internal.networking.Param;
import io.jalvato.statistics.Tracker;

public class DeepLinkLaunchEvent extends Event {

    private final String url;

    public DeepLinkLaunchEvent(String url) {
        // A null url leaves the "url" key out, since Param skips nulls.
        this.url = url;
    }

    @Override
    public int getCategory() {
        return 9161;
    }

    @Override
    public Param getEventData(Tracker tracker) {
        return new Param().put("url", url);
    }

}
