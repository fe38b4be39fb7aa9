/*
 * Supplies an HTTP POST for the given URL, so subclasses send their entity-enclosing requests as
 * POST.
 */
package com.garlenex.homeportal.parser;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;

public abstract class AsyncPostTask extends AsyncEntityEnclosingRequestTask{
	
	protected HttpEntityEnclosingRequestBase getAction( String strUrl ) {
		return new HttpPost( strUrl );
	}
}
