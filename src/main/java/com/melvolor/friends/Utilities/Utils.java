/*
 * Static helpers for colour codes, integer checks, picking a player's friend limit from permission
 * strings, and packing notifications into one string. getFriendsLimits reads the third
 * dot-separated segment of each configured permission as a limit and relies on isInt, getMax and
 * getMin to choose one. serializeNotifications and deserializedNotification share a '#' separator,
 * so a stored notification is a message key and a player name joined by it.
 */
package com.melvolor.friends.Utilities;

import com.melvolor.friends.Configuration.ConfigData;

import java.util.ArrayList;

public class Utils {

    public static String Color(String string) {
        // Every '&' becomes the section sign used for formatting codes, e.g. "&aHi" becomes
        // "§aHi".
        return string.replaceAll("&","§");
    }

    public static String[] Color(String[] strings) {
        // The given array is rewritten in place and that same array is returned.
        for(int i = 0; i < strings.length; i++) {
            strings[i] = Color(strings[i]);
        }
        return strings;
    }

    public static Boolean isInt(String s) {
        try {
            // Null yields false rather than an exception.
            if(s != null) {
                Integer.parseInt(s);
                return true;
            }
        }catch (NumberFormatException e) {
            return false;
        }
        return false;
    }

    // "*" when no limits are configured; one held permission gives its limit, several give the
    // highest ("*" if any is not a number); none held gives the lowest configured numeric limit.
    public static String getFriendsLimits(String[] permissions, String[] friendsPermissions) {
        ArrayList<String> limits = new ArrayList<>();
        if(friendsPermissions.length == 0) return "*";
        for(String p : permissions) {
            for(String fp : friendsPermissions) {
                if(fp.equalsIgnoreCase(p)) {
                    // Each configured permission needs at least three dot-separated parts; a
                    // matched a.b.10 adds "10", and the comparison ignores case.
                    limits.add(fp.split("\\.")[2]);
                }
            }
        }

        if(limits.size() == 1) {
            return limits.get(0);
        }else if(limits.size() > 1) {
            // Example: holding a.b.10 and a.b.25 gives limits 10 and 25, so "25" is returned.
            ArrayList<Integer> IntegerLimits = new ArrayList<>();
            for(String s : limits) {
                if(isInt(s)) {
                    IntegerLimits.add(Integer.valueOf(s));
                }else {
                    return "*";
                }
            }
            return getMax(IntegerLimits.toArray(new Integer[0])).toString();
        }else {
            ArrayList<Integer> IntegerLimits = new ArrayList<>();
            for(String s : friendsPermissions) {
                if(isInt(s.split("\\.")[2])) {
                    IntegerLimits.add(Integer.valueOf(s.split("\\.")[2]));
                }
            }
            return getMin(IntegerLimits.toArray(new Integer[0])).toString();
        }
    }

    public static Integer getMax(Integer[] integers) {
        // Starting at 0 means an empty array, or one holding only negatives, returns 0.
        int max = 0;

        for(int i : integers) {
            if (i > max) {
                max = i;
            }
        }
        return max;
    }

    public static Integer getMin(Integer[] values) {
        // Seeding with the maximum lets any smaller value replace it; an empty array gives 0.
        int min = getMax(values);

        for(int i : values) {
            if (i < min) {
                min = i;
            }
        }
        return min;
    }

    public static String serializeNotifications(String variable, String playerPlaceholder) {
        return variable + "#" + playerPlaceholder;
    }

    public static String deserializedNotification(String serializedNotification) {
        String[] parts = serializedNotification.split("#");
        // Part 0 names the configured message and part 1 replaces %player% in it.
        return ConfigData.getStringInClass(parts[0]).replace("%player%", parts[1]);
    }

}
