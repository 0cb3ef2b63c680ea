// Stand-in for Vault's Economy API: net.milkbowl.vault.economy.EconomyResponse, the result of a
// withdrawal or deposit.
package net.milkbowl.vault.economy;

/** What a transaction did: the amount, the balance after it, and whether it succeeded. */
public class EconomyResponse {

    /** Whether a transaction went through. */
    public enum ResponseType {
        SUCCESS,
        FAILURE,
        NOT_IMPLEMENTED
    }

    public final double amount;
    public final double balance;
    public final ResponseType type;
    public final String errorMessage;

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
