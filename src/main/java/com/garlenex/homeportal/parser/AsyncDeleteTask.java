/*
 * Sends its command as an HTTP DELETE that carries a body, reusing the parent's request flow
 * through HttpDeleteWithBody.
 */
package com.garlenex.homeportal.parser;

import com.garlenex.homeportal.main.component.HttpDeleteWithBody;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

abstract public class AsyncDeleteTask extends AsyncEntityEnclosingRequestTask
{
    @Override
    protected HttpEntityEnclosingRequestBase getAction(String strTempURL)
    {
        return new HttpDeleteWithBody(strTempURL);
    }
}
