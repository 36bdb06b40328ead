// Stand-in for the outside library's WmiRemoteProcessExecutorProvider class.
package tools.nettools.remoteprocessexecutor.wmi;

import com.google.inject.Provider;

/**
 * Hands out a new executor on every call, since executors keep per-use state.
 */
public class WmiRemoteProcessExecutorProvider implements Provider<RemoteProcessExecuterIfc> {

    @Override
    public RemoteProcessExecuterIfc get() {
        return new WmiRemoteProcessExecuter();
    }
}
