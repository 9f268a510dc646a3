/* Replacement for AppUpdater's UpdateFrom (not served here): only the XML source is used. */
package com.github.javiersantos.appupdater.enums;

public enum UpdateFrom {
    /**
     * The library's UpdateFrom also names GITHUB and GOOGLE_PLAY, among others.
     */
    XML
}
