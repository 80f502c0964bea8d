package com.dralatec.profile.domain;

/**
 * Stand-in for the profile library's provider interface: the providers a user signs in with and
 * the social actions they report. Values and names match highway.SocialEnums, so both make the
 * same storage keys.
 */
public interface IProvider {

    enum Provider {
        FACEBOOK(0, "facebook"),
        FOURSQUARE(1, "foursquare"),
        GOOGLE(2, "google"),
        LINKEDIN(3, "linkedin"),
        MYSPACE(4, "myspace"),
        TWITTER(5, "twitter"),
        YAHOO(6, "yahoo"),
        SALESFORCE(7, "salesforce"),
        YAMMER(8, "yammer"),
        RUNKEEPER(9, "runkeeper"),
        INSTAGRAM(10, "instagram"),
        FLICKR(11, "flickr"),
        TANGO(12, "tango"),
        GAME_CENTER(13, "gameCenter");

        private final int value;
        private final String text;

        Provider(int value, String text) {
            this.value = value;
            this.text = text;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Social actions, with the values of highway.SocialEnums.FacebookAction.
     */
    enum SocialActionType {
        UPDATE_STATUS(0),
        UPDATE_STORY(1),
        UPLOAD_IMAGE(2),
        GET_CONTACTS(3),
        GET_FEED(4),
        INVITE(5);

        private final int value;

        SocialActionType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
