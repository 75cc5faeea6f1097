// Stand-in for an internal class of the Google Mobile Ads SDK, which has no public name: the request a query load is made for.
package com.google.android.gms.ads;

public class a_2 {
}
