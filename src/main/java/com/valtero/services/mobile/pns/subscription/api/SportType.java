package com.valtero.services.mobile.pns.subscription.api;

/**
 * Sport type
 */
public enum SportType {
    /**
     * Constant for Football
     */
    FOOTBALL,
    /**
     * Constant for Tennis
     */
    TENNIS,
    /**
     * Constant for Horse Racing
     */
    HORSE_RACE
}
