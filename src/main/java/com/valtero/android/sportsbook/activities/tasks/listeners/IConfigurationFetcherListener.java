/*
 * Callback that receives the parsed configuration, or null when the fetch failed.
 */
package com.valtero.android.sportsbook.activities.tasks.listeners;

import com.valtero.android.sportsbook.properties.SportsbookProperties;

public interface IConfigurationFetcherListener {
	void onConfigurationReady(SportsbookProperties sportsbookProperties);
}
