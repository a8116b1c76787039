/*
 * A request id plus a reason string; the approval built in the tests sets only the id.
 */
package com.example.livingwater.db;

public class ApproveRejectRequest {
    public long requestId;
    public String reason;
}
