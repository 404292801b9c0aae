/*
 * Gathers the numeric, app and web-service constant interfaces into one inheritable type with no
 * members of its own.
 */
package otr.ontrack_parents.params;

public abstract class OnTrackConstant implements OnTrackNumericConstant, OnTrackAppConstant, OnTrackWebService  {

}
