/*
 * Holds a caller's id array, by reference, under the field data_ids.
 */
package com.drataro.kizeoforms_db_connector;

public class DataIds
{
    Integer[] data_ids;

    public DataIds(Integer[] ids)
    {
        this.data_ids = ids;
    }
}
