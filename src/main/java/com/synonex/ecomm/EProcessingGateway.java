package com.synonex.ecomm;

/**
 * Authorize.net style gateway that posts to the eProcessing Network host.
 */
public class EProcessingGateway extends AuthnetProcessor {

	protected String host;
	protected String path;
	
	public EProcessingGateway() {
		super();
		host = "www.eProcessingNetwork.com";
		path = "/cgi-bin/an/order.pl";
	}

	/* (non-Javadoc)
	 * @see com.synonex.ecomm.AuthnetProcessor#getHost()
	 */
	protected String getHost() {
		return host;
	}

	/* (non-Javadoc)
	 * @see com.synonex.ecomm.AuthnetProcessor#getPath()
	 */
	protected String getPath() {
		return path;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "eProcessing";
	}
}
