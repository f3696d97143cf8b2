/* Stand-in for the Consent SDK (not served), an ad consent service; see ConsentInformation. */
package com.google.ads.consent;

public enum ConsentStatus { PERSONALIZED, NON_PERSONALIZED, UNKNOWN }
