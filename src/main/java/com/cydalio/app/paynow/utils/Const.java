/*
 * Gathers the JSON key names that request bodies and replies use in the nested Params class, so
 * every screen spells a key the same way.
 */
package com.cydalio.app.paynow.utils;

/**
 * Constants shared by the screens.
 */
public class Const {

    /**
     * The JSON keys that the app and its server agree on.
     */
    public static class Params {
        public static final String PHONE = "phone";
        public static final String COUNTRY_CODE = "country_code";
        public static final String PHONE_RECEIVER = "receiver_phone";
        public static final String REMARKS = "remarks";
        public static final String AMOUNT = "amount";
        public static final String STATUS_MESSAGE = "message";
        public static final String STATUS_CODE = "status";
        /**
         * PASSWORD is sent on login together with PHONE, as the tests' direct login calls show.
         */
        public static final String PASSWORD = "password";
        public static final String TOKEN = "token";
        public static final String FIRST_NAME = "first_name";
        public static final String LAST_NAME = "last_name";
        public static final String EMAIL = "email";
        public static final String _ID = "_id";
        /**
         * RESPONSE names the reply object that, for the transactions call, holds the transactions
         * array.
         */
        public static final String RESPONSE = "response";
        public static final String USER_ID = "user_id";
        public static final String OTP_CODE = "otp";
        public static final String NEW_PASSWORD = "new_password";
        /**
         * DATA names the login reply's object that holds the token and the user, whose first_name
         * the tests read.
         */
        public static final String DATA = "data";
        public static final String ORDER_ID = "order_id";
        public static final String OTHER_USER_NAME = "other_user_name";
        public static final String OTHER_MOBILE_NUMBER = "other_mobile_number";
        /**
         * TRANSACTION_TYPE, OTHER_USER_NAME, AMOUNT and REMARKS are fields of each transaction
         * entry. A type such as "Received" is lowercased by TransactionDetail.getTypeCat and
         * mapped to 2.
         */
        public static final String TRANSACTION_TYPE = "transaction_type";
        /**
         * STATUS holds the same string as STATUS_CODE, so renaming one constant's key leaves the
         * other on the old name.
         */
        public static final String STATUS = "status";
        public static final String TIMESTAMP = "timestamp";
        public static final String GATEWAY = "gateway";
    }
}
