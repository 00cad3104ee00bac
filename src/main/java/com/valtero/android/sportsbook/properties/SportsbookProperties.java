/*
 * Mutable holder for update and web settings: version strings, the update APK download URL and
 * save path, the optional-prompt interval in days, the website URL, a web-view page domain and a
 * list of exception URLs. Nothing is validated or derived. Every string starts null and the
 * interval starts at 0 until a setter runs.
 */
package com.valtero.android.sportsbook.properties;

public class SportsbookProperties {

    private String mMinVersion;
    private String mCurrentVersion;
    private String mUpdateApkUrl;
    private String mUpdateApkSavePath;
    private int mOptionalPromptIntervalDays;
    private String mWebsiteUrl;
    private String mWebviewPageDomain;
    private String[] mWebviewExceptionUrls;

    public String getMinVersion() {
        return mMinVersion;
    }

    public void setMinVersion(String minVersion) {
        this.mMinVersion = minVersion;
    }

    public String getCurrentVersion() {
        return mCurrentVersion;
    }

    public void setCurrentVersion(String currentVersion) {
        this.mCurrentVersion = currentVersion;
    }

    public String getUpdateApkUrl() {
        return mUpdateApkUrl;
    }

    public void setUpdateApkUrl(String updateApkUrl) {
        this.mUpdateApkUrl = updateApkUrl;
    }

    public String getUpdateApkSavePath() {
        return mUpdateApkSavePath;
    }

    public void setUpdateApkSavePath(String updateApkSavePath) {
        this.mUpdateApkSavePath = updateApkSavePath;
    }

    public int getOptionalPromptIntervalDays() {
        return mOptionalPromptIntervalDays;
    }

    public void setOptionalPromptIntervalDays(int optionalPromptIntervalDays) {
        this.mOptionalPromptIntervalDays = optionalPromptIntervalDays;
    }

    public String getWebsiteUrl() {
        return mWebsiteUrl;
    }

    /**
     * The setter writes URL in capitals while the getter uses Url; both use mWebsiteUrl.
     */
    public void setWebsiteURL(String websiteUrl) {
        mWebsiteUrl = websiteUrl;
    }
    
    public String getWebviewPageDomain() {
        return mWebviewPageDomain;
    }

    public void setWebviewPageDomain(String pageDomain) {
        mWebviewPageDomain = pageDomain;
    }

    public String[] getWebviewExceptionUrls() {
        // The stored array itself is returned, so changes made through it alter this object.
        return mWebviewExceptionUrls;
    }

    public void setWebviewExceptionUrls(String[] urls) {
        mWebviewExceptionUrls = urls;
    }

}
