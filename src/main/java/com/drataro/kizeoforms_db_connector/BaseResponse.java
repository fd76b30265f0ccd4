/*
 * Status and message fields that the response classes below inherit.
 */
package com.drataro.kizeoforms_db_connector;

public class BaseResponse {

    String status;
    String message;

}
