/*
 * The three lab values that make up the FIB4 score; their declaration order is the key order of
 * the settings map in FibData.
 */
package de.dalredor.EVAClient.module.fibvier.util;

public enum FibDatentyp {
	GOT, GPT, THROMB
}
