/* Replacement for AppUpdater's Display (not served here): only the dialog is used. */
package com.github.javiersantos.appupdater.enums;

public enum Display {
    /**
     * The library's Display also offers SNACKBAR and NOTIFICATION.
     */
    DIALOG
}
