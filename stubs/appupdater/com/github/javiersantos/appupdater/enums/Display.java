// Stand-in for the in-app update library AppUpdater (not served by the registry): how a newer
// version is shown.
package com.github.javiersantos.appupdater.enums;

/**
 * Only DIALOG; the library's enum has more display modes.
 */
public enum Display {
    DIALOG
}
