/*
 * Turns string calls from the page in a WebView into work for the notification back end. Arguments
 * arrive as sport names and JSON text, are parsed into Pns enums, Favourite lists or id lists, and
 * are passed to the SubscriptionManager singleton; results come back as JSON strings. The two
 * WithCheck methods instead go through subscribeWithCheck, which reads the device preferences and
 * may ask the user to switch notifications on before the subscription runs. Those methods deliver
 * their results by posting a javascript: URL to the WebView on the main thread, which calls a
 * function under the mantis namespace. Parse failures caught here are logged and turned into an
 * empty or null result.
 */
package com.valtero.android.sportsbook.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import com.valtero.android.sportsbook.R;
import com.valtero.android.sportsbook.SportsbookApplication;
import com.valtero.android.sportsbook.data.pns.Favourite;
import com.valtero.android.sportsbook.data.pns.PnsSubscription;
import com.valtero.android.sportsbook.pns.Pns;
import com.valtero.android.sportsbook.pns.SubscriptionManager;
import com.valtero.android.sportsbook.preferences.SportsbookSharedPreferences;
import com.flurry.org.codehaus.jackson.map.ObjectMapper;
import com.flurry.org.codehaus.jackson.type.TypeReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSInterface {
	/**
	 * Used as the context for each dialog this class shows.
	 */
	private Activity mActivity;
	/**
	 * Receives the javascript: URLs that deliver asynchronous results back to the page.
	 */
	private WebView mAppView;

	public JSInterface(WebView appView, Activity activity) {
		mAppView = appView;
		mActivity = activity;
	}

	/**
	 * Shows a two-button dialog with the argument in its title and message. Both buttons only
	 * print a line to standard output and change no state.
	 */
	public void test(String testString) {
		AlertDialog.Builder b = new AlertDialog.Builder(mActivity);
		b.setTitle("Título da caixa - " + testString);
		b.setMessage("Mensagem da caixa - " + testString);
		b.setPositiveButton("OK", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				System.out.println("AQUI - OK");
			}
		});
		b.setNegativeButton("CANcel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				System.out.println("AQUI - CANCEL");
			}
		});
		b.show();
	}

	public String subscribeEvent(String stypeStr, long eventId, String marketId) {
		
		try {
			// Case-insensitive: "football" becomes FOOTBALL. A null name becomes "", which valueOf
			// rejects, so the catch below logs it and the method returns "[]".
			final Pns.SportType stype = Pns.SportType.valueOf(stypeStr!=null?stypeStr.toUpperCase(Locale.US):"");
			final List<String> res = SubscriptionManager.getInstance().subscribeEvent(stype, eventId, marketId);
			JSONArray jarr = new JSONArray();
			for (String r: res) {
				jarr.put(r);
			}
			return jarr.toString();
		} catch (IllegalArgumentException e) {
            Log.w(JSInterface.class.getSimpleName(), e.getMessage());
        }
		return "[]";
	}
	
	/**
	 * Unlike subscribeEvent, this returns nothing. The ids reach the page later through
	 * subscribeEventCallback, and never if the user cancels the dialog.
	 */
	public void subscribeEventWithCheck(String stypeStr, final long eventId, final String marketId) {
	    
	    try {
            final Pns.SportType stype = Pns.SportType.valueOf(stypeStr!=null?stypeStr.toUpperCase(Locale.US):"");
            subscribeWithCheck(stype, new ActivateNotificationsCallback() {
                @Override
                public void call() {
                    // Runs either straight away or from the dialog's positive button, depending on
                    // the stored settings.
                    final List<String> subids = SubscriptionManager.getInstance().subscribeEvent(stype, eventId, marketId);

                    // WebView methods must run on the main thread, so the script call is posted
                    // there; this also defers it until the current click or call has finished.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {

                            // Any sport other than the three tested below keeps the football
                            // namespace.
                            String jsPackageName = "wrapperNotificationsFootballEvent";

                            if(Pns.SportType.FOOTBALL.equals(stype)) {
                                jsPackageName = "wrapperNotificationsFootballEvent";
                            } else if(Pns.SportType.TENNIS.equals(stype)) {
                                jsPackageName = "wrapperNotificationsTennisEvent";
                            } else if(Pns.SportType.HORSE_RACE.equals(stype)) {
                                jsPackageName = "wrapperNotificationsRacingEvent";
                            }

                            try {
                                // The ids become a JSON array such as ["a","b"], wrapped in single
                                // quotes, so the page function receives it as a string it has to
                                // parse.
                                String subidsStr = new ObjectMapper().writeValueAsString(subids);
                                Log.i(getClass().getSimpleName(), subidsStr);
                                mAppView.loadUrl(String.format("javascript:mantis.%s.subscribeEventCallback('%s')", jsPackageName, subidsStr));
                            } catch (IOException e) {
                                Log.w(getClass().getSimpleName(), e.getMessage());
                            }
                        }
                    });

                }

            });

        } catch (IllegalArgumentException e) {
            Log.w(JSInterface.class.getSimpleName(), e.getMessage());
        }
	}

	public void unsubscribeEvent(String jsonSubscriptionIds) {
		
		// Null or empty input is ignored. The argument must be a JSON array whose elements are
		// read with getString, so numbers are accepted in their text form.
		if ((jsonSubscriptionIds != null) && (jsonSubscriptionIds.length() != 0)) {
			try {
				final List<String> subIds = new ArrayList<String>();
				JSONArray arr = new JSONArray(jsonSubscriptionIds);
				int arrlen = arr.length();
				for (int i=0; i<arrlen; i++) {
					subIds.add(arr.getString(i));
				}
				// Reached only if the whole array parsed, so a malformed array unsubscribes
				// nothing.
				SubscriptionManager.getInstance().unsubscribeEvents(subIds);
			} catch (IllegalArgumentException e) {
	            Log.w(JSInterface.class.getSimpleName(), e.getMessage());
	        } catch (JSONException e) {
                Log.w(JSInterface.class.getSimpleName(), e.getMessage());
            }
		}
	}
	
	public String retrieveSubscriptionsForEvent(String stypeStr, long eventId, String marketId) {
		String json = null;
		try {
			// There is no upper-casing here, unlike subscribeEvent, so the name must match the
			// constant exactly.
			final Pns.SportType stype = Pns.SportType.valueOf(stypeStr);
			final List<PnsSubscription> subscriptions = SubscriptionManager.getInstance().retrieveSubscriptionsForEvent(stype, eventId, marketId);
			if (subscriptions != null) {
			    List<String> subscriptionIds = new ArrayList<String>();
			    for (PnsSubscription subscription : subscriptions) {
			        // Only non-null subscriptions with ACTIVE status contribute their ids. A null
			        // list from SubscriptionManager yields the JSON text null rather than [].
			        if ((subscription != null) && (Pns.SubscriptionStatus.ACTIVE.equals(subscription.getStatus()))) {
			            subscriptionIds.add(subscription.getSubscriptionId());
			        }
			    }
				json = new ObjectMapper().writeValueAsString(subscriptionIds);
			} else {
				json = new ObjectMapper().writeValueAsString(null);
			}
		} catch (IOException e) {
		    Log.w(JSInterface.class.getSimpleName(), e.getMessage());
	        // Falls back to the JSON null literal; if even that fails, the method returns Java
	        // null.
	        try {
                json = new ObjectMapper().writeValueAsString(null);
            } catch (IOException e1) {
                Log.w(JSInterface.class.getSimpleName(), e1.getMessage());
            }
		}
		return json;
	}

	
	public boolean hasNotifications() {
	    return SubscriptionManager.getInstance().hasNotifications();
	}
	
	public void enableNotifications() {

	    SubscriptionManager.getInstance().enableNotifications();
	}
	
	public void disableNotifications() {
	    SubscriptionManager.getInstance().disableNotifications();
	}
	
	/**
	 * Returns a JSON object that maps each constant name to its on/off flag, e.g. {"NAME":true}.
	 * An unknown sport name gives "{}".
	 */
	public String getNotificationsTypeStatus(String stypeStr) {
		JSONObject ret = new JSONObject();
		try {
			final Pns.SportType stype = Pns.SportType.valueOf(stypeStr);
			final Map<Pns.SportNotificationType, Boolean> stats = SubscriptionManager.getInstance().getNotificationsTypeStatus(stype);
			for (Pns.SportNotificationType st : stats.keySet()) {
				ret.put(st.name(), (boolean) stats.get(st));
			}
		} catch (IllegalArgumentException e) {
		    Log.w("JSInterface", "Invalid SportNotificationType: " + e.getMessage());
		} catch (JSONException e) {
            Log.w("JSInterface", "Invalid JSON: " + e.getMessage());
        }
		return ret.toString();
	}

	/**
	 * Expects an object mapping constant names to booleans: {"A":true,"B":false} puts A in
	 * notifsOn and B in notifsOff. Names are case-sensitive and unknown ones are skipped one at a
	 * time. A non-boolean value throws out of the loop, keeping only the pairs read before it.
	 */
	public void updateNotificationsTypeStatus(String json) {
		final List<Pns.SportNotificationType> notifsOn = new ArrayList<Pns.SportNotificationType>();
		final List<Pns.SportNotificationType> notifsOff = new ArrayList<Pns.SportNotificationType>();
		if ((json != null) && (json.length() > 0)) {
			try {
				JSONObject val = new JSONObject(json);
				final Iterator<String> iter = val.keys();
				while (iter.hasNext()) {
					String name = iter.next();
					final boolean state = val.getBoolean(name);
					try {
						final Pns.SportNotificationType notif = Pns.SportNotificationType.valueOf(name);
						if (state) {
							notifsOn.add(notif);
						} else {
							notifsOff.add(notif);
						}	
					} catch (IllegalArgumentException e) {
						Log.w("JSInterface", "Invalid SportNotificationType: " + e.getMessage());
					}
				}
			} catch (JSONException e) {
				Log.w("JSInterface", "Invalid JSON: " + e.getMessage());
			}
		}

		// Always called, even for null, empty or malformed input, in which case the lists are
		// empty or partial.
		SubscriptionManager.getInstance().updateNotificationsTypeStatus(notifsOn, notifsOff);
	}

	public boolean hasMarketingNotifications() {
		return SubscriptionManager.getInstance().hasMarketingNotifications();
	}
	
	/**
	 * The session token and starting account are passed through unchanged, with no check of the
	 * stored preferences.
	 */
	public void enableMarketingNotifications(String sessionToken, long startingAccountId) {
		SubscriptionManager.getInstance().enableMarketingNotifications(sessionToken, startingAccountId);
	}
	
    public void disableMarketingNotifications() {
        SubscriptionManager.getInstance().disableMarketingNotifications();
    }	
    
    /**
     * Expects a JSON array of Favourite objects and an exact sport constant name. Returns the new
     * ids as a JSON array, or null when parsing fails (Jackson parse errors are IOExceptions) or
     * the sport is unknown.
     */
    public String subscribeFavourites(String json, String sportType) {
        try {
            final List<Favourite> favs = new ObjectMapper().readValue(json, new TypeReference<List<Favourite>>() { });
            final Pns.SportType stype = Pns.SportType.valueOf(sportType);
            final List<Long> ret = SubscriptionManager.getInstance().subscriveFavourites(favs, stype);
            return new ObjectMapper().writeValueAsString(ret);
        } catch (IllegalArgumentException e) {
            Log.w(getClass().getSimpleName(), e.getMessage());
        } catch (IOException e) {
            Log.w(getClass().getSimpleName(), e.getMessage());
        }
        return null;
    }

    public void subscribeFavouritesWithCheck(String json, String sportType) {
        try {
            // Both parses happen before the check, so bad input never shows the dialog.
            final List<Favourite> favs = new ObjectMapper().readValue(json, new TypeReference<List<Favourite>>() { });
            final Pns.SportType stype = Pns.SportType.valueOf(sportType);
            
            subscribeWithCheck(stype, new ActivateNotificationsCallback() {
                @Override
                public void call() {
                    final List<Long> favids = SubscriptionManager.getInstance().subscriveFavourites(favs, stype);
                    
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            // Only football gets a page callback; favourites for other sports are
                            // subscribed without telling the page.
                            if(Pns.SportType.FOOTBALL.equals(stype)) {
                                try {
                                    mAppView.loadUrl(String.format("javascript:mantis.wrapperNotificationsFootballEvent.subscribeFavouriteCallback('%s')", new ObjectMapper().writeValueAsString(favids)));
                                } catch (IOException e) {
                                    Log.w(getClass().getSimpleName(), e.getMessage());
                                }
                            }
                        }
                        
                    });
                }
                
            });

            
        } catch (IllegalArgumentException e) {
            Log.w(getClass().getSimpleName(), e.getMessage());
        } catch (IOException e) {
            Log.w(getClass().getSimpleName(), e.getMessage());
        }
    }

    public void removeFavourites(String json) {
        try {
            // Expects a JSON array of numbers; a parse failure is logged and nothing is removed.
            final List<Long> subscriptionIds = new ObjectMapper().readValue(json, new TypeReference<List<Long>>() { });
            SubscriptionManager.getInstance().removeFavourites(subscriptionIds);
        } catch (IOException e) {
            Log.w(getClass().getSimpleName(), e.getMessage());
        }
    }

    public String retrieveFavourites(String selectionIds, String stype) {
        try {
            Pns.SportType typeParsed = Pns.SportType.valueOf(stype);
            List<Long> subscriptionIdsParsed = null;
            // A null id list becomes an empty list instead of being parsed.
            if (selectionIds != null) {
                subscriptionIdsParsed = new ObjectMapper().readValue(selectionIds, new TypeReference<List<Long>>() { });
            } else {
                subscriptionIdsParsed = Collections.emptyList();
            }

            List<Favourite> favs = SubscriptionManager.getInstance().retrieveFavourites(subscriptionIdsParsed, typeParsed);
            return new ObjectMapper().writeValueAsString(favs);
        } catch (IOException e) {
            Log.w(getClass().getSimpleName(), e.getMessage());
        }
        return null;
    }
	
    /**
     * Runs call immediately only when the master switch is on and the device stores at least one
     * notification type listed for this sport. Otherwise it shows a dialog that only its buttons
     * can close. The positive button turns on whatever was missing and then runs call; cancel does
     * nothing, so call never runs.
     */
    private void subscribeWithCheck(final Pns.SportType stype, final ActivateNotificationsCallback call) {

        SportsbookSharedPreferences allPrefs = SportsbookApplication.getApplicationInstance().getPreferences();
        boolean hasSportNotifs = !allPrefs.subscribedSportNotificationTypeForSport(stype).isEmpty();
        final boolean hasAllNotifsActive = allPrefs.hasAllNotifications();
        
        if (hasAllNotifsActive && hasSportNotifs) {
            if (call != null) {
                call.call();
            }
        } else {
            
            // Default popup info - Show All notifications OFF
            int popup_title = R.string.all_notifsoff_popup_title;
            int popup_msg = R.string.all_notifsoff_popup_msg;
            int popup_bt_on = R.string.all_notifsoff_popup_bt_on;
            int popup_bt_cancel = R.string.all_notifsoff_popup_bt_cancel;
            
            // Text choice: with the master switch off, the all-off dialog appears whatever the
            // sport state; with it on and no sport types stored, the sport-off dialog appears.
            if (hasAllNotifsActive && !hasSportNotifs) {
                // Show Sport notifications OFF
                popup_title = R.string.sport_notifsoff_popup_title;
                popup_msg = R.string.sport_notifsoff_popup_msg;
                popup_bt_on = R.string.sport_notifsoff_popup_bt_on;
                popup_bt_cancel = R.string.sport_notifsoff_popup_bt_cancel;
            }
            
            AlertDialog.Builder b = new AlertDialog.Builder(mActivity);
            b.setCancelable(false);
            b.setTitle(popup_title);
            b.setMessage(popup_msg);
            
            b.setPositiveButton(popup_bt_on, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // These flags were captured before the dialog opened, so only settings that
                    // were off at check time are changed.
                    if (!hasAllNotifsActive) {
                        SubscriptionManager.getInstance().enableNotifications();
                    }
                    if (!hasSportNotifs) {
                        // Turns on every type listed for the sport and turns none off.
                        List<Pns.SportNotificationType> snotifs = new ArrayList<Pns.SportNotificationType>(SubscriptionManager.allNotifs.get(stype));
                        SubscriptionManager.getInstance().updateNotificationsTypeStatus(snotifs, Collections.<Pns.SportNotificationType> emptyList());
                    }

                    if (call != null) {
                        call.call();
                    }
                }
                
            });
            
            b.setNegativeButton(popup_bt_cancel, new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
    
            });
            
            b.show();
        }
    }
}
