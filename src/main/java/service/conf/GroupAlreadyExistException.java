/*
 * Checked throwable whose message is the group name.
 */
package service.conf;

public class GroupAlreadyExistException extends Throwable {

	public GroupAlreadyExistException(String groupName) {
		super(groupName);
	}
}
