/*
 * Stand-in for the ksoap2 library, which is not served here: a small SOAP 1.1 client with only the
 * members that com.cloud.cloudservice.YMServer calls (see README, stubs/).
 */
package org.ksoap2;

/**
 * A SOAP envelope: bodyOut is the request's method element, bodyIn the reply's return value.
 */
public class SoapEnvelope {
	public static final int VER11 = 110;

	public Object bodyOut;
	public Object bodyIn;

	/** only SOAP 1.1 (VER11) is written */
	public SoapEnvelope(int version) {
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}
}
