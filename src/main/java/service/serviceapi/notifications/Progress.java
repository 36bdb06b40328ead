/*
 * Immutable, serializable percentage carried by the add progress notification; its text form, for
 * example "40%" for 40, starts that notification's message.
 */
package service.serviceapi.notifications;

import java.io.Serializable;

/**
 * Progress of a running operation, 0 to 100.
 */
public class Progress implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int percentage;

    public Progress(int percentage) {
        this.percentage = percentage;
    }

    public int getPercentage() {
        return percentage;
    }

    @Override
    public String toString() {
        return percentage + "%";
    }
}
