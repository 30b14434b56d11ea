/*
 * Turns a Jabber ID into a SIP number, either by taking its local part directly or by asking an
 * HTTP gateway. autentication normalizes the ID and checks a system property to pick the mode. In
 * gateway mode it calls wGetSIPAddress up to five times, then pulls the status and number out of
 * tags in the reply. The shared logger is only set inside autentication, so wGetSIPAddress depends
 * on autentication having run first.
 */
package org.brararia.xsip.user;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.log4j.Logger;

public class UserAutentication 
{
	/**
	 * Assigned only when autentication runs, so it is null until then.
	 */
	private static Logger log = null;
	
	private static String wGetSIPAddress(String mail)
	{
		String response = null;
		String responseMessage = null;
		log.debug(new StringBuffer("wGetSIPAddress ").append(mail).toString());
		URL url = null;
		try 
		{
			// The address is URL-encoded as UTF-8 so characters such as '@' survive in the query
			// string.
			url = new URL(new StringBuffer("http://sip-gateway.example/sip.html?mail=").append(URLEncoder.encode(mail, "UTF-8")).toString());
		} 
		catch (IOException ex) 
		{
			ex.printStackTrace();
		}
		try 
		{
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();			
			
			try {
				responseMessage = conn.getResponseMessage();
            } catch (IOException ioE) {
                    ioE.printStackTrace();
            }     
            // A missing status message, or any message other than exactly "OK", yields null, which
            // autentication counts as a failed try.
            if (responseMessage == null) {
    			conn.disconnect();
    			return null;
            } 
            if (responseMessage.compareTo("OK") != 0) {
    			conn.disconnect();
    			return null;
            }
			InputStream is;
			try {
				is = conn.getInputStream();
			} catch (Exception ex) {
                    return null;
            }
			StringBuffer b = new StringBuffer();
			int ch;			
			// Each byte is cast straight to a char, so multibyte UTF-8 text is not decoded.
			while ((ch = is.read()) != -1) 
			{
				b.append((char) ch);
			}
			log.debug(new StringBuffer("XSIPManager ->wGetSIPAddress<- Resposta :")
										.append(b.toString()).toString());
			response = b.toString();
			conn.disconnect();
		} 
		catch (IOException ioE) 
		{
			ioE.printStackTrace();
		}
		return response;
	}	
	
	public static String autentication(String jid)
	{
		log = Logger.getLogger("org.brararia.user.UserAutentication");
		
		String response = null;
		String sipNumber = null;
				
		int tries = 5;
		
		String alterJabberDomain = System.getProperty("org.brararia.xmpp.DOMAIN_4_TESTING");
	    
	    if (alterJabberDomain == null) jid = jid.split("/")[0];	    
	    else jid = new StringBuffer(jid.split("@")[0]).append("@").append(alterJabberDomain).toString();
	    
	    // Unless the property parses as true, the local part is returned, for example "a", and no
	    // gateway lookup happens.
	    if (!new Boolean(System.getProperty("org.brararia.xsip.WEB_SERVICE_AUTHENTICATION"))) return jid.split("@")[0];  
		
	    // retry the lookup while the gateway gives no answer
	    while (response == null && tries > 0)
		{
			response = wGetSIPAddress(jid);
			// Each null reply costs one try and a 1.5 second pause, so the lookup gives up after
			// five tries and about 7.5 seconds.
			if (response == null)
			{
				try
				{
					Thread.sleep(1500);
				}
				catch (Exception ex)
				{
					log.warn(ex.getMessage());
				}
				tries--;
			}
			else
			{
				try
				{
					String sipStatus = null;
					// The reply "<sipstatus>active</sipstatus><sipnumber>1234</sipnumber>" yields
					// "1234". A missing tag throws, and the catch below returns null without
					// retrying.
					sipStatus = response.split("<sipstatus>")[1];
					sipStatus = sipStatus.split("</sipstatus>")[0];
					if (sipStatus.equals("active"))
					{
						sipNumber = response.split("<sipnumber>")[1];
						sipNumber = sipNumber.split("</sipnumber>")[0];
						response = null;
						return sipNumber;
					}
					else return null;
				}
				catch (Exception ex)
				{
					response = null;
					return null;
				}
			
			}
		}
			
		return null;
	}
}
