/*
 * Carries the CEF and Chromium version numbers returned by CefLib.getVersion. It is a plain bean
 * whose int fields start at zero and are filled through the setters, and toString renders them as
 * one readable line.
 */
package com.prirarix.jfxcef.jni;

/**
 * cef版本号信息
 */
public class CefVersion {

    private int cefVersionMajor;
    private int cefVersionMinor;
    private int cefVersionPatch;
    /**
     * Stored and exposed through its getter, but left out of toString.
     */
    private int cefCommitNumber;
    private int chromeVersionMajor;
    private int chromeVersionMinor;
    private int chromeVersionBuild;
    private int chromeVersionPatch;

    public int getCefVersionMajor() {
        return cefVersionMajor;
    }

    public void setCefVersionMajor(int cefVersionMajor) {
        this.cefVersionMajor = cefVersionMajor;
    }

    public int getCefVersionMinor() {
        return cefVersionMinor;
    }

    public void setCefVersionMinor(int cefVersionMinor) {
        this.cefVersionMinor = cefVersionMinor;
    }

    public int getCefVersionPatch() {
        return cefVersionPatch;
    }

    public void setCefVersionPatch(int cefVersionPatch) {
        this.cefVersionPatch = cefVersionPatch;
    }

    public int getCefCommitNumber() {
        return cefCommitNumber;
    }

    public void setCefCommitNumber(int cefCommitNumber) {
        this.cefCommitNumber = cefCommitNumber;
    }

    public int getChromeVersionMajor() {
        return chromeVersionMajor;
    }

    public void setChromeVersionMajor(int chromeVersionMajor) {
        this.chromeVersionMajor = chromeVersionMajor;
    }

    public int getChromeVersionMinor() {
        return chromeVersionMinor;
    }

    public void setChromeVersionMinor(int chromeVersionMinor) {
        this.chromeVersionMinor = chromeVersionMinor;
    }

    public int getChromeVersionBuild() {
        return chromeVersionBuild;
    }

    public void setChromeVersionBuild(int chromeVersionBuild) {
        this.chromeVersionBuild = chromeVersionBuild;
    }

    public int getChromeVersionPatch() {
        return chromeVersionPatch;
    }

    public void setChromeVersionPatch(int chromeVersionPatch) {
        this.chromeVersionPatch = chromeVersionPatch;
    }

    @Override
    public String toString() {
        return String.format("cef-%d.%d.%d, chromium-%d.%d.%d.%d",
                cefVersionMajor, cefVersionMinor, cefVersionPatch, chromeVersionMajor, chromeVersionMinor,
                chromeVersionBuild, chromeVersionPatch);
    }
}
