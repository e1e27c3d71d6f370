// Stand-in for the in-app update library AppUpdater (not served by the registry): where the latest
// version is read from.
package com.github.javiersantos.appupdater.enums;

/**
 * Only JSON; the library's enum has more update sources.
 */
public enum UpdateFrom {
    JSON
}
