// Stand-in for Facebook Audience Network's AdError: the type of onError's error argument.
package com.facebook.ads;

public class AdError {
}
