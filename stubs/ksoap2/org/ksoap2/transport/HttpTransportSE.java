/*
 * Stand-in for the ksoap2 library, which is not served here (see README, stubs/).
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Posts a SOAP 1.1 envelope over HTTP and reads the reply's return value into envelope.bodyIn.
 */
public class HttpTransportSE {
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	private final String url;
	public boolean debug;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	/**
	 * An HTTP status other than 200 or a SOAP fault throws an IOException.
	 */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		conn.setRequestProperty("SOAPAction", soapAction);
		OutputStream out = conn.getOutputStream();
		out.write(request(envelope).getBytes("UTF-8"));
		out.close();

		int status = conn.getResponseCode();
		InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
		Element body = null;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document doc = f.newDocumentBuilder().parse(in);
			body = (Element) doc.getElementsByTagNameNS(ENV, "Body").item(0);
		} catch (Exception e) {
			// no body or not a SOAP reply: the status below tells
		} finally {
			conn.disconnect();
		}
		Element result = body == null ? null : firstChild(body);
		if (result != null && ENV.equals(result.getNamespaceURI()) && "Fault".equals(result.getLocalName())) {
			Element reason = (Element) result.getElementsByTagName("faultstring").item(0);
			throw new IOException("SOAP fault: " + (reason == null ? "" : reason.getTextContent()));
		}
		if (status != HttpURLConnection.HTTP_OK || result == null) {
			throw new IOException("HTTP " + status);
		}
		// the method's response element holds the return value as its first child
		Element ret = firstChild(result);
		envelope.bodyIn = ret == null ? null : new SoapPrimitive(ret.getTextContent());
	}

	private static Element firstChild(Element e) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String request(SoapEnvelope envelope) {
		SoapObject rpc = (SoapObject) envelope.bodyOut;
		boolean dotNet = envelope instanceof SoapSerializationEnvelope && ((SoapSerializationEnvelope) envelope).dotNet;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<v:Envelope xmlns:v=\"").append(ENV).append("\"><v:Body>");
		// with dotNet the properties inherit the method's namespace, else they stay unqualified
		String tag = dotNet ? rpc.name : "n0:" + rpc.name;
		sb.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(rpc.namespace)).append("\">");
		for (int i = 0; i < rpc.propertyNames.size(); i++) {
			String name = rpc.propertyNames.get(i);
			sb.append('<').append(name).append('>').append(escape(rpc.propertyValues.get(i) == null ? "" : rpc.propertyValues.get(i).toString()))
					.append("</").append(name).append('>');
		}
		sb.append("</").append(tag).append("></v:Body></v:Envelope>");
		return sb.toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
