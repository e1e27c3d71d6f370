// Stand-in for firebase-appindexing (not served by the registry): an assist action's token and
// status, as AssistActionBuilder builds it.
package com.google.firebase.appindexing;

public class Action {
    public final String actionToken;
    public final String actionStatus;

    public Action(String actionToken, String actionStatus) {
        this.actionToken = actionToken;
        this.actionStatus = actionStatus;
    }

    public static class Builder {
        public static final String STATUS_TYPE_COMPLETED = "http://schema.org/CompletedActionStatus";
    }
}
