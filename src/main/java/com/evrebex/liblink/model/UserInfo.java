/*
 * Holds the credentials of one session; the three ids are fixed at construction, while token stays
 * null until assigned.
 */
package com.evrebex.liblink.model;

/**
 * The session a successful (re)connect gives this phone.
 */
public class UserInfo {

    public final String clientID;
    public final String password;
    public final String roomNumber;
    public String token;

    public UserInfo(String clientID, String password, String roomNumber) {
        this.clientID = clientID;
        this.password = password;
        this.roomNumber = roomNumber;
    }
}
