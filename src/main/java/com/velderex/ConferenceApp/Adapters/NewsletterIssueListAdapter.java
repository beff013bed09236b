package com.velderex.ConferenceApp.Adapters;

/**
 * Newsletter issues are listed by NewsListAdapter; this holds the interface of their list items.
 */
public class NewsletterIssueListAdapter {

    /**
     * A newsletter issue row needs nothing from its item but the title.
     */
    public interface Item {
        String getTitle();
    }
}
