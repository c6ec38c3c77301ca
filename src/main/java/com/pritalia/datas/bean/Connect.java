/*
 * Holds sign-in payload types; its nested TokenResponse exposes both tokens through getters that
 * keep the underscored field names.
 */
package com.pritalia.datas.bean;

public class Connect {

    /**
     * Tokens answered by the sign-in service.
     */
    public static class TokenResponse {

        private String access_token;
        private String refresh_token;

        public String getAccess_token() {
            return access_token;
        }

        public String getRefresh_token() {
            return refresh_token;
        }
    }
}
