/*
 * Stand-in for the ksoap2 library, which is not served here (see README, stubs/).
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

/**
 * An envelope of SoapObjects. With dotNet the properties are written in the method's namespace,
 * as .NET services expect.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/** the reply's return value, as HttpTransportSE.call read it */
	public Object getResponse() {
		return bodyIn;
	}
}
