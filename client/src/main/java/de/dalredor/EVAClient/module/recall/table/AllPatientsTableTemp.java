/*
 * Declares an empty class with no fields, no constructor of its own and no methods.
 */
package de.dalredor.EVAClient.module.recall.table;

public class AllPatientsTableTemp {
}
