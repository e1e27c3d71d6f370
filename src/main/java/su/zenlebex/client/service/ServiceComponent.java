/*
 * Declares an empty abstract base class with no members or behavior.
 */
package su.zenlebex.client.service;

public abstract class ServiceComponent {
}
