package realworld.util;

/** Erreur à montrer telle quelle à l'utilisateur (zone invalide, service injoignable…). */
public class UserError extends Exception {
    public UserError(String message) {
        super(message);
    }

    public UserError(String message, Throwable cause) {
        super(message, cause);
    }
}
