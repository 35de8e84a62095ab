package com.onegravity.contactpicker.picture;

/**
 * Stand-in of the contact picker library's ContactPictureType (not served): rows without pictures.
 */
public enum ContactPictureType {
    NONE
}
