/*
 * Declares one callback method, onCommand, that receives a SkatCommand.
 */
package su.zenlebex.client.service;

import su.zenlebex.client.model.SkatCommand;

public interface CommandHandler {

    void onCommand(SkatCommand command);
}
