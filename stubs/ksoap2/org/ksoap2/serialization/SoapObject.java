/*
 * Stand-in for the ksoap2 library, which is not served here (see README, stubs/).
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * A method call: its name in its namespace, and its properties in the order they were added.
 */
public class SoapObject {
	public final String namespace;
	public final String name;
	public final List<String> propertyNames = new ArrayList<String>();
	public final List<Object> propertyValues = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		propertyNames.add(name);
		propertyValues.add(value);
		return this;
	}
}
