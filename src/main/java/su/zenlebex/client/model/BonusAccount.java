/*
 * Holds one balance fixed at construction; with no setter, a new figure needs a new object.
 */
package su.zenlebex.client.model;

/**
 * The driver's bonus account, as the server's BONUSACCOUNT reports it.
 */
public class BonusAccount {
    private final double balance;

    public BonusAccount(double balance) {
        this.balance = balance;
    }

    public double getBalance() {
        return balance;
    }
}
