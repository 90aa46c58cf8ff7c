/*
 * Holds the sender ID used for GCM registration and the extra key that carries message text.
 */
package com.ws.notifications;

public interface Config {

     String GOOGLE_PROJECT_ID = "YOUR_GCM_SENDER_ID";
     String MESSAGE_KEY = "message";
}
