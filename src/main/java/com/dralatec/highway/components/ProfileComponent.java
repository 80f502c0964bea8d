/*
 * Connects the profile module to the highway layer. It re-posts each profile bus event as its
 * highway counterpart through postEvent, reducing providers and social action types to their
 * getValue results. When finishing succeeds, it also copies the profile id of each provider with a
 * stored user profile into HighwayCore's storage. The @Subscribe handlers receive events only
 * after onFinished has registered the component on the bus.
 */
package com.dralatec.highway.components;

import com.dralatec.highway.HighwayCore;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.highway.events.intg.HGetContactsFailedEvent;
import com.dralatec.highway.events.intg.HGetContactsFinishedEvent;
import com.dralatec.highway.events.intg.HGetContactsStartedEvent;
import com.dralatec.highway.events.intg.HLoginCancelledEvent;
import com.dralatec.highway.events.intg.HLoginFailedEvent;
import com.dralatec.highway.events.intg.HLoginFinishedEvent;
import com.dralatec.highway.events.intg.HLoginStartedEvent;
import com.dralatec.highway.events.intg.HLogoutFailedEvent;
import com.dralatec.highway.events.intg.HLogoutFinishedEvent;
import com.dralatec.highway.events.intg.HLogoutStartedEvent;
import com.dralatec.highway.events.intg.HProfileInitializedEvent;
import com.dralatec.highway.events.intg.HSocialActionCancelledEvent;
import com.dralatec.highway.events.intg.HSocialActionFailedEvent;
import com.dralatec.highway.events.intg.HSocialActionFinishedEvent;
import com.dralatec.highway.events.intg.HSocialActionStartedEvent;
import com.dralatec.highway.events.intg.HUserProfileUpdatedEvent;
import com.dralatec.highway.events.intg.HUserRatingEvent;
import com.dralatec.profile.DralatecProfile;
import com.dralatec.profile.data.UserProfileStorage;
import com.dralatec.profile.domain.IProvider;
import com.dralatec.profile.domain.UserProfile;
import com.dralatec.profile.events.ProfileInitializedEvent;
import com.dralatec.profile.events.UserProfileUpdatedEvent;
import com.dralatec.profile.events.UserRatingEvent;
import com.dralatec.profile.events.auth.LoginCancelledEvent;
import com.dralatec.profile.events.auth.LoginFailedEvent;
import com.dralatec.profile.events.auth.LoginFinishedEvent;
import com.dralatec.profile.events.auth.LoginStartedEvent;
import com.dralatec.profile.events.auth.LogoutFailedEvent;
import com.dralatec.profile.events.auth.LogoutFinishedEvent;
import com.dralatec.profile.events.auth.LogoutStartedEvent;
import com.dralatec.profile.events.social.GetContactsFailedEvent;
import com.dralatec.profile.events.social.GetContactsFinishedEvent;
import com.dralatec.profile.events.social.GetContactsStartedEvent;
import com.dralatec.profile.events.social.SocialActionCancelledEvent;
import com.dralatec.profile.events.social.SocialActionFailedEvent;
import com.dralatec.profile.events.social.SocialActionFinishedEvent;
import com.dralatec.profile.events.social.SocialActionStartedEvent;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;

public class ProfileComponent extends BaseHighwayComponent {

    @Override
    public void onFinished(boolean success) {
        // The super call comes first, so the component is registered on the bus even when success
        // is false. Registration happens only once, however often onFinished runs.
        super.onFinished(success);
        // store the profile id of every provider that has a saved user profile
        if(success) {
            // Every Provider enum value is tried. A provider with no stored profile is skipped,
            // and any id already stored under its key is left in place, not removed. For example,
            // if only one provider has a stored profile, only that provider's key is written.
            for (IProvider.Provider provider : IProvider.Provider.values()) {
                UserProfile userProfile = UserProfileStorage.getUserProfile(provider);
                if (userProfile != null) {
                    // The key is built by HighwayCore.getProviderKey from the provider's toString,
                    // and the value is that profile's id.
                    HighwayCore.getInstance().getStorage().put(HighwayCore.getInstance().getProviderKey(provider.toString()), userProfile.getProfileId());
                }
            }
        }
    }

    @Override
    public void onEventReceived(JSONObject event) {
        // Hands the event to HighwayUtils.addVersionInfo with the tag "pv" and the class name of
        // DralatecProfile.
        HighwayUtils.addVersionInfo(event, "pv", DralatecProfile.class.getName());
    }

    @Subscribe
    public void onProfileInitializedEvent(ProfileInitializedEvent event) {
        postEvent(new HProfileInitializedEvent());
    }

    @Subscribe
    public void onLoginCancelledEvent(LoginCancelledEvent event) {
        // The login, logout and contacts handlers all forward just the provider's value, whatever
        // outcome the event reports.
        postEvent(new HLoginCancelledEvent(event.Provider.getValue()));
    }

    @Subscribe
    public void onLoginFailedEvent(LoginFailedEvent event) {
        postEvent(new HLoginFailedEvent(event.Provider.getValue()));
    }

    @Subscribe
    public void onLoginFinishedEvent(LoginFinishedEvent event) {
        // Here the provider comes from the event's UserProfile rather than from a Provider field,
        // and the profile id is sent with it. The event must carry a non-null UserProfile.
        postEvent(new HLoginFinishedEvent(
                event.UserProfile.getProvider().getValue(),
                event.UserProfile.getProfileId()));
    }

    @Subscribe
    public void onLoginStartedEvent(LoginStartedEvent event) {
        postEvent(new HLoginStartedEvent(event.Provider.getValue()));
    }

    @Subscribe
    public void onLogoutFailedEvent(LogoutFailedEvent event) {
        postEvent(new HLogoutFailedEvent(event.Provider.getValue()));
    }

    @Subscribe
    public void onLogoutFinishedEvent(LogoutFinishedEvent event) {
        postEvent(new HLogoutFinishedEvent(event.Provider.getValue()));
    }

    @Subscribe
    public void onLogoutStartedEvent(LogoutStartedEvent event) {
        postEvent(new HLogoutStartedEvent(event.Provider.getValue()));
    }

    @Subscribe
    public void onGetContactsFailedEvent(GetContactsFailedEvent event) {
        postEvent(new HGetContactsFailedEvent(event.Provider.getValue()));
    }

    @Subscribe
    public void onGetContactsFinishedEvent(GetContactsFinishedEvent event) {
        postEvent(new HGetContactsFinishedEvent(event.Provider.getValue()));
    }

    @Subscribe
    public void onGetContactsStartedEvent(GetContactsStartedEvent event) {
        postEvent(new HGetContactsStartedEvent(event.Provider.getValue()));
    }

    @Subscribe
    public void onSocialActionCancelledEvent(SocialActionCancelledEvent event) {
        // The social action handlers add the action type's value after the provider's value.
        postEvent(new HSocialActionCancelledEvent(event.Provider.getValue(), event.SocialActionType.getValue()));
    }

    @Subscribe
    public void onSocialActionFailedEvent(SocialActionFailedEvent event) {
        postEvent(new HSocialActionFailedEvent(event.Provider.getValue(), event.SocialActionType.getValue()));
    }

    @Subscribe
    public void onSocialActionFinishedEvent(SocialActionFinishedEvent event) {
        postEvent(new HSocialActionFinishedEvent(event.Provider.getValue(), event.SocialActionType.getValue()));
    }

    @Subscribe
    public void onSocialActionStartedEvent(SocialActionStartedEvent event) {
        postEvent(new HSocialActionStartedEvent(event.Provider.getValue(), event.SocialActionType.getValue()));
    }

    @Subscribe
    public void onUserProfileUpdatedEvent(UserProfileUpdatedEvent event) {
        // Built the same way as the login finished event, from the UserProfile's provider and id.
        postEvent(new HUserProfileUpdatedEvent(
                event.UserProfile.getProvider().getValue(),
                event.UserProfile.getProfileId()));
    }

    @Subscribe
    public void onUserRatingEvent(UserRatingEvent event) {
        // No fields are taken from the rating event.
        postEvent(new HUserRatingEvent());
    }
}
