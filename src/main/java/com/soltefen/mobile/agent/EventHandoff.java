package com.soltefen.mobile.agent;

import java.util.ArrayList;

/**
 * Hands the events of an in-process dispatch (request 5) to the service without parceling them.
 */
public final class EventHandoff {

    public static ArrayList events;
}
