/*
 * Supplies an HTTP PUT for the given URL, so subclasses send their entity-enclosing requests as
 * PUT.
 */
package com.garlenex.homeportal.parser;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPut;

public abstract class AsyncPutTask extends AsyncEntityEnclosingRequestTask {
	@Override
	protected HttpEntityEnclosingRequestBase getAction( String strUrl ) {
		return new HttpPut( strUrl );
	}
}
