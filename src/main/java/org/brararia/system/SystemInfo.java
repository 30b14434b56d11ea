package org.brararia.system;

import java.io.FileInputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/** Esta classe tem como objectivo en tratar os par\E2metros do sistema, tanto elementares como lidos do ficheiro properties */
public class SystemInfo{

	/** Endere\E7o IP do servidor onde corre o sistema */
	private String myIp= "";

	/** Dom\EDnio do servidor Jabber onde o gateway se ligara; */
	private String jabberServer= "";

	/** Nome do user Agent; */
	private String userAgent= "";

	/** Endere\E7o do servidor Proxy do dom\EDnio sip registado no sistema; */
	private String sipProxy= "";

	/** Endere\E7o do servidor Sip */
	private String webServer= "";

	/**
	 * Password do dom\EDnio pode ser a ptn que tem o prefixo e sufixo do sistema correspondente
	 * sistema
	 */
	private String passwd= "";

	/** String com os indices dos identificadores que queremos que sejam libertados depois de expirados */
	private String regExp= "";

	/** Password de autentica\E7\E3o do servi\E7o externo.*/
	private String authpassword="";

	/** Referencia para o propio objecto que e' singleton e nao deve ser instanciado mais que uma vez*/
	private static SystemInfo mySelf= null;
	
	
	/**
	 * Domain returned by getSipGwDomain; defaults to "sipdomain.example" when the properties omit
	 * sipGwDomain.
	 */
	private String sipGwDomain="";
	private String idXMPPMessageError ="";
	
	private String xsipGwName="";
	private String jabberServerAddress="";
	private int jabberServerPort=0;
	private String gatewayID="";
	private String gatewaySecret="";
	private String alterJabberDomain="";
	private String httpProxy="";
	private String httpProxyPort="";
	private boolean webserviceAutentication=true;
	

	/** Variavel para escrita para o log */
	private Logger log=null;

	/** Referencia para o ficheiro que cont\E9m as propriedades a serem carregadas para o sistema */
	private Properties properties= null;

	/** Construtor */
	public SystemInfo(String filename) throws Exception{
		// The logger must exist before the try block, because the properties read after it use
		// log.debug.
		log=Logger.getLogger(this.getClass());
		properties= null;
		// The singleton reference is set before loading, so a second direct construction replaces
		// the instance that getReference returns.
		mySelf= this;
		try{
			//Carregar propriedades especificas deste sltp.properties do programa
			FileInputStream propFile= new FileInputStream(filename+".properties");
			// System properties serve as fallback defaults, so a key absent from the file is still
			// resolved from the JVM's -D settings.
			properties= new Properties(System.getProperties()); //propriedades do sistema como valores por omissao
			properties.load(propFile);
			propFile.close();
		}
		catch( Exception ex){
			// a file that cannot be read is reported to the caller
			throw ex;
		}

		myIp = properties.getProperty("myip");
		jabberServer= properties.getProperty("jabberserver");
		userAgent= properties.getProperty("useragent");
		sipProxy= properties.getProperty("sipproxy");
		// A missing "sipproxy" key makes getProperty return null, and replaceAll then throws; this
		// key is effectively mandatory.
		sipProxy= sipProxy.replaceAll("\n","");
		sipProxy= sipProxy.replaceAll("\r","");
		log.debug("sipProxy " + sipProxy);
		regExp= properties.getProperty("registration.expires");
		authpassword= properties.getProperty("authpassword");
		
		// This reads the same "gatewayID" key as gatewayID below, so both share one configured
		// value and differ only in their defaults.
		xsipGwName= properties.getProperty("gatewayID","sip.im.xsip.example");			
		jabberServerAddress= properties.getProperty("jabberServerAddress","10.135.33.10");
	    // A non-numeric jabberServerPort throws NumberFormatException from the constructor.
	    jabberServerPort=Integer.parseInt(properties.getProperty("jabberServerPort","7358"));
	 
	    gatewayID=properties.getProperty("gatewayID","sip.im.gateway.example"); 	
		gatewaySecret=properties.getProperty("gatewaySecret","GATEWAY_SECRET_PLACEHOLDER");
		// These three stay null when absent, so callers of their getters must handle null.
		alterJabberDomain=properties.getProperty("alterJabberDomain",null);
		httpProxy= properties.getProperty("httpProxy",null);
		httpProxyPort =properties.getProperty("httpProxyPort",null);
		
		sipGwDomain=properties.getProperty("sipGwDomain","sipdomain.example");
		idXMPPMessageError=properties.getProperty("idXMPPMessageError","Parametro id invalido. Tem de ser inteiro.");
		// Boolean.valueOf is true only for "true" in any letter case; any other configured text
		// disables the check.
		webserviceAutentication=Boolean.valueOf(properties.getProperty("webserviceAutentication","true")).booleanValue();
		
	}

	/** Metodo para obtencao da referencia para o objecto SystemInfo */
	public static SystemInfo getReference(String filename) throws Exception{
		// The check and the assignment are not synchronized, so two threads racing here can each
		// construct an instance. The filename is used only on the first call; later calls ignore
		// it.
		if(mySelf == null){
			try{
				mySelf= new SystemInfo(filename);
			}
			catch (Exception e){
				throw e;
			}
		}
		return mySelf;
	}

	/** Ip do servidor Sip onde corre o gatway */
	public String getIp(){
		return myIp;
	}

	/** User Agent */
	public String getUA(){
		return userAgent;
	}

	/** Nome do servidor proxy que esta dentro do dominio sip do sistema */
	public String getProxy(){
		return sipProxy;
	}
	
	/** Nome do servidor jabber */
	public String getJabberServer(){
		return jabberServer;
	}

	/**
	 * Never assigned after initialization, so this always returns "".
	 */
	public String getWebServer(){
		return webServer;
	}

	/**
	 * Never assigned after initialization, so this always returns "".
	 */
	public String getPasswd(){
		return passwd;
	}

	/** Metodo que devolve o valor que define o tempo que os identificadores ficam reservados antes e serem
	 * libertados */
	public String getRegExp(){
		return regExp;
	}

	/** Metodo para obter a p\E9ssword de autentica\E7\E3o do servi\E7o externo
	 * @return String.  */
	public String getAuthenticationPassword() {
		return authpassword;
	}
	
	public String getXsipGwName(){
	      return xsipGwName;
	 }
	
	 public String getAlterJabberDomain(){
	      return alterJabberDomain;
	 }
    public String getGatewayID(){
      
      return gatewayID;
 	 }
    public String getGatewaySecret(){
      
      return gatewaySecret;
   }
    public String getHttpProxy(){
      
      return httpProxy;
  }  
   public String getHttpProxyPort(){
     
     return httpProxyPort;
 } 
   
   public String getJabberServerAddress(){
	      
	      return jabberServerAddress;
	}
	   
	 public int getJabberServerPort(){
	      
	      return jabberServerPort;
	} 

	  public String getSipProxy(){
	      
	      return sipProxy;
	  }  
	    
	  public boolean isWebserviceAutentication() {
	    return webserviceAutentication;
      }   
  
	public String getSipGwDomain() {
		return sipGwDomain;
	}
	
	/**
	 * Looks up any key in the loaded file, falling back to system properties; returns null if
	 * absent.
	 */
	public String getProperty(String property) {
		return properties.getProperty(property);
	}
	

	
}
