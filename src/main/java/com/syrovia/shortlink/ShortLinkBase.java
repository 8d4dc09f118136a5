/*
 * Forwards pattern, data, link id, modifier and additional data to ShortLinkParser for subclasses
 * such as TypeRLink.
 */
package com.syrovia.shortlink;

/**
 * Base of the link types whose link id ends in a type digit.
 */
public abstract class ShortLinkBase extends ShortLinkParser {
    protected ShortLinkBase(String pattern, String data, String linkId, String modifier, String additionalData, int type) {
        super(pattern, data, linkId, modifier, additionalData);
    }
}
