/*
 * Stand-in for a part of Flurry's analytics agent (an ad/analytics service, not rebuilt here):
 * the base of the agent's session tasks, such as SessionTask.
 */
package com.flurry.android;

abstract class an {

	abstract void a();
}
