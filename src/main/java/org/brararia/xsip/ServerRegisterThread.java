/*
 * While the manager's gateway status is REGISTERED, sleeps one expiry period, then sends a fresh
 * REGISTER for appName to the proxy with that same expiry.
 */
package org.brararia.xsip;

import javax.sip.ClientTransaction;

final class  ServerRegisterThread extends Thread {
	final XSIPManager manager;

	ServerRegisterThread(XSIPManager manager){
		this.manager = manager;
	}
	public void run()
	{
	   while (manager.gwStatus==XSIPManager.REGISTERED)
	   {
		    int expReg=XSIPManager.REGISTRATION_EXPIRES; 
			try {
				// The expiry is in seconds, so the default 3600 gives a 3,600,000 ms sleep.
				Thread.sleep((expReg * 1000));
			} catch (InterruptedException ie) {
				XSIPManager.log.error(""+ie);
				}
						
				ClientTransaction register = manager.commFactory.createRegister(XSIPManager.appName , manager.proxyserv, expReg);
		        
				try {
		            register.sendRequest();
				} catch(Exception e) {
		            e.printStackTrace();
		        }
		}
	}
}
