/*
 * Checked exception subtype of ApiException that adds no fields or behavior.
 */
package app.parcelable;

public class ApiFailureException extends ApiException {
}
