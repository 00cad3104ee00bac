/*
 * Persists the notification switches, the marketing account id and the last optional-update prompt
 * time in the SharedPreferences given to the constructor, with each write using its own editor and
 * a synchronous commit. Per-sport notification types are kept under one key as a JSON array of
 * enum constant names. Add and remove read that array into a fresh set, change it and write the
 * whole array back. Readers turn the stored names into Pns.SportNotificationType values and can
 * narrow them to the types SubscriptionManager lists for one sport.
 */
package com.valtero.android.sportsbook.preferences;

import android.content.SharedPreferences;
import android.util.Log;

import com.valtero.android.sportsbook.pns.Pns;
import com.valtero.android.sportsbook.pns.SubscriptionManager;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class SportsbookSharedPreferences {

    /**
     * The master switch is stored only as true or not at all, because
     * setAllNotificationsActive(false) deletes the key; absence means both never set and switched
     * off.
     */
    private static final String NOTIF_ALL = "notif_all";
    private static final String NOTIF_MARKETING = "notif_markting";  
    /**
     * The account whose marketing notifications were last turned on.
     */
    private static final String NOTIF_MARKETING_ACCOUNT = "notif_marketing_account";
    private static final String OPTIONAL_UPDATE_LAST_PROMPT_DATE_KEY = "optional_update_last_prompt";
    private static final String NOTIF_SPORTS = "notif_sports";  

    private final SharedPreferences mPreferences;
    
    public SportsbookSharedPreferences(SharedPreferences preferences) {
        mPreferences = preferences;
    }

    /**
     * Returns datetime of last optional update prompt, returns 0 date if not set.
     * @return date when optional update was last prompted
     */
    public Date getOptionalUpdateLastPrompt() {
        // An unset key yields 0, so the returned Date is the epoch instant, which reads as a
        // prompt made long ago.
        Long dateValue = mPreferences.getLong(OPTIONAL_UPDATE_LAST_PROMPT_DATE_KEY, 0L);
        return new Date(dateValue);
    }
    
    /**
     * Sets the datetime of the last optional update prompt
     * @param date Date that the optional update was prompted
     */
    public void setOptionalUpdateLastPrompt(Date date) {
        SharedPreferences.Editor editor = mPreferences.edit();
        // Stored as epoch milliseconds; a null date fails here before anything is written.
        editor.putLong(OPTIONAL_UPDATE_LAST_PROMPT_DATE_KEY, date.getTime());
        editor.commit();
    }
    
    public boolean isFirstTime() {
        // Disabling removes the key, so this returns true again after notifications are switched
        // off, not only before the first write.
        return !mPreferences.contains(NOTIF_ALL);
    }
    
    public boolean hasAllNotifications() {
        return mPreferences.getBoolean(NOTIF_ALL, false);
    }
    
    public void setAllNotificationsActive(boolean active) {
        SharedPreferences.Editor editor = mPreferences.edit();
        if (active) {
            editor.putBoolean(NOTIF_ALL, active);
        } else {
            editor.remove(NOTIF_ALL);
        }
        editor.commit();
    }
    
    public boolean hasMarketingNotifications() {
        return mPreferences.getBoolean(NOTIF_MARKETING, false);
    }

    public void setMarketingNotifications(boolean enabled) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(NOTIF_MARKETING, enabled);
        editor.commit();
    }

    public long getMarketingAccountId() {
        return mPreferences.getLong(NOTIF_MARKETING_ACCOUNT, 0L);
    }

    public void setMarketingAccountId(long accountId) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(NOTIF_MARKETING_ACCOUNT, accountId);
        editor.commit();
    }
    
    /**
     * Returns a new mutable set on each call, so callers may change it and pass it to
     * saveDeviceSportNotificationTypes. An absent key parses as the empty array. If the stored
     * text is malformed, a warning is logged and the elements read before the failure are
     * returned.
     */
    private Set<String> deviceSportNotificationTypes() {
        Set<String> result = new HashSet<String>();
        String notifsJson = mPreferences.getString(NOTIF_SPORTS, "[]");
        try {
            JSONArray arr =  new JSONArray(notifsJson);
            for (int i=0; i < arr.length(); i++) {
                result.add(arr.getString(i));
            }
            return result;
        } catch (JSONException e) {
            Log.w(SportsbookSharedPreferences.class.getSimpleName(), e.getMessage());
        }
        return result;
    }

    /**
     * Null is ignored and nothing is written; an empty set writes "[]". The array order follows
     * the set's iteration order.
     */
    private void saveDeviceSportNotificationTypes(Set<String> notifs) {
        if (notifs != null) {
            JSONArray arr = new JSONArray();
            for (String n : notifs) {
                arr.put(n);
            }
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(NOTIF_SPORTS, arr.toString());
            editor.commit();
        }
    }

    public Set<Pns.SportNotificationType> allSportNotificationTypes() {
        Set<String> sportsNotifs = deviceSportNotificationTypes();
        final Set<Pns.SportNotificationType> notifTypes;
        // The empty case returns an immutable set, so callers must not add to the result.
        if (sportsNotifs.isEmpty()) {
            notifTypes = Collections.emptySet();
        } else {
            notifTypes = new HashSet<Pns.SportNotificationType>(sportsNotifs.size());
            for (String s : sportsNotifs) {
                if (s != null) {
                    try {
                        // Stored names are upper-cased with Locale.US before lookup, so "abc"
                        // matches a constant ABC. Names with no matching constant are skipped, and
                        // null entries are never looked up.
                        final Pns.SportNotificationType sportNotifType = Pns.SportNotificationType.valueOf(s.toUpperCase(Locale.US));
                        notifTypes.add(sportNotifType);
                    } catch (IllegalArgumentException e) {
                        // unknown stored types are ignored
                    }
                }
            }
        }
        return notifTypes;
    }

    /**
     * Null or empty input leaves storage untouched. Removal matches the exact constant name, which
     * is the form addSportNotificationTypes stores.
     */
    public void removeSportNotificationTypes(List<Pns.SportNotificationType> notifsOff) {
        if ((notifsOff != null) && (notifsOff.size() > 0)){
            Set<String> notifs = deviceSportNotificationTypes();
            for (Pns.SportNotificationType n : notifsOff) {
                notifs.remove(n.name());
            }
            saveDeviceSportNotificationTypes(notifs);
        }
    }

    /**
     * Names go into a set, so a type that is already stored is written back once, unchanged.
     */
    public void addSportNotificationTypes(List<Pns.SportNotificationType> notifsOn) {
        if ((notifsOn != null) && (notifsOn.size() > 0)){
            Set<String> notifs = deviceSportNotificationTypes();
            for (Pns.SportNotificationType n : notifsOn) {
                notifs.add(n.name());
            }
            saveDeviceSportNotificationTypes(notifs);
        }
    }
    
    public Set<Pns.SportNotificationType> subscribedSportNotificationTypeForSport(Pns.SportType stype) {

        // Keeps only the types that are both stored on the device and listed for this sport in
        // SubscriptionManager.allNotifs. JSInterface treats an empty result as this sport's
        // notifications being off.
        Set<Pns.SportNotificationType> wrapperNotifs = allSportNotificationTypes();
        return intersection(SubscriptionManager.allNotifs.get(stype), wrapperNotifs);
    }

    private static <T> Set<T> intersection(Set<T> base, Set<T> contains) {
        // Copying base first leaves both argument sets unmodified.
        Set<T> intersection = new HashSet<T>(base);
        intersection.retainAll(contains);
        return intersection;
    }
}
