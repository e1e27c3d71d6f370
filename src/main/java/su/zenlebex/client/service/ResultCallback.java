/*
 * Callback that receives a single boolean outcome. It is visible only inside this package.
 */
package su.zenlebex.client.service;

interface ResultCallback {
    void onResult(boolean result);
}
