/*
 * Empty Serializable base type extended by the data beans.
 */
package bean;

import java.io.Serializable;

public class BaseBean implements Serializable {
}
