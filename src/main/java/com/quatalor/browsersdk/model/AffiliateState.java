/*
 * Tracks affiliate state for one browsing flow: the domain asking for an affiliate link, the
 * domain of the current affiliate session, whether an affiliate link is loading, and the exact
 * URLs already made into affiliate links. Callers set these with the setters and then query them
 * with the matching checks. isSubdomain tests a domain against the current session domain, first
 * by suffix and then by a shared parent domain.
 */
package com.quatalor.browsersdk.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AffiliateState {

    private final static String PREFIX = "www.";

    /**
     * Set by setLoadingAffiliateLink and cleared by setFinishLoadingAffiliateLink, so each load
     * should call both in that order.
     */
    private boolean isLoadingAffiliateLink;

    private String requestingAffiliateDomain;

    private String currentAffiliateDomain;

    /**
     * Grows with each added link; nothing removes entries, and lookups are exact string matches.
     */
    private final ArrayList<String> generatedAffiliateLinks = new ArrayList<>();

    public boolean isDomainRequestingAffiliate(String domain) {
        return requestingAffiliateDomain != null && requestingAffiliateDomain.equals(domain);
    }

    public void setRequestingAffiliateDomain(String domain) {
        requestingAffiliateDomain = domain;
    }

    public boolean isDomainInCurrentAffiliateSession(String domain) {
        return currentAffiliateDomain != null && currentAffiliateDomain.equals(domain);
    }

    public void setCurrentAffiliateDomain(String domain) {
        currentAffiliateDomain = domain;
    }

    /**
     * Returns false when either domain is null or empty, so the helpers below can split and
     * compare without null checks.
     */
    public boolean isSubdomain(String domain) {
        if (TextUtils.isEmpty(domain) || TextUtils.isEmpty(currentAffiliateDomain)) return false;

        if (isSubdomainOf(currentAffiliateDomain, domain)) {
            return true;
        }

        return shareSameParentDomain(currentAffiliateDomain, domain);
    }

    private boolean isSubdomainOf(String currentAffiliateDomain,String domain) {
        if (currentAffiliateDomain.startsWith(PREFIX)) {
            currentAffiliateDomain = currentAffiliateDomain.substring(PREFIX.length());
        }
        return domain.endsWith(currentAffiliateDomain);
    }

    /**
     * Compares labels from the right. The first equal label that is one of the listed top-level
     * names arms the match, and the next equal label confirms it: "a.shop.com" against
     * "b.shop.com" arms on "com" and returns true on "shop".
     */
    private boolean shareSameParentDomain(String currentAffiliateDomain, String domain) {
        String[] tlds = new String[] {"com", "org", "net", "int", "edu", "gov", "mil"};
        Set<String> tldHashSet = new HashSet<>(Arrays.asList(tlds));
        String[] currentAffiliateDomainTokens = currentAffiliateDomain.split("\\.");
        String[] domainTokens = domain.split("\\.");

        boolean partialMatchFound  = false;

        // Stops at the shorter domain, so "shop.com" against "com" arms on "com" but runs out of
        // labels and returns false.
        for (int i = 0; i < currentAffiliateDomainTokens.length && i < domainTokens.length; i++) {
            String affiliateDomainToken = currentAffiliateDomainTokens[currentAffiliateDomainTokens.length - 1 - i];
            String requestDomainToken = domainTokens[domainTokens.length - 1 - i];

            if (!affiliateDomainToken.equals(requestDomainToken)) {
                break;
            } else {
                if (!partialMatchFound && tldHashSet.contains(affiliateDomainToken)) {
                    partialMatchFound = true;
                } else if (partialMatchFound) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isUrlGeneratedByAffiliate(String newUrl) {
        if(generatedAffiliateLinks != null) {
            for (String url: generatedAffiliateLinks) {
                if(url.equals(newUrl)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void addGeneratedAffiliateLink(String newUrl) {
        generatedAffiliateLinks.add(newUrl);
    }

    public boolean isLoadingAffiliateLink() {
        return isLoadingAffiliateLink;
    }

    public void setLoadingAffiliateLink() {
        isLoadingAffiliateLink = true;
    }

    public void setFinishLoadingAffiliateLink() {
        isLoadingAffiliateLink = false;
    }
}
