/*
 * Holds a user's name, password and Jabber ID, plus a table of in-progress calls. Callers add,
 * look up and remove call objects by a string id.
 */
package org.brararia.xsip.user;

import java.util.Hashtable;

public class XSIPUser 
{
    private String _userName = null;
    private String _userPass = null;
    private String _jid      = null;
	/**
	 * As a Hashtable, it throws NullPointerException for a null id or transaction passed to
	 * addCall, and it synchronizes each access.
	 */
	private Hashtable ongoingCalls = null;
    
    public XSIPUser(String userName,String userPass,String jid)
    {
    	_userName     = userName;
        _userPass     = userPass;
        _jid          = jid;
    	ongoingCalls = new Hashtable<String, Object>();
    }    
    public String getUserName(){return _userName;};
    public String getUserPass(){return _userPass;};
    public String getJid(){return _jid;};
    public void   addCall(String id, Object transaction) { ongoingCalls.put(id, transaction); }
    public void   removeCall(String id) { ongoingCalls.remove(id); }
    public Object getCall(String id)
	{
    	// An unknown id gives null.
    	if(ongoingCalls.containsKey(id)) return ongoingCalls.get(id);
    	else return null;
	}        
}
