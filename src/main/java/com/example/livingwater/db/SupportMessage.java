/*
 * One question: its id, the asking user, the question text, the answer text, and the creation time
 * as a string.
 */
package com.example.livingwater.db;

public class SupportMessage {
    public long id;
    public long userId;
    public String question;
    public String response;
    public String createdAt;
}
