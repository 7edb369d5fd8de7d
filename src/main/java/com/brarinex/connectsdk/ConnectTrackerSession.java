package com.brarinex.connectsdk;

/**
 * The Class ConnectTrackerSession, subclass of {@link com.brarinex.connectsdk.BaseEvent}.
 *
 * @see BaseEvent
 */
public class ConnectTrackerSession extends BaseEvent {}
