package service.siteadmin.sitecontroller.managedhost;

import service.siteadmin.sitecontroller.managedhost.operations.OperationBase;

/**
 * Thrown when the user has issued an operation against a managed host, other operations have already been running on
 * that host and prevent the desired operation from starting.
 */
public class OtherOperationInProgressException extends Exception {
	private static final long serialVersionUID = 1L;
	/**
	 * Set only by the first constructor; null when the exception wraps another exception.
	 */
	private OperationBase<?> operation;

	public OtherOperationInProgressException(OperationBase<?> lastOperation) {
		super();
		this.operation = lastOperation;
	}

	/**
	 * Wraps a failure without naming the blocking operation, so getOperation returns null.
	 */
	public OtherOperationInProgressException(Exception e) {
		super(e);
	}

	public OperationBase<?> getOperation() {
		return operation;
	}
}
