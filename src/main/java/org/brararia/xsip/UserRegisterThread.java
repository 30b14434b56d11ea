/*
 * Refreshes each user SIP registration the manager holds: while the gateway status is REGISTERED,
 * it sleeps one expiry period, then sends a REGISTER with that expiry for each key of
 * registeredSIPUsers.
 */
package org.brararia.xsip;

import java.util.Iterator;

import javax.sip.ClientTransaction;

final class UserRegisterThread extends Thread {
	final XSIPManager manager;

	UserRegisterThread(XSIPManager manager){
		this.manager = manager;
	}
	public void run()
	{
	   while (manager.gwStatus==XSIPManager.REGISTERED)
	   {
		    int expReg=XSIPManager.REGISTRATION_EXPIRES; 
			XSIPManager.log.debug("[ManagerImpl.registerCycle] waiting "+expReg);
			try {
				Thread.sleep(expReg * 1000);
			} catch (InterruptedException ie) {ie.printStackTrace();}
					
			Iterator uas=manager.registeredSIPUsers.keySet().iterator();
				
			XSIPManager.log.debug("[ManagerImpl.registerCycle] new cycle for registeredSIPUsers number: "+manager.registeredSIPUsers.size());
				
			while(uas.hasNext()) {
			    String ua= (String) uas.next();
			    XSIPManager.log.debug("[ManagerImpl.registerCycle] registering "+ua);
				// Keys are full SIP addresses, but only the part before the first @ is sent, so
				// "alice@proxy" registers "alice".
				ClientTransaction register = manager.commFactory.createRegister(ua.split("@")[0], manager.proxyserv, expReg);
			        
				try {
			        register.sendRequest();
				} catch(Exception e) {
			        e.printStackTrace();
				}
			}
		}
	}
}
