/*
 * Checked exception that can only be built with a message string supplied by the caller.
 */
package service.siteadmin.Errors;

public class NoItemSelectedException extends Exception {

    public NoItemSelectedException(String s) {
        super (s);
    }
}
