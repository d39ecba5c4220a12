/*
 * Empty serializable base that the bean types extend, so their instances support Java
 * serialization.
 */
package com.cloud.bean;

import java.io.Serializable;

public class BaseBean implements Serializable {

}
