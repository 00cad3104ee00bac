/*
 * No-argument action that JSInterface runs once its notification-settings check passes.
 */
package com.valtero.android.sportsbook.utils;

interface ActivateNotificationsCallback {
    void call();
}
