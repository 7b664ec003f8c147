/*
 * A settings bean for one key, filled in by SaxKeysParser from a key element's attributes. The
 * three identification options are nullable wrappers, where null means not set. In that case their
 * getters read the default from the LucidPlayer singleton on every call, so an unset key follows
 * the player's current default. The enable flags are plain booleans that start as true.
 */
package com.belbeza.lucid.mobile.app.model;

import com.belbeza.lucid.mobile.LucidPlayer;

/**
 * One key of keys.xml. The identification options left out of keys.xml are null here and read
 * from the player's defaults; the enable flags default to true.
 */
public class Key {

    private int id;
    private String name;
    /**
     * Read from the required version attribute of keys.xml.
     */
    private int version;
    private String title;
    private String mediaPath;
    private String aboutPage;
    private String howToPage;
    /**
     * Boxed so that null can mean "not set", separately from false.
     */
    private Boolean allowMisints;
    private Boolean retainUncerts;
    private Byte matchingType;
    /**
     * These start as true, so a Key made without the parser has every feature on, the same as
     * SaxKeysParser's rule for an absent flag.
     */
    private boolean enableAbout = true;
    private boolean enableBest = true;
    private boolean enableDifferences = true;
    private boolean enableHowto = true;
    private boolean enableReporting = true;

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public int getVersion() { return version; }

    public void setVersion(int version) { this.version = version; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getMediaPath() { return mediaPath; }

    public void setMediaPath(String mediaPath) { this.mediaPath = mediaPath; }

    public String getAboutPage() { return aboutPage; }

    public void setAboutPage(String aboutPage) { this.aboutPage = aboutPage; }

    public String getHowToPage() { return howToPage; }

    public void setHowToPage(String howToPage) { this.howToPage = howToPage; }

    public boolean getAllowMisints() {
        // Unboxes the value when it is set. Otherwise it asks LucidPlayer each time, so the
        // default is never stored in the key.
        return allowMisints != null ? allowMisints : LucidPlayer.getInstance().getAllowMisintsDefault();
    }

    public void setAllowMisints(Boolean allowMisints) { this.allowMisints = allowMisints; }

    public boolean getRetainUncerts() {
        return retainUncerts != null ? retainUncerts : LucidPlayer.getInstance().getRetainUncertsDefault();
    }

    public void setRetainUncerts(Boolean retainUncerts) { this.retainUncerts = retainUncerts; }

    public byte getMatchingType() {
        // For example, matching_type="2" in keys.xml gives 2 here whatever the player's default
        // is. When it is left out, the player's value is read.
        return matchingType != null ? matchingType : LucidPlayer.getInstance().getMatchingTypeDefault();
    }

    public void setMatchingType(Byte matchingType) { this.matchingType = matchingType; }

    public boolean getEnableAbout() { return enableAbout; }

    public void setEnableAbout(boolean enableAbout) { this.enableAbout = enableAbout; }

    public boolean getEnableBest() { return enableBest; }

    public void setEnableBest(boolean enableBest) { this.enableBest = enableBest; }

    public boolean getEnableDifferences() { return enableDifferences; }

    public void setEnableDifferences(boolean enableDifferences) { this.enableDifferences = enableDifferences; }

    public boolean getEnableHowto() { return enableHowto; }

    public void setEnableHowto(boolean enableHowto) { this.enableHowto = enableHowto; }

    public boolean getEnableReporting() { return enableReporting; }

    public void setEnableReporting(boolean enableReporting) { this.enableReporting = enableReporting; }

    @Override
    public String toString() {
        // Only id, name and version are shown, which is enough to tell keys apart in logs.
        return "Key[id=" + id + ",name=" + name + ",version=" + version + "]";
    }
}
