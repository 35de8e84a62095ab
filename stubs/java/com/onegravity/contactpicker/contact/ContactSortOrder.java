package com.onegravity.contactpicker.contact;

/**
 * Stand-in of the contact picker library's ContactSortOrder (not served): contacts by name.
 */
public enum ContactSortOrder {
    AUTOMATIC
}
