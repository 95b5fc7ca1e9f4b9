/*
 * Enum of two constant names, IS_SERVER_REACHABLE and IS_MAP_RECENTER, carrying no fields.
 */
package lt.priretor.InoKaunas.util;

public enum PrefName {

	IS_SERVER_REACHABLE, IS_MAP_RECENTER;
}
