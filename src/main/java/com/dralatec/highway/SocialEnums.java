/*
 * Gives social networks and Facebook actions fixed integer codes and string names. SocialNetwork
 * maps an int code back to its constant through fromValue, which returns null for codes outside 0
 * to 13. Its toString gives a lowercase name. FacebookAction holds codes 0 to 5, and its toString
 * returns each constant's own name.
 */
package com.dralatec.highway;

/**
 * This file defines the Social Network that you'll be working with
 */
public class SocialEnums {
    /**
     * The Social Network we're working against
     */
    public static enum SocialNetwork {
        /** Facebook **/
        FACEBOOK(0),

        /** FourSquare **/
        FOURSQUARE(1),

        /* Google **/
        GOOGLE(2),

        /** Linkedin **/
        LINKEDIN(3),

        /** Myspace **/
        MYSPACE(4),

        /** Twitter **/
        TWITTER(5),

        /** Yahoo **/
        YAHOO(6),

        /** Salesforce **/
        SALESFORCE(7),

        /** Yammer **/
        YAMMER(8),

        /** Runkeeper **/
        RUNKEEPER(9),

        /** Instagram **/
        INSTAGRAM(10),

        /** Flickr **/
        FLICKR(11),

        /** Tango **/
        TANGO(12),

        /** GameCenter **/
        GAME_CENTER(13);

        /**
         * Numeric code passed to the constructor. fromValue maps it back, so each constant's code
         * must match its case in that switch.
         */
        private final int value;

        private SocialNetwork(int value) { this.value = value; }

        /** Factory method for SocialNetwork enum **/
        public static SocialNetwork fromValue(int code) {
            // Mirrors the constructor arguments: fromValue(5) returns TWITTER, whose value is 5. A
            // new constant also needs a new case here, or its code falls through to the default
            // branch.
            switch (code) {
                case 0:
                    return FACEBOOK;
                case 1:
                    return FOURSQUARE;
                case 2:
                    return GOOGLE;
                case 3:
                    return LINKEDIN;
                case 4:
                    return MYSPACE;
                case 5:
                    return TWITTER;
                case 6:
                    return YAHOO;
                case 7:
                    return SALESFORCE;
                case 8:
                    return YAMMER;
                case 9:
                    return RUNKEEPER;
                case 10:
                    return INSTAGRAM;
                case 11:
                    return FLICKR;
                case 12:
                    return TANGO;
                case 13:
                    return GAME_CENTER;
                // Any code outside 0 to 13, such as -1 or 14, yields null, so callers must check
                // the result before using it.
                default:
                    return null;
            }
        }

        /**
         * Returns the lowercase name for the network instead of the constant name. For example,
         * FOURSQUARE gives "foursquare".
         */
        @Override
        public String toString() {
            String res = "";

            switch (this) {
                case FACEBOOK:
                    res = "facebook";
                    break;
                case FOURSQUARE:
                    res = "foursquare";
                    break;
                case GOOGLE:
                    res = "google";
                    break;
                case LINKEDIN:
                    res = "linkedin";
                    break;
                case MYSPACE:
                    res = "myspace";
                    break;
                case TWITTER:
                    res = "twitter";
                    break;
                case YAHOO:
                    res = "yahoo";
                    break;
                case SALESFORCE:
                    res = "salesforce";
                    break;
                case YAMMER:
                    res = "yammer";
                    break;
                case RUNKEEPER:
                    res = "runkeeper";
                    break;
                case INSTAGRAM:
                    res = "instagram";
                    break;
                case FLICKR:
                    res = "flickr";
                    break;
                case TANGO:
                    res = "tango";
                    break;
                // The one name made of two words keeps camel case: GAME_CENTER becomes
                // "gameCenter", not "game_center" or "gamecenter".
                case GAME_CENTER:
                    res = "gameCenter";
                    break;
                // Every constant has a case above, so this branch is reached only if a constant is
                // added without its own case.
                default:
                    throw new IllegalArgumentException();
            }

            return res;
        }
    }

    /**
     * The Social Network Actions
     */
    public static enum FacebookAction {
        UPDATE_STATUS(0),
        UPDATE_STORY(1),
        UPLOAD_IMAGE(2),
        GET_CONTACTS(3),
        GET_FEED(4),
        INVITE(5);

        /**
         * Code from 0 to 5 set by the constructor. Unlike SocialNetwork, there is no fromValue
         * here to map a code back to a constant.
         */
        private final int value;

        private FacebookAction(int value) { this.value = value; }

        /**
         * Each case returns the constant's own name, so the result is the same text as name(). For
         * example, GET_FEED gives "GET_FEED".
         */
        @Override
        public String toString() {
            String res = "";

            switch(this) {
                case UPDATE_STATUS:
                    res =  "UPDATE_STATUS";
                    break;
                case UPDATE_STORY:
                    res =  "UPDATE_STORY";
                    break;
                case UPLOAD_IMAGE:
                    res =  "UPLOAD_IMAGE";
                    break;
                case GET_CONTACTS:
                    res =  "GET_CONTACTS";
                    break;
                case GET_FEED:
                    res =  "GET_FEED";
                    break;
                case INVITE:
                    res =  "INVITE";
                    break;
                // Reached only if a constant is added without a matching case above.
                default:
                    throw new IllegalArgumentException();
            }

            return res;
        }
    }
}
