// Stand-in for an internal class of the Google Mobile Ads SDK, which has no public name: the clock of the ads component.
package com.google.android.gms.internal.ads;

public class d32 {
}
