/*
 * Empty class with no fields or methods.
 */
package bean;

public class YWContent {
}
