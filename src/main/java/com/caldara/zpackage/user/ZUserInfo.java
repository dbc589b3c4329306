/*
 * Immutable snapshot of a user's name, login time, integration and moneyJiao, serializable for
 * local storage, with one mutable flag that marks a refresh in progress.
 */
package com.caldara.zpackage.user;

import java.io.Serializable;
import java.util.Date;

public class ZUserInfo implements Serializable {
	private static final long serialVersionUID = -5897420436849148093L;
	
	private final String username;
	private final Date loginTime;
	private final long integration;
	private final long moneyJiao;
	/**
	 * Left non-final so a loaded copy can be flagged. ZMyUserInfo sets it true before a send and
	 * false on the record it builds from a reply.
	 */
	private boolean isUpdating = false;
	
	public ZUserInfo(String username, Date loginTime, long integration, long moneyJiao) {
		super();
		this.username = username;
		this.loginTime = loginTime;
		this.integration = integration;
		this.moneyJiao = moneyJiao;
	}
	
	public String getUsername() {
		return username;
	}
	public Date getLoginTime() {
		return loginTime;
	}
	public long getIntegration() {
		return integration;
	}
	public long getMoneyJiao() {
		return moneyJiao;		
	}
	public boolean isUpdating() {
		return isUpdating;
	}
	public void setUpdating(boolean isUpdating) {
		this.isUpdating = isUpdating;
	}	  
	
	

}
