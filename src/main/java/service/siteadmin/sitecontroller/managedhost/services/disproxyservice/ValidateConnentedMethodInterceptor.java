/*
 * Guards calls on a DisProxy: before the intercepted method runs it connects the proxy if it
 * reports no connection, and when the call fails with an IOException it reconnects and retries
 * exactly once. If the retry also fails, the proxy is marked not connected and the failure is
 * rethrown through Util.trowableAsException. Calls whose target is not a DisProxy are rejected
 * with IllegalArgumentException.
 */
package service.siteadmin.sitecontroller.managedhost.services.disproxyservice;

import com.dalet.util.Util;

import java.io.IOException;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interceptor responsible to check host connectivity.
 * If host is not connected, tried to connect to host
 * before dispatching method.
 *
 */
public class ValidateConnentedMethodInterceptor implements MethodInterceptor{

	private static final Logger logger = LoggerFactory.getLogger(
			ValidateConnentedMethodInterceptor.class);
	
	@Override
	public Object invoke(MethodInvocation methodInvocation) throws Exception {
		logger.debug("Enter ValidateConnentedMethodInterceptor, form method: "+methodInvocation.getMethod().getName());
		
		DisProxy hostControl = castInvokerToHostControlImpl(methodInvocation);
		// The first connect sits outside the try, so a failure here propagates without reaching
		// the retry path.
		if(!hostControl.isConnectedToHost()){
			hostControl.connectToDis();
		}
		try {
			return methodInvocation.proceed();
		} catch (IOException e) {
			// reconnect and retry once
			return tryReConnentAndInvokeAgain(methodInvocation, hostControl);
		} catch (Throwable t) { 
			throw Util.trowableAsException(t);
		}
	}

	/**
	 * A failure of any type on the second attempt marks the host not connected before it is
	 * rethrown.
	 */
	private Object tryReConnentAndInvokeAgain(MethodInvocation methodInvocation, DisProxy hostControl) throws Exception {
		hostControl.connectToDis();
		try {
			return methodInvocation.proceed();
		} catch (Throwable t) {
			hostControl.updateHostStateToNotConnected(); 
			throw Util.trowableAsException(t);
		} 
	}

	private DisProxy castInvokerToHostControlImpl(
			MethodInvocation methodInvocation) {
		Object invoker = methodInvocation.getThis();
		if(!(invoker instanceof DisProxy)){
			throw new IllegalArgumentException("invoker in not instance of "+DisProxy.class.getSimpleName());
		}
		return (DisProxy)invoker;
	}
}
