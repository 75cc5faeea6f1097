/*
 * Checked exception base type that declares no members of its own.
 */
package app.parcelable;

public class ApiException extends Exception {
}
