// Stand-in for an internal class of the Google Mobile Ads SDK, which has no public name: the ads configuration.
package com.google.android.gms.internal.ads;

public class up {
}
