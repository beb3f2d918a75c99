// Stand-in for the old AdMob SDK's AdRequest (com.google.ads, not served).
package com.google.ads;

public class AdRequest {
}
