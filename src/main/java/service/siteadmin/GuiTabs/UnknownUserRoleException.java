/*
 * Unchecked exception whose message appends the role's string form, so a null role reads as
 * "null".
 */
package service.siteadmin.GuiTabs;

import tools.credentials.UserCredentials;

public class UnknownUserRoleException extends RuntimeException {
    public UnknownUserRoleException(UserCredentials.Role role) {
        super("Unknown user role: " + role);
    }
}
