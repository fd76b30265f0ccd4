package com.drataro.kizeoforms_db_connector;

import java.util.ArrayList;

public class Settings {

    //used in the driver property
    enum Drivers {
        /**
         * A form's driver must be one of these constant names; each maps to the JDBC class loaded
         * before connecting.
         */
        mysql ("com.mysql.jdbc.Driver"),
        postgresql ("org.postgresql.Driver"),
        oracle ("oracle.jdbc.driver.OracleDriver"),
        mssql ("com.microsoft.sqlserver.jdbc.SQLServerDriver"),
        odbc ("sun.jdbc.odbc.JdbcOdbcDriver");

        private String className;

        //constructor taking the driver class name as the parameter
        Drivers(String className) {
            this.className = className;
        }

        //method to access the className
        String getClassName(){
            return className;
        }
    }

    //class to store your credentials
    class Auth {
        String user;
        String password;
        String company;
    }

    class Form {
        String form_id;
        String database;
        Drivers driver;
        String medias_path;
        /**
         * PDF paths default to empty strings rather than null.
         */
        String custom_pdf_path = "";
        String standard_pdf_path = "";
        String table;
        Field[] fields;

        /**
         * Returns only the fields that name a table (sub-table mappings). The result is an empty
         * array when fields is null or none match.
         */
        public Field[] getSubTable() {

            ArrayList<Field> subformsArray = new ArrayList<>();

            if(this.fields != null) {
                for (Field field : this.fields) {
                    if (field.table != null) {
                        subformsArray.add(field);
                    }
                }
            }

            return subformsArray.toArray(new Field[subformsArray.size()]);
        }
    }

    class Field {
        String source;
        String target;
        String table;
        String type;
        String default_value;
        /**
         * line_target and parent_target become INT columns of the sub-table.
         */
        String line_target;
        String parent_target;
        /**
         * Nested column mappings, read for fields that set table.
         */
        Field[] fields;
    }

    Auth auth;

    String protocol;
    String server;
    String restRoot;

    Form[] forms;

    //auto-creation of database and tables
    boolean autoCreate;

    // recheck for new forms or records in a loop
    boolean loop = false;
}
