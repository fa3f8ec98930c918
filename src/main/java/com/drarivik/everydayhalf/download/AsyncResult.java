/*
 * Pairs an integer response code with an arbitrary result object, handed from a background step to
 * a UI-thread handler.
 */
package com.drarivik.everydayhalf.download;

public class AsyncResult {

	/**
	 * Defaults to -1 when the no-argument constructor is used.
	 */
	private int error = -1;
	private Object result = null;
	
	public AsyncResult(){
		
	}
	
	public AsyncResult(int response, Object result)
	{
		this.error = response;
		this.result = result;
	}
	
	public int getResponse() {
		return error;
	}

	public void setResponse(int response) {
		this.error = response;
	}

	public void setResult(Object result) {
		this.result = result;
	}
	
	public Object getResult() {
		return result;
	}
	
}
