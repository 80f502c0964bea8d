/*
 * Re-posts reward given and reward taken bus events as highway events through postEvent, and
 * passes received events to HighwayUtils.addVersionInfo tagged "cv" with Dralatec's class name.
 */
package com.dralatec.highway.components;

import com.dralatec.Dralatec;
import com.dralatec.data.RewardStorage;
import com.dralatec.events.RewardGivenEvent;
import com.dralatec.events.RewardTakenEvent;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.highway.events.intg.HRewardGivenEvent;
import com.dralatec.highway.events.intg.HRewardTakenEvent;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;

public class RewardComponent extends BaseHighwayComponent {

    @Subscribe
    public void onRewardGivenEvent(RewardGivenEvent event) {
        // The reward id comes from the event. The last given time, times given and last sequence
        // index are read from RewardStorage when the event is handled.
        postEvent(new HRewardGivenEvent(
                event.RewardId,
                RewardStorage.getLastGivenTimeMillis(event.RewardId),
                RewardStorage.getTimesGiven(event.RewardId),
                RewardStorage.getLastSeqIdxGiven(event.RewardId)));
    }

    @Subscribe
    public void onRewardTakenEvent(RewardTakenEvent event) {
        // A taken event sends exactly the same four values as a given event.
        postEvent(new HRewardTakenEvent(
                event.RewardId,
                RewardStorage.getLastGivenTimeMillis(event.RewardId),
                RewardStorage.getTimesGiven(event.RewardId),
                RewardStorage.getLastSeqIdxGiven(event.RewardId)));
    }

    @Override
    public void onEventReceived(JSONObject event) {
        HighwayUtils.addVersionInfo(event, "cv", Dralatec.class.getName());
    }
}
