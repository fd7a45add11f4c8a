/*
 * Carries one audit record as a Gson bean. Each field's SerializedName gives its JSON key, so
 * renaming a Java field leaves the wire format unchanged, while editing an annotation string
 * changes it.
 */
package com.sytatec.android.sierrasecureenforce.types;

import com.google.gson.annotations.SerializedName;

/**
 * One row of the auditLog table, sent in a batch to androidauditlog/batch.
 */
public class AuditLogItem {
    @SerializedName("Guid")
    private String guid;
    @SerializedName("UserId")
    private String userId;
    @SerializedName("Event")
    private String event;
    /**
     * Primitive longs default to 0 and are always serialized, so a request or response date that
     * was never set goes out as 0. Unset String fields stay null, and Gson omits nulls by default.
     */
    @SerializedName("RequestDate")
    private long requestDate;
    @SerializedName("RequestData")
    private String requestData;
    @SerializedName("ResponseDate")
    private long responseDate;
    @SerializedName("ResponseData")
    private String responseData;
    @SerializedName("Metadata")
    private String metadata;
    /**
     * An int rather than a boolean, so it is serialized as a number.
     */
    @SerializedName("Submitted")
    private int submitted;

    public String getGuid() {return guid;}
    public void setGuid(String guid) {this.guid = guid;}
    public String getUserId() {return userId;}
    public void setUserId(String userId) {this.userId = userId;}
    public String getEvent() {return event;}
    public void setEvent(String event) {this.event = event;}
    public long getRequestDate() {return requestDate;}
    public void setRequestDate(long requestDate) {this.requestDate = requestDate;}
    public String getRequestData() {return requestData;}
    public void setRequestData(String requestData) {this.requestData = requestData;}
    public long getResponseDate() {return responseDate;}
    public void setResponseDate(long responseDate) {this.responseDate = responseDate;}
    public String getResponseData() {return responseData;}
    public void setResponseData(String responseData) {this.responseData = responseData;}
    public String getMetadata() {return metadata;}
    public void setMetadata(String metadata) {this.metadata = metadata;}
    public int getSubmitted() {return submitted;}
    public void setSubmitted(int submitted) {this.submitted = submitted;}
}
