/*
 * Runs a SIP-to-XMPP gateway through one shared manager. The constructor merges xsip.properties
 * into the system properties, reads its settings from them and sends the gateway's own REGISTER
 * while gwStatus is STARTING. processResponse2Register answers 401 challenges with a digest
 * Authorization. On the gateway's first 200 OK it connects to XMPP and starts the gateway and user
 * refresh threads. User registrations live in four Hashtables, filled by processRegistering and
 * emptied when a 200 OK with expiry 0 comes back. getSIPAddress maps a jid to a SIP address
 * through configured regular expressions.
 */
package org.brararia.xsip;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.PatternSyntaxException;

import javax.sip.ClientTransaction;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.jivesoftware.smack.XMPPException;
import org.brararia.util.md5.MD5;
import org.brararia.xmpp.XMPPManager;
import org.brararia.xsip.user.XSIPUser;

/** 
 *  Class XSIPManager : Manages Gateway events
 */
public class XSIPManager implements Serializable {
    /**
     * The single instance handed out by getReference; main assigns it directly.
     */
    private static XSIPManager myself=null;
    
    /**
     * The gateway's own SIP name, read from org.brararia.sip.SERVER_ADDRESS. Only its part before
     * the first @ is compared with response senders.
     */
    static String appName = "";
    /**
     * The SIP domain from org.brararia.sip.DOMAIN. It is the REGISTER target, the domain added to
     * bare user names, and the digest URI.
     */
    String proxyserv = "";   
   
    protected int registeringStatus;           //status of server registering operations 
    /**
     * Set to STARTING by the constructor and REGISTERED on the gateway's first 200 OK. It becomes
     * UNREGISTERING and then UNREGISTERED around an expiry-0 gateway REGISTER, and HALT in stop.
     * Both refresh threads loop only while it is REGISTERED.
     */
    protected int gwStatus;                    //overall status of gateway 
    
    /**
     * These values are only compared with ==, so they are distinct tags, not an order of phases.
     */
    static int STARTING = 0;                   // phases or states of the RegisterCycle
    static int REGISTERING = 1;                //           ---
    static int UNREGISTERING = 4;              //            |  
    static int REGISTERED = 2;                 //            |
    static int UNREGISTERED = 5;               //            |
	static int HALT = 3;                       //           ---

	/**
	 * Keyed by the full SIP address (user@domain); package visible because UserRegisterThread
	 * iterates its keys.
	 */
	Hashtable registeredSIPUsers = null;       //hash of already authenticated SIP users 
	/**
	 * Holds the same XSIPUser objects keyed by the user part before @, which is what responses and
	 * the PSTN-domain lookup use.
	 */
	private Hashtable registeredSIPUsernames = null;       //hash of already authenticated SIP users 
	/**
	 * Keyed by the full jid including its resource, so each resource of one account has its own
	 * entry.
	 */
	private Hashtable registeredXMPPUsers = null;      //hash of already authenticated XMPP users 
	/**
	 * Keyed by the bare jid (before /); the value is an Integer count of that jid's resources.
	 */
	private Hashtable registeredXMPPResources = null;  //hash of already authenticated XMPP resources 

    /**
     * Static, and assigned by the constructor after log4j is configured from log4j.properties.
     */
    protected static Logger log = null;
   
    /* The event provider */
    protected XSIPController commProvider;
        
    /* The factory for creating Communication objects */
    protected XSIPFactory commFactory; 
    
    private static String jabberServerAddress=null;
    private static int jabberServerPort=0;
    private static String gatewayID=null;
    private static String gatewaySecret=null;
    private static String alterJabberDomain=null;
    private static boolean webserviceAutentication=true;
    private static String httpProxy=null;
    private static String httpProxyPort=null;
    private static String sipGwDomain=null;
    private static String sipPassword=null;
    private String E164_ADDRESS = null;
    /**
     * These are whole-string regular expressions. The VALID defaults ".*" accept any address and
     * the INVALID defaults "" match only an empty string, so by default nothing is rejected.
     */
    private String VALID_E164_TO_ADDRESS = ".*";
    private String INVALID_E164_TO_ADDRESS = "";
    private String VALID_SIP_TO_ADDRESS = ".*";
    private String INVALID_SIP_TO_ADDRESS = "";
    private static String E164_TMN_ADDRESS = null;
    private static String E164_PTCOM_ADDRESS = null;
    private static String E164_PUBLIC_SERVICE_ADDRESS = null;
    private static String E164_IN_ADDRESS = null;
    private static String E164_VAS_ADDRESS = null;
    /**
     * In seconds. init replaces it and falls back to 3600 on a missing or non-numeric value. Both
     * the REGISTER expiry and the refresh sleep use it.
     */
    static int REGISTRATION_EXPIRES = 3600; // default value
    
    private XMPPManager xmppProvider=null;
    
    /**
     * A relative name, so it is resolved against the process working directory.
     */
    private static final String properties="xsip.properties";

/** 
 *  The manager constructor
 */
    public XSIPManager(String info_)
    {
    	// setProperties must run before init, because init reads only system properties.
    	// commFactory must be set before processServerRegistering uses it. The constructor
    	// argument is only logged.
    	gwStatus=STARTING;
		PropertyConfigurator.configure("log4j.properties");
		log=Logger.getLogger(getClass()); 
		log.debug("[ManagerImpl] properties file: "+info_);
		setProperties(properties);
		init();
   		commProvider = null;
   		log.debug("OK 1 : a buscar CommProvider");
		commProvider = XSIPController.getReference();
		log.debug("OK 2 : a buscar CommFactory");
        commFactory = XSIPFactory.getReference(commProvider);
        log.debug("OK 3 : a buscar UserManager");
      
		registeredSIPUsers = new Hashtable();
		registeredSIPUsernames = new Hashtable();
		registeredXMPPUsers = new Hashtable();
		registeredXMPPResources = new Hashtable();
		
		// gwStatus is still STARTING here, which is what lets the 200 OK to this request start
		// XMPP and the refresh cycles.
		processServerRegistering();     
		
		commProvider.setManagerListener(this);
    }
    
    /**
     * Joins numbered properties name_1, name_2, ... into one alternation and stops at the first
     * missing or empty one, so name_1 and name_3 without name_2 stop after name_1. Trace with
     * name_1="a" and name_2="b": the result starts as "(a)", the loop appends "|(a)" and then
     * "|(b)", giving "(a)|(a)|(b)". With no name_1 it returns "" and callers keep their defaults.
     */
    private String getComposedRegularExpressionProperty(String propertyName) {
    	String property=null;
    	propertyName=propertyName+"_";
    	String propertyName_n="";
    	String composedProperty="";
		int n=1;
		propertyName_n=propertyName+n; 
		property=System.getProperty(propertyName_n, "");
		// Compiles the first value against a sample string only to test its syntax; a bad pattern
		// ends the process with status 1. Later values are not checked here.
		try {
			"teste".matches(property);
	    } catch (PatternSyntaxException e) {
		    log.fatal("getComposedRegularExpressionProperty: Invalid Regular Expression: "+property);
		    log.fatal("exiting...");
	    	System.exit(1);
        }
		if (!property.equals("")){
			composedProperty="("+property+")";
		}
		while(true){
			
			if (property.equals("")) {
				break;
			}
			composedProperty=composedProperty+"|("+property+")";
			n++;
			propertyName_n=propertyName+n; 
			property=System.getProperty(propertyName_n, "");
		}
    	return composedProperty;
    }
    
    /**
     * Reads every setting from system properties, so setProperties must run first. A missing
     * mandatory value ends the process.
     */
    private void init(){
    	appName=System.getProperty("org.brararia.sip.SERVER_ADDRESS");
    	sipPassword=System.getProperty("org.brararia.sip.SERVER_PASSWORD");
    	E164_ADDRESS=System.getProperty("org.brararia.xsip.E164_ADDRESS");
    	
    	String property=null;
    	
    	// Each rule replaces its field default only when at least one numbered property exists.
    	property=getComposedRegularExpressionProperty("org.brararia.xsip.VALID_E164_TO_ADDRESS");
    	if (!property.equals("")){
    		VALID_E164_TO_ADDRESS = property;
    	}
    	property = getComposedRegularExpressionProperty("org.brararia.xsip.INVALID_E164_TO_ADDRESS");
    	if (!property.equals("")){
    		INVALID_E164_TO_ADDRESS = property;
    	}
    	property = getComposedRegularExpressionProperty("org.brararia.xsip.VALID_SIP_TO_ADDRESS");
    	if (!property.equals("")){
    		VALID_SIP_TO_ADDRESS = property;
    	}
    	property = getComposedRegularExpressionProperty("org.brararia.xsip.INVALID_SIP_TO_ADDRESS");
    	if (!property.equals("")){
    		INVALID_SIP_TO_ADDRESS = property;
    	}
    	
    	
    	// A missing property makes parseInt throw as well, so an absent value and a malformed one
    	// both give 3600.
    	String reg = System.getProperty("org.brararia.sip.REGISTRATION_EXPIRES");
    	try {
        	XSIPManager.REGISTRATION_EXPIRES=Integer.parseInt(reg,10);
      	} catch (Exception e){
      		log.warn("[init] invalid org.brararia.sip.REGISTRATION_EXPIRES: "+reg);
      		log.warn("[init] setting org.brararia.sip.REGISTRATION_EXPIRES = 3600 seconds");
      		XSIPManager.REGISTRATION_EXPIRES=3600;
      	}
    	
    	proxyserv=System.getProperty("org.brararia.sip.DOMAIN");
    	sipGwDomain=System.getProperty("org.brararia.sip.PSTN_GATEWAY_DOMAIN");
    	log.debug("[init] proxyserv: "+proxyserv);
    	alterJabberDomain=System.getProperty("org.brararia.xmpp.DOMAIN_4_TESTING");
      	httpProxy=System.getProperty("org.brararia.xsip.HTTP_PROXY_ADDRESS");
      	httpProxyPort=System.getProperty("org.brararia.xsip.HTTP_PROXY_PORT");
      	
      	// new Boolean is true only for "true" in any letter case. Any other text, or no property
      	// at all, leaves web-service authentication off.
      	String auth=System.getProperty("org.brararia.xsip.WEB_SERVICE_AUTHENTICATION");
      	if (auth != null){
      		try {
			 	webserviceAutentication=new Boolean(auth);
      		} catch (Exception e){
      			log.warn("[init] invalid org.brararia.xsip.WEB_SERVICE_AUTHENTICATION: "+auth);
      			log.warn("[init] setting org.brararia.xsip.WEB_SERVICE_AUTHENTICATION=true ");
      			webserviceAutentication=false;
      		}
      	} else {
      		webserviceAutentication=false;
      	}
      	
      	// Setting http.proxyHost and http.proxyPort makes later HttpURLConnection requests, such
      	// as the one in wGetSIPAddress, go through that proxy.
      	if (httpProxy!=null){
		    Properties systemProperties = System.getProperties();
		    systemProperties.setProperty("http.proxyHost",httpProxy);
		    if (httpProxyPort!=null) systemProperties.setProperty("http.proxyPort",httpProxyPort);
		}
			
      	if ((appName == null) || (proxyserv==null) || (sipGwDomain==null) || (E164_ADDRESS == null)) {
		    log.fatal("[init] Mandatory properties are missing in configuration file "+properties);
		    log.fatal("[init] exiting... ");
		    System.exit(1);
		   }	
    }
    
    /**
     * Called from processResponse2Register on the gateway's first 200 OK. It reads the XMPP
     * settings and ends the process when the address, gateway name or password is missing, or when
     * the port is not a number.
     */
    private void startXmpp() {
    	jabberServerAddress=System.getProperty("org.brararia.xmpp.SERVER_ADDRESS");
	 	String port=System.getProperty("org.brararia.xmpp.SERVER_PORT"); 
	 	if (port != null) {
	 		try {
	 			jabberServerPort=new Integer(port);
	 		} catch (Exception e){
      			log.fatal("[startXmpp()] invalid org.brararia.xmpp.SERVER_PORT: "+port);
      			log.fatal("[startXmpp()] exiting... ");
      			System.exit(1);
      		}
	 	} else {
			log.fatal("[startXmpp()] org.brararia.xmpp.SERVER_PORT is missing in configuration file "+properties);
	 		log.fatal("[startXmpp()] exiting... ");
	 	}
	 	gatewayID=System.getProperty("org.brararia.xmpp.GATEWAY_NAME");
	 	gatewaySecret=System.getProperty("org.brararia.xmpp.GATEWAY_PASSWORD");
	 	
	 	if ((jabberServerAddress == null) || (gatewayID==null) || (gatewaySecret==null)) {
    		log.fatal("[init] Mandatory org.brararia.xmpp properties are missing in configuration file "+properties);
    		log.fatal("[init] exiting... ");
    		System.exit(1);
   		}
	 	
	 	// The connection object is kept in xmppProvider; gatewayID, set above, is also what
	 	// getTinsAddress appends.
	 	xmppProvider = new org.brararia.xmpp.XMPPManager(jabberServerAddress, jabberServerPort,gatewayID,gatewaySecret);
    }

    /**
     * Builds a Properties whose defaults are the current system properties, loads the file over it
     * and installs it. A key in the file therefore overrides a system property of the same name,
     * while other lookups still fall back to the originals.
     */
    private void setProperties(String file){
		Properties p=null;
       	try {
       		FileInputStream propFile = new FileInputStream(file);
       		p = new Properties( System.getProperties());            /* create Properties list with system's environment first */
     		p.load(propFile);
     		propFile.close();
   		}  catch (Exception e)  {log.warn("[setProperties] cannot load "+file+": "+e);}
        // A file that cannot be opened leaves the system properties as they are.
        if (p != null)
        	System.setProperties(p);                          /* add the application's own properties */
        // Prints every property, defaults included, to standard output.
        System.getProperties().list(System.out);
    } 
    
    /** Returns the communication provider object for 
     *  all communication operations.
     * @return CommunicationProvider
     */
    public XSIPController getProvider() {
        return commProvider;       
    }
    
    /** 
     *  Register this user agent with the provider
     */
    public void processServerRegistering() 
    {   
    	// No retry happens here. A 401 to this request is answered in processResponse2Register,
    	// which recognises the gateway by comparing the From user part with appName.
    	int expReg=XSIPManager.REGISTRATION_EXPIRES;
    	registeringStatus=REGISTERING;
       
        log.debug(" "+appName+" "+proxyserv);
        ClientTransaction register = commFactory.createRegister(appName , proxyserv, expReg);
		log.debug(" --->" +register.getRequest());
        
        try {
            register.sendRequest();
        } catch(Exception e) {
            e.printStackTrace();
        }	
     }
    
    /** 
     *  Unregister this user agent from the provider
     */
    public void processServerUnRegistering() {  
    	// Expiry 0 asks the registrar to drop the binding. When its 200 OK arrives,
    	// processResponse2Register sets gwStatus to UNREGISTERED.
    	int expReg=0;
    	gwStatus=UNREGISTERING;
       
    	log.info("[processServerUnRegistering]"+appName+" "+proxyserv);
        ClientTransaction register = commFactory.createRegister(appName , proxyserv, expReg);
		log.debug(" --->" +register.getRequest());
        
        try {
            register.sendRequest();
        } catch(Exception e) {
            e.printStackTrace();
        }	
        this.registerServerCycle(); //to ensure that periodic registrations are performed for the gateway 
     }
    
    /** 
     *  Register this user agent with the provider
     */
    public void processRegistering(String userName, String userPassword, String jid) throws XMPPException {  

    	// Stores the user in all four tables before sending its REGISTER, so the 401 that follows
    	// can find the password by user part.
    	int expReg;
   	
    	// This makes the registeredSIPUsers keys always carry a domain, e.g. "bob" is stored as
    	// "bob@"+proxyserv.
    	if (userName.indexOf("@") == -1){ // se nome não está no formato de Uri SIP
    		userName=userName+"@"+proxyserv; // acrescentar domínio do gateway
    	}
    	XSIPUser user=new XSIPUser(userName, userPassword,jid);
    	
   		log.debug("[processRegistering] sipUser: " +userName +" jid: "+jid);
   		
   		// A jid already here replaces its old user and is not counted again as a resource below.
   		boolean newResource=!registeredXMPPUsers.containsKey(jid);
   		// A later registration of the same jid or SIP address replaces the stored user.
   		registeredXMPPUsers.put(jid,user);  //put user with jid as key
   		registeredSIPUsers.put(userName,user);
   		String userNameWithoutDomain=userName.split("@")[0];
   		registeredSIPUsernames.put(userNameWithoutDomain,user); //put user with userNameWithoutDomain as key
   		// Example: "a@x/phone" then "a@x/laptop" gives a count of 2 for "a@x". Registering
   		// "a@x/phone" again keeps 2, because newResource is false.
   		String userNameJid=jid.split("/")[0];
		if (registeredXMPPResources.containsKey(userNameJid)){
			int nResources=((Integer) registeredXMPPResources.get(userNameJid)).intValue();
			registeredXMPPResources.put(userNameJid,new Integer(newResource ? ++nResources : nResources));
    	} else {
			registeredXMPPResources.put(userNameJid,new Integer(1));
    	}
       
    	registeringStatus=REGISTERING;
    	expReg=XSIPManager.REGISTRATION_EXPIRES;
    	
        // Sent with only the user part; processResponse2Register answers its digest challenge
        // using the stored password.
        ClientTransaction register = commFactory.createRegister(userName.split("@")[0], proxyserv, expReg);
        
        try {
            register.sendRequest();
        } catch(Exception e) {
            e.printStackTrace();
        }	
        
     }

    /**
     * Does nothing for an unknown jid. Only the last resource of a bare jid sends an expiry-0
     * REGISTER. The user's remaining table entries are removed later, when the 200 OK with expiry
     * 0 reaches processResponse2Register.
     */
    public void processUnRegistering(String jid) 
    {  
    	XSIPUser user=(XSIPUser) registeredXMPPUsers.get(jid);
    	String sipAddress="";
    	
    	if (user != null) {
     	
    		sipAddress= user.getUserName();
   	    
    		// only unregister when the last resource of this jid goes away
    		String userNameJid=jid.split("/")[0];
    		// When no count is stored, the code falls through and unregisters at once.
    		if (registeredXMPPResources.containsKey(userNameJid)){
    			int nResources=((Integer) registeredXMPPResources.get(userNameJid)).intValue();
    			// Other resources of the same bare jid remain, so only the count drops and no
    			// REGISTER is sent; this jid leaves the table, to be counted again when it comes back.
    			if (nResources > 1) {
    				registeredXMPPResources.put(userNameJid,new Integer(--nResources));
    				registeredXMPPUsers.remove(jid);
    	    		return;
    			} else {
    				// registeredXMPPUsers keeps this jid until the 200 OK to the expiry-0 REGISTER
    				// clears every entry of the same SIP user.
    				registeredXMPPResources.remove(userNameJid);
    			}
    		}
    		log.debug("[ManagerImpl.processUnRegistering] "+appName.split("@")[0]+" "+proxyserv);
   
    		if (sipAddress.indexOf("@") == -1){ // se nome não está no formato de Uri SIP
        	sipAddress=sipAddress+"@"+proxyserv; // acrescentar domínio do gateway
    		}
    	
    		// A 401 to this request is retried by processResponse2Register with the same expiry 0.
    		ClientTransaction register = commFactory.createRegister(sipAddress.split("@")[0], proxyserv, 0);
			log.debug("[ManagerImpl.processUnRegistering] mesg --->" +register.getRequest());
        
    		try {
    			register.sendRequest();
    		} catch(Exception e) {
    			e.printStackTrace();
   	    	}
   		}	
    }
    
    /**
     * Takes a bare jid and finds one stored full jid whose part before / equals it; when several
     * match, Hashtable order decides which. It then sends an expiry-0 REGISTER for that user, or
     * returns silently if nothing matches. No table changes here; the 200 OK handler removes the
     * user's SIP and jid entries.
     */
    public void processRemoving(String jid) 
    {  
    	Enumeration keysEnum = registeredXMPPUsers.keys();
    	String userName="";
    	String auxUserName="";
    	
    	while (true){
    		if (!keysEnum.hasMoreElements()) {
    			return;
    		}
    		userName= (String) keysEnum.nextElement();
    		auxUserName = userName.split("/")[0];
    		if (jid.equals(auxUserName)) {
    			break;
    		}
    	}	
    	XSIPUser user=(XSIPUser) registeredXMPPUsers.get(userName);
    		
    	ClientTransaction register = commFactory.createRegister(user.getUserName().split("@")[0], proxyserv, 0);
		log.debug("[ManagerImpl.processUnRegistering] mesg --->" +register.getRequest());
        
    	try {
    		register.sendRequest();
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
   /** 
    *  Re-Registers the user agent 
    */
   private void registerServerCycle() 
   {
	    // Each call starts one more thread, which runs until gwStatus leaves REGISTERED.
	    Thread processingRegistration = new ServerRegisterThread(this);
		processingRegistration.start();
   }
   
   /** 
    *  Re-Registers the registered user agents 
    */
   private void registerCycle() 
   {
	   log.debug("[ManagerImpl.registerCycle] starting1");
	   // Called once, together with registerServerCycle, when the gateway's first 200 OK arrives.
	   Thread registrationProcess = new UserRegisterThread(this);
	   registrationProcess.start();
   }
   
   /** 
    *  Process a response 
    */
    public void processResponse2Register(Response response,ClientTransaction tid) {  
    	// Only 401 and 200 responses are handled; other status codes are ignored. The expiry comes
    	// from the request that was sent, so a response to an expiry-0 REGISTER is treated as an
    	// unregistration.
    	log.debug("ManagerImpl.processResponse2Register();");
    	log.info("[ManagerImpl.processResponse2Register] getting expires time");
    	int expReg=tid.getRequest().getExpires().getExpires();
    	FromHeader respFromHeader = (FromHeader) response.getHeader(FromHeader.NAME);    	
    	// The From URI text is cut after its first colon: "sip:alice@proxy" gives "alice@proxy".
    	// Only the part before @ is used below.
    	String fromService=(respFromHeader.getAddress().toString()).split(":")[1];
    	XSIPUser user;
    	
    	log.debug("[ManagerImpl.processResponse2Register] From Service: "+fromService+" expires time: "+expReg);
   
    		//if the message to be sent requires authentication
			if (response.getStatusCode() == Response.UNAUTHORIZED)
			{
			 	WWWAuthenticateHeader wwwAuthHeader;
			   
				try {
					wwwAuthHeader = (WWWAuthenticateHeader)
				                     response.getHeader(WWWAuthenticateHeader.NAME);

					AuthorizationHeader authHeader;
					ClientTransaction register; 
						 
					// HA1 = MD5(name+":"+realm+":"+passwd)
					// HA2 = MD5(METHOD+":"+uri)
					// response = MD5(HA1+":"+nonce+":"+HA2)
					if ( (fromService.split("@")[0]).compareToIgnoreCase(appName.split("@")[0]) == 0 ) {
						// The digest URI is always "sip:"+proxyserv, and the hash has no qop or
						// cnonce part.
						authHeader =
				                     commFactory.createAuthorizationHeader(
				                     appName.split("@")[0],
				                     wwwAuthHeader.getNonce(),
				                     		 MD5.getMD5(	MD5.getMD5(appName.split("@")[0]+
				                     				 ":"+
				                     				 wwwAuthHeader.getRealm()+
				                     				 ":"+
				                     				 sipPassword)+
				                     				 ":"
				                     				 +wwwAuthHeader.getNonce()+
				                     				 ":"
				                     				 +MD5.getMD5("REGISTER:"+"sip:"+proxyserv)));
						// The retry keeps the challenged expiry, so an unregistration stays an
						// unregistration.
						register = commFactory.createRegister(appName , proxyserv, expReg);
					} else {
						log.info("[ManagerImpl.processResponse2Register] No else response to registar \n\n\n");
						
				 
						// Looked up by the user part, the key of registeredSIPUsernames.
						user= (XSIPUser) registeredSIPUsernames.get(fromService.split("@")[0]);
						log.info("[ManagerImpl.processResponse2Register] depois service ");
						
						// If no user is stored under that user part, user is null here; the
						// exception is caught below and no retry is sent.
						log.debug("SERVICE NAME "+user.getUserName());
						authHeader =
				                     commFactory.createAuthorizationHeader(
				                     fromService.split("@")[0],
				                     wwwAuthHeader.getNonce(),
				                     MD5.getMD5(	MD5.getMD5(user.getUserName().split("@")[0]+
					                     				 ":"+
					                     				 wwwAuthHeader.getRealm()+
					                     				 ":"+
					                     				 user.getUserPass())+
					                     				 ":"
					                     				 +wwwAuthHeader.getNonce()+
					                     				 ":"
					                     				 +MD5.getMD5("REGISTER:"+"sip:"+proxyserv)));
						register = commFactory.createRegister(fromService.split("@")[0], proxyserv, expReg);
					} 
					Request request =  register.getRequest() ;
					request.setHeader(authHeader);
					FromHeader fromHeader = (FromHeader) request.getHeader("From");
					// The retry reuses the From tag and Call-ID of the challenged request and
					// increases CSeq by one, so it continues that registration; it is a new
					// request, so it keeps the Via branch of its own client transaction.
					fromHeader.setTag(((FromHeader) response.getHeader("From")).getTag());
					request.setHeader(fromHeader);
					request.setHeader(response.getHeader("Call-ID"));
					CSeqHeader cSeqHeader = (CSeqHeader) request.getHeader("CSeq");
					// Example: a challenged request with CSeq 1 is retried with CSeq 2.
					cSeqHeader.setSequenceNumber((((CSeqHeader) response.getHeader("CSeq")).getSequenceNumber())+1);
					request.setHeader(cSeqHeader);
					log.debug(request);		        
				    register.sendRequest();
					    
					
				} catch (Exception e1) {
					// Any failure only prints the trace, and the registration is not retried.
					e1.printStackTrace(); 
				}
			}
			else if  (response.getStatusCode() == Response.OK)
			{
				user= (XSIPUser) registeredSIPUsernames.get(fromService.split("@")[0]);
				try {					    	
					// A user's 200 OK with a non-zero expiry changes nothing; that user's
					// refreshes come from UserRegisterThread.
					if ((user != null) && (expReg == 0)) { //de-register user
						log.info("[ManagerImpl.processResponse2Register] authorised unregistration");
						
						registeredSIPUsers.remove(user.getUserName());
						registeredSIPUsernames.remove(fromService.split("@")[0]);
						// every resource of the user was stored under its own jid
						Iterator xmppUsers=registeredXMPPUsers.values().iterator();
						while (xmppUsers.hasNext()) {
							// Removes every jid entry of that SIP user, which finishes the cleanup
							// processUnRegistering left.
							if (((XSIPUser) xmppUsers.next()).getUserName().equals(user.getUserName())) xmppUsers.remove();
						}
		      		} else if (fromService.split("@")[0].compareToIgnoreCase(appName.split("@")[0]) == 0) {
		      			if (expReg == 0){
		      				// This ends both refresh loops after their current sleep.
		      				gwStatus=UNREGISTERED;
		      			} else if (gwStatus==STARTING){
		      				startXmpp(); // os dados para autenticar no servidor xmpp devem estar nas properties. o XMPP é usado para redes jabber
		      				gwStatus=REGISTERED; 
		      				// the refresh cycles loop only while the gateway is REGISTERED
		      				registerServerCycle();
		      				registerCycle();
		      				log.info("[ManagerImpl.processResponse2Register] authorised registration");
		      			}
		      		}
			    	
				 } catch (Exception e) {
					 e.printStackTrace();
				 }
			}
   
     }
  
   
    
    /**
     * gwStatus becomes HALT only if the controller stops without throwing; any exception is
     * swallowed. HALT also ends the refresh loops after their current sleep.
     */
    public void stop(){
    	try{
    		commProvider.stop();
    		gwStatus=HALT;
    	} catch (Exception e) {}
    }
    
    /**
     * Creates the manager on the first call and returns the same one afterwards.
     */
    public static  XSIPManager getReference(){
    	log.debug("getting Manager reference...");
    	if (myself==null){
    		myself=new XSIPManager("xsip");
    	}
    	return myself;
    }

    public void processSubscribe(Request request) {
    }
    
    /**
     * Addresses in the PSTN gateway domain are looked up by user part, e.g. "123@"+sipGwDomain by
     * "123". Any other address is looked up by its full text. An address without @ makes the split
     * index fail, which is caught and gives null.
     */
    public XSIPUser getSIPUser(String sipUser) {
    	log.debug("[getSIPUser] "+sipUser);
    	try {
    		if ((sipUser.split("@")[1]).equals(sipGwDomain) ) { // não contactível via jid
    			log.debug("[getSIPUser] domain is "+sipGwDomain);
    			if (registeredSIPUsernames.containsKey(sipUser.split("@")[0])) {
    				return (XSIPUser) registeredSIPUsernames.get(sipUser.split("@")[0]);
	    		} else {
	    			return null;
	    		}
    		} else { // user contactável vai algum JID
    			if (registeredSIPUsers.containsKey(sipUser)) {
    				return (XSIPUser) registeredSIPUsers.get(sipUser);
    			} else {
    				return null;
    			}
    		}
    	}catch (Exception e){
    		e.printStackTrace();
    		return null;
    	}
    }
    
    /**
     * Asks a web service for the SIP address of a mail address and returns the response body. It
     * returns null when the connection cannot be read or the reason phrase is not exactly "OK".
     * The request goes through the HTTP proxy set in init, if any.
     */
    public String wGetSIPAddress(String mail) {
    	String response=null;
    	HttpURLConnection conn;
    	String responseMessage=null;
    	log.debug("wGetSIPAddress "+mail);
    	
    	URL url = null;
		try {
			url = new URL("http://sms.gw.example/sip.html?mail="+mail);
		} catch (MalformedURLException ex) {ex.printStackTrace();}
		try {
			conn = (HttpURLConnection)url.openConnection();
			try {
				responseMessage=conn.getResponseMessage();
			} catch (IOException ioE){ioE.printStackTrace();}
			if (responseMessage == null){
				conn.disconnect();
				return null;
			}
			// This compares the reason phrase, not the status code, so a 200 with a different
			// phrase yields null.
			if ((responseMessage.compareTo("OK")) != 0){
				conn.disconnect();
				return null;
			}
			InputStream is;
			try {
				is = conn.getInputStream();
			} catch (Exception ex){
				return null;
			}
			StringBuffer b = new StringBuffer();
			int ch;
			
			while ((ch = is.read()) != -1) {
				// Each byte is cast to one char, so multi-byte characters are not decoded.
				b.append((char) ch);
			}
			log.debug("XSIPManager ->wGetSIPAddress<- Resposta :"+b.toString());
			response=b.toString();
		/* Success response from server */ 
			conn.disconnect();
			
		} catch(IOException ioE){ioE.printStackTrace();}
		
		return response;
    }
    
    /**
     * The lookup uses the full jid, resource included.
     */
    public XSIPUser getXMPPUser(String xmppUser) {
    	if (registeredXMPPUsers.containsKey(xmppUser) ) { 
    		
			return (XSIPUser) registeredXMPPUsers.get(xmppUser);
		} else {
			return null;
		}
    }
    
    /**
     * Returns the table itself, so callers see and can change the live entries.
     */
    public Hashtable getRegisteredXMPPUsers() {
    		return registeredXMPPUsers;
    }
      
    /**
     * Tests the part before @, or the whole address if it has none. That part must fully match
     * E164_ADDRESS and then VALID_E164_TO_ADDRESS; a bad pattern counts as not valid.
     */
    private boolean isValidE164ToAddress(String address) {
       	String e164=null;
       	if (address.indexOf("@") != -1){
    		e164=address.split("@")[0];
    	} else {
    		e164=address;
    	}
       	
       	
    	try {
	    	if (!e164.matches(E164_ADDRESS)) {
	    		log.debug("[isValidE164ToAddress] SIP Address"+e164);
	    		return false;
	    	}
	    } catch (PatternSyntaxException e) {
	    	log.error("isValidE164ToAddress: Invalid Regular Expression: "+E164_ADDRESS);
	    	return false;
        }
    	
    	log.debug("[isValidE164ToAddress] E164 Address"+e164);
	    try {
	    	if (e164.matches(VALID_E164_TO_ADDRESS)) {
	    		log.debug("[isValidE164ToAddress] Valid e164 Address: "+e164);
	    		return true;
	    	}
	    	log.warn("[isValidE164ToAddress] InValid e164 Address: "+e164);
			return false;
	    	
	    } catch (PatternSyntaxException e) {
	    	log.error("isValidE164ToAddress: Invalid Regular Expression: "+VALID_E164_TO_ADDRESS);
	    	return false;
        }
    }

    /**
     * Returns true for a part that is not E.164, for a match of INVALID_E164_TO_ADDRESS, or for a
     * bad pattern.
     */
    private boolean isInvalidE164ToAddress(String address) {
       	String e164=null;
       	if (address.indexOf("@") != -1){
    		e164=address.split("@")[0];
    	} else {
    		e164=address;
    	}
    	
    	try {
    		if (!e164.matches(E164_ADDRESS)) {
	    		log.debug("[isInvalidE164ToAddress] SIP Address"+e164);
	    		return true;
	    	}
	    } catch (PatternSyntaxException e) {
	    	log.error("isInvalidE164ToAddress: Invalid Regular Expression: "+E164_ADDRESS);
	    	return true;
        }
	
    	try {
    		log.debug("[isInvalidE164ToAddress] E164 Address: "+e164);
	    	if (e164.matches(INVALID_E164_TO_ADDRESS)) {
	    		log.debug("[isInvalidE164ToAddress] InValid e164 Address: "+e164);
	    		return true;
	    	}
	    	return false;
	    } catch (PatternSyntaxException e) {
	    	log.error("isInvalidE164ToAddress: Invalid Regular Expression: "+INVALID_E164_TO_ADDRESS);
	    	return true;
        }	
    }
    
	/**
	 * Needs an @ and a full match against VALID_SIP_TO_ADDRESS. Unlike the E.164 checks, the
	 * domain is part of what is matched.
	 */
	private boolean isValidSIPToAddress(String address){
		String sip = address;
			
		try {
			if (address.indexOf("@") == -1){
				log.debug("[isValidSIPToAddress] Is not a valid SIP Address"+sip);
	    		return false;
			}
			log.debug("[isValidSIPToAddress] SIP Address: "+sip);
			if (sip.matches(VALID_SIP_TO_ADDRESS)) {
				log.debug("[isValidSIPToAddress] Valid sip Address"+sip);
				return true;
			}
			log.warn("[isValidSIPToAddress] InValid sip Address"+sip);
			return false;
		} catch (PatternSyntaxException e) {
	    	log.error("isValidSIPToAddress: Invalid Regular Expression: "+VALID_SIP_TO_ADDRESS);
	    	return false;
        }
	}

	/**
	 * Returns true for an address without @, for a match of INVALID_SIP_TO_ADDRESS, or for a bad
	 * pattern.
	 */
	private boolean isInvalidSIPToAddress(String address){
		String sip=address;
			
		try {
			if (address.indexOf("@") == -1){
				log.debug("[isInvalidSIPToAddress] Is not a valid SIP Address"+sip);
	    		return true;
			}
			log.debug("[isInvalidSIPToAddress] SIP Address: "+sip);
			if (sip.matches(INVALID_SIP_TO_ADDRESS)) {
				log.debug("[isInvalidSIPToAddress] InValid sip Address: "+sip);
				return true;
			}
			return false;
		} catch (PatternSyntaxException e) {
	    	log.error("isInvalidSIPToAddress: Invalid Regular Expression: "+INVALID_SIP_TO_ADDRESS);
	    	return true;
        }
	}

	
	/**
	 * Returns the jid's user part with a new domain, or null. For example, "123@jabber", where
	 * "123" matches E164_ADDRESS and no invalid rule applies, becomes "123@"+sipGwDomain.
	 * "alice@jabber" fails the E.164 test and, under the default SIP rules, becomes
	 * "alice@"+proxyserv. A value without @ can pass only the E.164 path.
	 */
	public String getSIPAddress(String jid) {
		
		String tinsAddress=null;
		if (jid.indexOf("@") != -1){
    		tinsAddress=jid.split("@")[0];
    	} else {
    		tinsAddress=jid;
    	}
		log.debug("[getSIPAddress] "+jid);
		/*
		 * Ordem de procura do tipo de endereço do destinatário:
		 * 1. se o endereço está de acordo com o E164, então é válido
		 * 2. se o endereço é um endereço sip válido
		 */
		
		if (isValidE164ToAddress(jid) && !isInvalidE164ToAddress(jid)){
			tinsAddress=tinsAddress+"@"+sipGwDomain;
			log.debug("[getSIPAddress] Valid e164 Address: "+tinsAddress);
			return tinsAddress;
		
		}else if (isValidSIPToAddress(jid) && !isInvalidSIPToAddress(jid)) {
			log.debug("[getSIPAddress] SIP Address: "+tinsAddress);
			return tinsAddress+"@"+proxyserv;
		} 
		log.warn("[getSIPAddress] InValid Address: "+tinsAddress);
		return null;
	}
	
	public String getTinsAddress(String fromSipAddress){
		String tel = fromSipAddress.split("@")[0];
		return tel+"@"+gatewayID;
	}  
	
    /**
     * Builds the manager directly, which loads settings and sends the gateway REGISTER; main then
     * returns after logging.
     */
    public static void main(String[] args) {
    	myself=new XSIPManager("xsip");
    	log.info("**Starting XSIP Gateway");
    }

}
