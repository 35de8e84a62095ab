package com.onegravity.contactpicker.contact;

/**
 * Stand-in of the contact picker library's ContactDescription (not served): what a row shows
 * under the name.
 */
public enum ContactDescription {
    PHONE
}
