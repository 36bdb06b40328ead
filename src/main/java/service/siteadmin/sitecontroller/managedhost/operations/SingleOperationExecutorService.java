/*
 * Lets at most one operation run at a time on an injected ScheduledExecutorService. Every submit
 * or schedule call first rejects with OtherOperationInProgressException while the last operation's
 * future is unfinished. It then hands the operation's Callable or Runnable to the executor, stores
 * the future back into the operation, and remembers the operation as lastOperation.
 * cancelRunningTask cancels and forgets it. The constructor is private and marked @Inject, so
 * instances come from Guice.
 */
package service.siteadmin.sitecontroller.managedhost.operations;

import com.google.inject.Inject;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import service.siteadmin.sitecontroller.managedhost.OtherOperationInProgressException;

public class SingleOperationExecutorService {

    private OperationBase<?> lastOperation;
    private ScheduledExecutorService executorService;

    @Inject
    private SingleOperationExecutorService(final ScheduledExecutorService  aExecutorService) {
        executorService = aExecutorService;
        lastOperation = null;
    }

    /**
     * submit, the two schedule methods and cancelRunningTask are synchronized, so the check and the
     * set of lastOperation happen under one lock.
     */
    public synchronized <T> Future<T> submit(CallableOperation<T> operation) throws OtherOperationInProgressException {
        // The check must come before submitting, so a rejected call leaves nothing queued on the
        // executor.
        validateNoOtherOperationRunning();

        //execute the action
        Callable<T> innerCallable = operation.getCallable();
        Future<T> future = executorService.submit(innerCallable);
        // The future is stored before the operation becomes lastOperation, because the next
        // validation calls isDone, which needs it.
        operation.setFuture(future);
        lastOperation = operation;
        return future;
    }

    public synchronized ScheduledFuture<Void> scheduleAtFixedRate(final ScheduledOperation aOperation, final long aInitialDelay,
                                                                  final long aPeriod, final TimeUnit aUnit) throws OtherOperationInProgressException {

        // A fixed-rate future is not done until cancelled, so after this call every later submit
        // or schedule is rejected until stop or cancelRunningTask.
        validateNoOtherOperationRunning();

        Runnable runnable = aOperation.getInnerRunnable();
        // The executor returns ScheduledFuture<?>; the cast is unchecked and relies on the
        // Runnable yielding no result.
        ScheduledFuture<Void> future = (ScheduledFuture<Void>)executorService.scheduleAtFixedRate(
                runnable, aInitialDelay, aPeriod, aUnit);
        aOperation.setFuture(future);
        lastOperation = aOperation;
        return future;
    }

    public synchronized <T> Future<T> schedule(final CallableOperation<T> aOperation, final long aInitialDelay,
                                                final TimeUnit aUnit) throws OtherOperationInProgressException {

        validateNoOtherOperationRunning();

        Callable<T> innerCallable = aOperation.getCallable();
        // A task still waiting out its delay counts as not done, so other operations are rejected
        // during the delay too.
        Future<T> future = executorService.schedule(innerCallable, aInitialDelay, aUnit);
        aOperation.setFuture(future);
        lastOperation = aOperation;
        return future;
    }


    /**
     * Not synchronized itself; a null lastOperation, meaning none yet or just cancelled, always
     * passes.
     */
    public void validateNoOtherOperationRunning() throws OtherOperationInProgressException {
        if (lastOperation != null) {
            if (!lastOperation.isDone()) {
                throw new OtherOperationInProgressException(lastOperation);
            }
        }
    }

    public synchronized void cancelRunningTask() {
        if (lastOperation != null) {
            lastOperation.cancel();
            // Cleared right away, so the next validation passes without waiting for the cancelled
            // task to finish.
            lastOperation = null;
        }
    }
}
