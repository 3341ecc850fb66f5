// Stand-in for Facebook Audience Network's Ad: the type of the listener's ad argument.
package com.facebook.ads;

public interface Ad {
}
