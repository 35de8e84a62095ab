package com.google.android.gms.common.api;

/**
 * Stand-in of Google Play services' Api (a sign-in service, not part of this project): names an
 * API that a client is built with, whose options are of type O.
 */
public class Api<O> {
}
