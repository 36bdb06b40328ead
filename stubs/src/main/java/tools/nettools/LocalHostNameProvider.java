// Stand-in for the outside library's LocalHostNameProvider class.
package tools.nettools;

import java.net.UnknownHostException;

import com.dalet.dtk.runtime.LocalHostAddressHelper;
import com.google.inject.Provider;

/**
 * Provides the name by which other machines reach this one.
 */
public class LocalHostNameProvider implements Provider<String> {

    @Override
    public String get() {
        try {
            return LocalHostAddressHelper.getInstance().getPublishOrHostName();
        } catch (UnknownHostException e) {
            throw new IllegalStateException("Cannot determine the local host name", e);
        }
    }
}
