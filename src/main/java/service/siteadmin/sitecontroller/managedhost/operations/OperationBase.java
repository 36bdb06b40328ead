/*
 * Holds the shared part of a host-bound operation. Subclasses supply getName and doWork.
 * invokeCall wraps doWork with start, success and failure logging. The executor stores the
 * resulting Future through setFuture, and isDone and cancel act on that Future, so setFuture must
 * come before either of them.
 */
package service.siteadmin.sitecontroller.managedhost.operations;

import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class OperationBase<T> {

    private static final Logger logger = LoggerFactory.getLogger(OperationBase.class);

    private String hostname;
    protected Future<T> future;

    OperationBase(final String aHostname) {
        hostname = aHostname;
    }

    public abstract String getName();

    public abstract T doWork() throws Exception;

    public boolean isDone() {
        // Calling isDone before setFuture is a usage error.
        if (future == null) {
            throw new IllegalArgumentException(CallableOperation.class.getSimpleName() +
                    " future was not set.");
        }
        return future.isDone() || future.isCancelled();
    }


    T invokeCall() throws Exception {
        try {
            logger.info(getName() + " started on host " + hostname);
            T res = doWork();
            // Operations whose name contains "AddDaletInstallation" log only the start here, never
            // the success line.
            if (!getName().contains("AddDaletInstallation")) {
                logger.info(getName() + " ended successfully on host " + hostname);
            }
            return res;
        } catch (Exception e) {
            String errMsg = getErrorMsg(e);
            // A message with this text gets a restart hint. Either way the exception is rethrown
            // unchanged, so the Future completes exceptionally with it.
            if (errMsg.contains("Unable to kill processes")) {
                logger.error("Action failed: " + getName() + ", host " + hostname +
                        ". Error: " + e.getClass().getSimpleName() + " " + errMsg + " please restart " + hostname + " computer", e);
            } else {
                logger.error("Action failed: " + getName() + ", host " + hostname +
                        ". Error: " + e.getClass().getSimpleName() + " " + errMsg, e);
            }
            throw e;
        }
    }

    private String getErrorMsg(final Exception e) {
        String errMsg = e.getMessage();
        // A null message becomes empty so the contains check above cannot fail.
        if (errMsg == null) {
            errMsg = "";
        }
        return errMsg;
    }

    public String getHostname() {
        return hostname;
    }

    protected void setFuture(final Future<T> aFuture) {
        future = aFuture;
    }

    /**
     * With the argument true, Future.cancel interrupts the worker thread if the task has already
     * started; setFuture must have run first.
     */
    protected void cancel() {
        future.cancel(true);
    }


}
