package com.torlatec.ironking.model;

/**
 * The site of the logged-in user; its domain names the host of the site's logo.
 */
public class SiteModel {

    private String domain;

    public String getDomain() {
        return domain;
    }
}
