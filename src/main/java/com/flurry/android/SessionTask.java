/*
 * Keeps an agent, a context and a flag from construction; a() makes one agent call with the
 * context only while the agent's t is false, then always another with the flag.
 */
package com.flurry.android;

import android.content.Context;

final class SessionTask extends an
{
    private FlurryAgent agent;
    private Context context;
    private boolean flag;

    SessionTask(FlurryAgent flurryAgent, Context appContext, boolean flagValue)
    {
        super();
        agent = flurryAgent;
        context = appContext;
        flag = flagValue;
    }

    public final void a()
    {
        if (!agent.t)
        {
            FlurryAgent.access$2400(agent, context);
        }
        FlurryAgent.access$2700(agent, context, flag);
    }
}
