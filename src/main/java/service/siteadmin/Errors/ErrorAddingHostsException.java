/*
 * Checked exception type with no message or fields beyond its serial version identifier.
 */
package service.siteadmin.Errors;

public class ErrorAddingHostsException extends Exception {

    private static final long serialVersionUID = 1L;
}
