/*
 * Adapts an operation into a Callable whose call delegates to invokeCall, so submitted work gets
 * its logging and rethrow; each getCallable call builds a new wrapper.
 */
package service.siteadmin.sitecontroller.managedhost.operations;

import java.util.concurrent.Callable;

public abstract class CallableOperation<T> extends OperationBase<T> {


    protected CallableOperation(final String hostname) {
        super(hostname);
    }

    protected Callable<T> getCallable() {
        return new InnerCallable();
    }


    private final class InnerCallable implements Callable<T> {

        @Override
        public T call() throws Exception {
            return invokeCall();
        }
    }

}
