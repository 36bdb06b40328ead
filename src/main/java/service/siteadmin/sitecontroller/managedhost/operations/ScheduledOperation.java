/*
 * A result-less operation for periodic runs. getInnerRunnable logs any exception instead of
 * throwing it. This matters because ScheduledExecutorService suppresses all later runs of a
 * fixed-rate task once one run throws. stop cancels with interruption.
 */
package service.siteadmin.sitecontroller.managedhost.operations;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ScheduledOperation extends OperationBase<Void> {

    private static final Logger logger = LoggerFactory.getLogger(ScheduledOperation.class);

    public ScheduledOperation(final String aHostname) {
        super(aHostname);
    }

    protected Runnable getInnerRunnable() {
        return () -> {
            try {
                invokeCall();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        };
    }

    protected void stop() {
        if (future == null) {
            throw new IllegalArgumentException(ScheduledOperation.class.getSimpleName() + " future was not set");
        }
        future.cancel(true);
    }


}
