package service.serviceapi.notifications;

import javax.management.Notification;

import service.serviceapi.notifications.processor.DaletInstallerServiceNotificationProcessorIfc;

/**
 * Root of the JMX notifications that the installer service sends to the admin. Each concrete
 * notification dispatches itself to its own method of the processor.
 */
public abstract class DaletInstallerServiceNotification extends Notification {

    private static final long serialVersionUID = 1L;

    private String hostName;

    protected DaletInstallerServiceNotification(String type, Object source, long sequenceNumber, String message,
                                                String hostName) {
        super(type, source, sequenceNumber, message);
        this.hostName = hostName;
    }

    /**
     * Each subclass calls exactly one processor method, so adding a notification class means
     * adding a matching method to the processor interface.
     */
    public abstract void process(DaletInstallerServiceNotificationProcessorIfc processor);

    public String getHostname() {
        return hostName;
    }

    /**
     * The only field of this class that can change after construction; the getter reads whatever
     * was set last.
     */
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }
}
