package com.valtero.android.sportsbook.properties;

/**
 * Plain holder for configuration values. Setters neither validate nor copy their arguments.
 */
public class SportsbookProperties {

    private String mMinVersion;
    private String mCurrentVersion;
    private String mUpdateApkUrl;
    private String mUpdateApkSavePath;
    private int mOptionalPromptIntervalDays;
    private String mWebsiteUrl;
    private String mWebviewPageDomain;
    /**
     * The getter returns the same array given to the setter, so a change made through either side
     * is seen by both.
     */
    private String[] mWebviewExceptionUrls;

    public String getMinVersion() {
        return mMinVersion;
    }

    public void setMinVersion(String mMinVersion) {
        this.mMinVersion = mMinVersion;
    }

    public String getCurrentVersion() {
        return mCurrentVersion;
    }

    public void setCurrentVersion(String mVersion) {
        this.mCurrentVersion = mVersion;
    }

    public String getUpdateApkUrl() {
        return mUpdateApkUrl;
    }

    public void setUpdateApkUrl(String mUpdateApkUrl) {
        this.mUpdateApkUrl = mUpdateApkUrl;
    }

    public String getUpdateApkSavePath() {
        return mUpdateApkSavePath;
    }

    public void setUpdateApkSavePath(String mUpdateApkSavePath) {
        this.mUpdateApkSavePath = mUpdateApkSavePath;
    }

    public int getOptionalPromptIntervalDays() {
        return mOptionalPromptIntervalDays;
    }

    public void setOptionalPromptIntervalDays(int mOptionalUpdatePeriodDays) {
        this.mOptionalPromptIntervalDays = mOptionalUpdatePeriodDays;
    }

    public String getWebsiteUrl() {
        return mWebsiteUrl;
    }

    public void setWebsiteURL(String s) {
        mWebsiteUrl = s;
    }
    
    public String getWebviewPageDomain() {
        return mWebviewPageDomain;
    }

    public void setWebviewPageDomain(String s) {
        mWebviewPageDomain = s;
    }

    public String[] getWebviewExceptionUrls() {
        return mWebviewExceptionUrls;
    }

    public void setWebviewExceptionUrls(String[] urls) {
        mWebviewExceptionUrls = urls;
    }

}
