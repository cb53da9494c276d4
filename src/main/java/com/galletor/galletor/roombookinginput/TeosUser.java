package com.galletor.galletor.roombookinginput;

/**
 * The information of a user to use in the search box when booking our room.
 * Simple data class.
 */
class TeosUser {
    /**
     * The name of the user: used for the search box.
     */
    final String name;
    /**
     * The email of the user: used for the search box.
     */
    final String email;
    /**
     * The calendar token of the user.
     */
    final String calendarToken;
    /**
     * The Office365 access token of the user.
     */
    final String office365AccessToken;
    /**
     * The Office365 refresh token of the user.
     */
    final String office365RefreshToken;
    /**
     * The TeOS user id of the user.
     */
    final String teosUserId;

    /**
     * All fields are final and set only here. The search adapter reads name and email; the token
     * and id fields are carried along unchanged.
     */
    TeosUser(
        String name,
        String email,
        String calendarToken,
        String office365AccessToken,
        String office365RefreshToken,
        String teosUserId
    ) {
        this.name = name;
        this.email = email;
        this.calendarToken = calendarToken;
        this.office365AccessToken = office365AccessToken;
        this.office365RefreshToken = office365RefreshToken;
        this.teosUserId = teosUserId;
    }
}
