/*
 * A response whose data carries a single token string.
 */
package com.drataro.kizeoforms_db_connector;

public class LoginResponse extends BaseResponse {

    class Data {
        String token;
    }

    Data data;

}
