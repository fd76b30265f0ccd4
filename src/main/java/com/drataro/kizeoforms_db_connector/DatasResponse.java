/*
 * A response whose data is an array of entries with id, form, user and time strings.
 */
package com.drataro.kizeoforms_db_connector;

public class DatasResponse extends BaseResponse
{
    class Data {
        String id;
        String form_id;
        String user_id;
        String create_time;
        String answer_time;
    }

    Data[] data;
}
