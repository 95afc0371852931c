/*
 * Serializable record of one failed network request, kept in Config's error list and shown as
 * text.
 */
package com.alsaro.alertcastresponse;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NetworkErrorMessage implements Serializable {
	public Date createdAt;
	public String address;
	public String message;
	public NetworkErrorMessage(String adr, IOException e) {
		this.createdAt = new Date();
		this.address = adr;
		this.message = e.getMessage();
	}
	
	public String toString() {
		// Gives, for example, "Mar 05 <address> : <message>" with the month in the default locale;
		// a null exception message prints as "null".
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd");
		String date = sdf.format(createdAt);
		return(date+" "+address+" : "+message);
	}
}
