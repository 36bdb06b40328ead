/*
 * Unchecked exception the notification processor throws on misuse, such as a second init call; the
 * message-only constructor is package-private, the others public.
 */
package service.siteadmin.sitecontroller.managedhost.services.disproxyservice;

public class NotificationProcessorRuntimeException extends RuntimeException {

	public NotificationProcessorRuntimeException() {
    }

    NotificationProcessorRuntimeException(String message) {
        super(message);
    }

    public NotificationProcessorRuntimeException(String message,
			Throwable throwable) {
		super(message, throwable);
	}

	public NotificationProcessorRuntimeException(Throwable throwable) {
		super(throwable);
	}
}
