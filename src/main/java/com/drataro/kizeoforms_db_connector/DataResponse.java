package com.drataro.kizeoforms_db_connector;

import java.util.List;
import java.util.Map;

/**
 * Response carrying one record, with its field values in a map keyed by string.
 */
public class DataResponse extends BaseResponse {

    Data data;

    //This class will handle what would be used into every field type.
    public class MixedFieldValue {
    	//List of the rows if it's a table
        private List<Map<String, FieldValue>[]> lines;
        //Variable if it's a boolean
        private boolean bool;
        //Variable if it's a string
        private String string;
        //Type of the value
        public String type;

        /**
         * Each constructor sets exactly one value member and a matching type: "table", "string" or
         * "boolean".
         */
        public MixedFieldValue(List<Map<String, FieldValue>[]> templines) {
            this.setLines(templines);
            this.type = "table";
        }

        /**
         * The lines and bool members keep their defaults here (null and false).
         */
        public MixedFieldValue(String string) {
            this.setString(string);
            this.type = "string";
        }

        public MixedFieldValue(boolean bool) {
            this.setBool(bool);
            this.type = "boolean";
        }
       
        /**
         * Holds data only when type is "table"; otherwise null unless set separately.
         */
        public List<Map<String, FieldValue>[]> getLines() {
            return lines;
        }

        public void setLines(List<Map<String, FieldValue>[]> lines) {
            this.lines = lines;
        }

        /**
         * Returns false unless type is "boolean" or setBool was called.
         */
        public boolean getBool() {
            return bool;
        }

        public void setBool(boolean bool) {
            this.bool = bool;
        }

        public String getString() {
            return string;
        }

        public void setString(String string) {
            this.string = string;
        }
        
    }
    
    //representation of a field value
    public class FieldValue {
    	//value (depending on the type)
        MixedFieldValue value;
        String type;
        boolean hidden;
    }

    public class Data {
        Integer id;
        String form_id;
        String user_id;
        String record_number;
        String create_time;
        String answer_time;

                
        /**
         * Field values for this record; the map keys are the record's field keys.
         */
        Map<String, FieldValue> fields;

    }
}
