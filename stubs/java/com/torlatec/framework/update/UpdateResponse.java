package com.torlatec.framework.update;

/**
 * Stand-in for the maker's framework piece update.UpdateResponse: the server's answer to the
 * version check, parsed by Gson: {"version":"1.2","impose_update":"0",
 * "download_url":"http://...","notes":"..."}.
 */
public class UpdateResponse {

    private String version;
    private String impose_update;
    private String download_url;
    private String notes;

    public String getVersion() {
        return version;
    }

    /** "1" when the update is forced. */
    public String getImpose_update() {
        return impose_update;
    }

    public String getDownload_url() {
        return download_url;
    }

    public String getNotes() {
        return notes;
    }
}
