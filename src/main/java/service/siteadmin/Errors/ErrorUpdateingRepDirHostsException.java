/*
 * Checked throwable with no members; because it extends Throwable directly, catch blocks for
 * Exception do not catch it.
 */
package service.siteadmin.Errors;

public class ErrorUpdateingRepDirHostsException extends Throwable {

}
