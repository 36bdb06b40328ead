/*
 * Checked exception whose no-argument constructor supplies a fixed default message, while the
 * other passes the caller's message through.
 */
package service.siteadmin.Errors;

public class NoCredentialsException extends Exception {
    public NoCredentialsException() {
        super("No credentials defined!");
    }
    public NoCredentialsException(String message) {
        super(message);
    }


}
