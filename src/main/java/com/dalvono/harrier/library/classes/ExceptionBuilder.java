package com.dalvono.harrier.library.classes;

/**
 * Holds the status line and the popup title and description that a protocol builds from its
 * exception bits (see MS.buildException and MX.buildException). A value that is never set reads
 * as an empty string; an empty status means no exception is shown.
 */
public class ExceptionBuilder {

    private String mStatus = "";
    private String mTitle = "";
    private String mDescription = "";

    public ExceptionBuilder() {
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }
}
