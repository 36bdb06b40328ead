package service.siteadmin.maincontrolpanel;

/**
 * The exception is thrown when encryption engine failed to initialize.
 */
public class CouldNotInitializeEncryptionEngineException  extends Throwable {
    /**
     * Extends Throwable directly, so callers must catch it explicitly and an Exception catch will
     * not take it.
     */
    @SuppressWarnings("SameParameterValue")
    public CouldNotInitializeEncryptionEngineException(String msg) {
        super(msg);
    }
}
