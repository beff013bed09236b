package com.velderex.ConferenceApp.Activities;

/**
 * Same as WebActivity1, as a separate activity so that several web tabs can be open at once.
 */
public class WebActivity4 extends WebActivity1 {
}
